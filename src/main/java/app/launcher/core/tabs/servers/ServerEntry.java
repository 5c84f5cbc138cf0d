/*
 * Holds one queried server for the list adapter. Every field is fixed at construction except
 * failedCount, which can change afterwards on the same entry. The players text is shown exactly as
 * given, for example "12 / 100".
 */
package app.launcher.core.tabs.servers;

/**
 * One row of the server list: the "host:port" address and what the last query answered.
 */
public final class ServerEntry {
    public final String address;
    public final boolean online;
    public final String name;
    public final String players;
    public final String gamemode;
    /**
     * Round-trip time of the last query, kept as a long. It has no getter, and the list row does
     * not show it.
     */
    public final long ping;
    // Counts the queries in a row that got no answer
    public int failedCount;

    public ServerEntry(String address, boolean online, String name, String players, String gamemode, long ping, int failedCount) {
        this.address = address;
        this.online = online;
        this.name = name;
        this.players = players;
        this.gamemode = gamemode;
        this.ping = ping;
        this.failedCount = failedCount;
    }

    public String getAddress() {
        return address;
    }

    public boolean isOnline() {
        return online;
    }

    public String getName() {
        return name;
    }

    public String getPlayers() {
        return players;
    }
}
