/*
 * A client for a UDP server query. It sends one packet per request and blocks until the reply
 * arrives or a one-second timeout expires. It then parses the reply into ping, password flag,
 * player counts, hostname and gamemode. request enables the query kind and calls send, and send
 * calls receive right after transmitting, so one call performs a whole round trip. sentData and
 * requestTimes carry state from send into receive. Errors are logged through the weakly held
 * Context instead of being thrown.
 */
package app.splash.samp;

import android.content.Context;

import app.launcher.core.Launcher;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.Random;
import java.util.StringTokenizer;

public final class SampQueryClient {
    public static final Companion Companion = new Companion();
    public WeakReference<Context> mContextRef;
    public InetAddress address;
    public int port;
    public DatagramSocket socket;
    public byte[] sentData;
    /**
     * Index 0 records the send time and index 1 the receive time. The ping is their difference.
     */
    public final long[] requestTimes;
    public final RequestLimiter requestLimiter;
    public boolean passworded;
    public int players;
    public int maxPlayers;
    public String hostname;
    public String gamemode;
    public long ping;

    /**
     * If resolving the host or opening the socket fails, address or socket stays null and port may
     * stay at 7777. send then does nothing, and close skips the socket.
     */
    public SampQueryClient(Context context, String serverAddress, int serverPort) {
        Intrinsics.checkParameterIsNotNull(context, "context");
        Intrinsics.checkParameterIsNotNull(serverAddress, "serverAddress");
        this.requestLimiter = new RequestLimiter(true);
        this.port = 7777;
        this.requestTimes = new long[]{0, 0};
        this.hostname = "";
        this.gamemode = "";
        try {
            this.mContextRef = new WeakReference<>(context);
            this.address = InetAddress.getByName(serverAddress);
            this.port = serverPort;
            this.socket = new DatagramSocket();
            DatagramSocket datagramSocket = this.socket;
            if (datagramSocket != null) {
                // Any receive on this socket throws once 1000 ms pass without data. That exception
                // is caught in receive and logged.
                datagramSocket.setSoTimeout(1000);
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        } catch (Exception ex) {
            // This also runs when getByName fails, which happens after mContextRef is set, so the
            // check only matters for failures before that line. If the Context has been
            // garbage-collected, the null check below throws instead of logging.
            WeakReference<Context> contextRef = this.mContextRef;
            if (contextRef == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mContextRef");
                throw null;
            }
            Context logContext = contextRef.get();
            if (logContext != null) {
                Launcher.writeLog(logContext, 'e', ex.toString());
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
    }

    public final boolean isPassworded() {
        return this.passworded;
    }

    public final int getPlayers() {
        return this.players;
    }

    public final int getMaxPlayers() {
        return this.maxPlayers;
    }

    public final String getHostname() {
        return this.hostname;
    }

    public final String getGamemode() {
        return this.gamemode;
    }

    public final long getPing() {
        return this.ping;
    }

    /**
     * This blocks the caller for up to about a second, because the reply is awaited inside send.
     */
    public final void request(QueryType queryType) {
        Intrinsics.checkParameterIsNotNull(queryType, "requestResponseType");
        this.requestLimiter.setEnabled(queryType, true);
        send(queryType);
    }

    /**
     * The packet is built as: the 4-character prefix, four address bytes, two port bytes and the
     * opcode. A ping packet also gets random digits. The opcode always sits at index 10.
     */
    public final void send(QueryType queryType) {
        // The send time is recorded even when address is null and nothing is sent.
        this.requestLimiter.markSent(queryType);
        InetAddress inetAddress = this.address;
        if (inetAddress != null) {
            String hostAddress = inetAddress.getHostAddress();
            StringTokenizer tokens = new StringTokenizer(hostAddress, ".");
            char opCode = this.requestLimiter.getOpCode(queryType);
            StringBuilder packetData = new StringBuilder("SAMP");
            while (tokens.hasMoreTokens()) {
                packetData.append((char) Integer.parseInt(tokens.nextToken()));
            }
            // The port is written little-endian. For example, 7777 is 30 * 256 + 97, so the low
            // byte 97 comes before the high byte 30.
            packetData.append((char) (this.port & 255));
            packetData.append((char) ((this.port >> 8) & 255));
            packetData.append(opCode);
            if (opCode == 'p') {
                // StringBuilder.append(int) adds the number as decimal text, so this appends four
                // digits between 1200 and 9699.
                packetData.append(new Random().nextInt(8500) + 1200);
            }
            this.requestTimes[0] = System.currentTimeMillis();
            String packetString = packetData.toString();
            Intrinsics.checkExpressionValueIsNotNull(packetString, "packetData.toString()");
            // one byte per char, so address and port bytes above 127 are sent as they are
            Charset charset = Charset.forName("ISO-8859-1");
            Intrinsics.checkExpressionValueIsNotNull(charset, "Charset.forName(\"ISO-8859-1\")");
            byte[] bytes = packetString.getBytes(charset);
            Intrinsics.checkExpressionValueIsNotNull(bytes, "(this as java.lang.String).getBytes(charset)");
            // Kept so receive can check the reply against exactly the bytes that were sent.
            this.sentData = bytes;
            DatagramPacket datagramPacket = new DatagramPacket(bytes, bytes.length, this.address, this.port);
            try {
                DatagramSocket datagramSocket = this.socket;
                if (datagramSocket != null) {
                    datagramSocket.send(datagramPacket);
                    // The reply is read right away on the same socket. That is why
                    // requestTimes[0], set just above, sits close to the real send moment.
                    receive();
                    return;
                }
            } catch (IOException ex) {
                WeakReference<Context> contextRef = this.mContextRef;
                if (contextRef == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("mContextRef");
                    throw null;
                }
                Context context = contextRef.get();
                if (context != null) {
                    Launcher.writeLog(context, 'e', ex.toString());
                } else {
                    Intrinsics.throwNpe();
                    throw null;
                }
            }
        }
        // without the address or the socket, which the constructor could not make and logged
        // why, nothing is sent and the server counts as not answering
    }

    public final void receive() {
        try {
            // A reply longer than 3402 bytes is truncated by DatagramPacket.
            byte[] receivedData = new byte[3402];
            DatagramPacket receivedPacket = new DatagramPacket(receivedData, receivedData.length);
            DatagramSocket datagramSocket = this.socket;
            if (datagramSocket != null) {
                datagramSocket.receive(receivedPacket);
                this.requestTimes[1] = System.currentTimeMillis();
                // The reply is handled only when Launcher.startsWithAt(receivedData, 0, sentData)
                // returns true. Otherwise it is dropped silently.
                if (Launcher.startsWithAt(receivedData, 0, this.sentData)) {
                    // Index 10 is the opcode position: 4 prefix bytes, 4 address bytes and 2 port
                    // bytes come before it.
                    byte responseCode = receivedData[10];
                    // 105 and 112 are the char codes of 'i' and 'p', the two opcodes from
                    // RequestLimiter.
                    if (responseCode != 105) {
                        if (responseCode == 112) {
                            // For example, a send at t = 1000 ms and a reply at t = 1042 ms give a
                            // ping of 42.
                            this.ping = this.requestTimes[1] - this.requestTimes[0];
                            this.requestLimiter.setEnabled(QueryType.Ping, false);
                        }
                    } else {
                        ByteBuffer buffer = Companion.wrapReply(receivedData);
                        this.passworded = buffer.get() != 0;
                        // Both counts are signed little-endian 16-bit reads, so values above 32767
                        // would come out negative.
                        this.players = buffer.getShort();
                        this.maxPlayers = buffer.getShort();
                        // Three length-prefixed strings follow; the third one is read but not kept.
                        for (int valueIndex = 3; valueIndex <= 5; valueIndex++) {
                            // Each string is a 4-byte little-endian length followed by that many
                            // bytes. A negative length throws, and that exception is caught and
                            // logged below.
                            int len = buffer.getInt();
                            byte[] value = new byte[len];
                            for (int pos = 0; len > pos; pos++) {
                                value[pos] = buffer.get();
                            }
                            if (valueIndex != 3) {
                                if (valueIndex != 4) {
                                    if (valueIndex == 5) {
                                        new String(value, Charsets.UTF_8);
                                    }
                                } else {
                                    this.gamemode = new String(value, Charsets.UTF_8);
                                }
                            } else {
                                this.hostname = new String(value, Charsets.UTF_8);
                            }
                        }
                        // This is reached only after all three strings have been read without an
                        // exception.
                        this.requestLimiter.setEnabled(QueryType.Information, false);
                    }
                }
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        } catch (Exception ex) {
            WeakReference<Context> contextRef = this.mContextRef;
            if (contextRef == null) {
                Intrinsics.throwUninitializedPropertyAccessException("mContextRef");
                throw null;
            }
            Context context = contextRef.get();
            if (context != null) {
                Launcher.writeLog(context, 'e', ex.toString());
            } else {
                Intrinsics.throwNpe();
                throw null;
            }
        }
        // This runs after both success and a logged failure, so every check uses the sentData from
        // the latest send.
        this.sentData = null;
    }

    public final void close() {
        DatagramSocket datagramSocket = this.socket;
        // no socket when the constructor failed: nothing to close
        if (datagramSocket != null) {
            datagramSocket.close();
        }
    }

    public static final class Companion {
        public Companion() {
        }

        // Reply payload starts after the 11-byte header (echoed request).
        public final ByteBuffer wrapReply(byte[] reply) {
            // wrap shares the reply array without copying it, so reads through the buffer see
            // receivedData directly.
            ByteBuffer wrap = ByteBuffer.wrap(reply);
            wrap.order(ByteOrder.LITTLE_ENDIAN);
            ((Buffer) wrap).position(11);
            Intrinsics.checkExpressionValueIsNotNull(wrap, "buffer");
            return wrap;
        }
    }
}
