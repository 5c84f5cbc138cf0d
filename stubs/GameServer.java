/*
 * Stand-in for a game server (not the game's server): answers the game's UDP query protocol on
 * 127.0.0.1 from its own arguments. A query is "SAMP", 4 address bytes, 2 port bytes and an
 * opcode. 'i' is answered with the 11 query bytes, then passworded (1 byte: 1 when the optional
 * PASSWORDED argument is true, else 0), players and max players (2 bytes each, little-endian)
 * and hostname, gamemode and language (each a 4-byte little-endian length and the bytes); 'p' is
 * answered with the query echoed.
 *
 * Run: java stubs/GameServer.java PORT NAME MODE PLAYERS LIMIT [PASSWORDED]
 */
package stubs;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

public final class GameServer {
    public static DatagramSocket start(int port, String name, String mode, int players, int limit, boolean passworded) throws IOException {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        Thread thread = new Thread(() -> {
            byte[] buffer = new byte[2048];
            while (!socket.isClosed()) {
                try {
                    DatagramPacket query = new DatagramPacket(buffer, buffer.length);
                    socket.receive(query);
                    byte[] reply = answer(Arrays.copyOf(buffer, query.getLength()), name, mode, players, limit, passworded);
                    if (reply != null) {
                        socket.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                    }
                } catch (IOException closed) {
                    // the socket was closed: the thread ends
                }
            }
        }, "game-server");
        thread.setDaemon(true);
        thread.start();
        return socket;
    }

    static byte[] answer(byte[] query, String name, String mode, int players, int limit, boolean passworded) {
        if (query.length < 11 || !new String(query, 0, 4, StandardCharsets.US_ASCII).equals("SAMP")) {
            return null;
        }
        if (query[10] == 'p') {
            return query;
        }
        // Any opcode other than 'i' or 'p' gets no reply in this stub, while the real game server
        // also answers its rules and player-list queries.
        if (query[10] != 'i') {
            return null;
        }
        byte[][] strings = {name.getBytes(StandardCharsets.UTF_8), mode.getBytes(StandardCharsets.UTF_8),
                "Russian".getBytes(StandardCharsets.UTF_8)};
        ByteBuffer reply = ByteBuffer.allocate(11 + 5 + 12 + strings[0].length + strings[1].length + strings[2].length)
                .order(ByteOrder.LITTLE_ENDIAN);
        reply.put(query, 0, 11).put((byte) (passworded ? 1 : 0)).putShort((short) players).putShort((short) limit);
        for (byte[] string : strings) {
            reply.putInt(string.length).put(string);
        }
        return reply.array();
    }

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), args[1], args[2], Integer.parseInt(args[3]), Integer.parseInt(args[4]),
                args.length > 5 && Boolean.parseBoolean(args[5]));
        System.out.println("Game server \"" + args[1] + "\" on 127.0.0.1:" + args[0]);
        // the answering thread is a daemon: keep the program alive
        Object forever = new Object();
        synchronized (forever) {
            try {
                forever.wait();
            } catch (InterruptedException stop) {
                // ends the program
            }
        }
    }
}
