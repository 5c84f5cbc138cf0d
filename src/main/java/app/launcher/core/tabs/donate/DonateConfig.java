/*
 * Holds a donation target as two fixed strings, a description and a payment id, set once in the
 * constructor and read through getters.
 */
package app.launcher.core.tabs.donate;

/**
 * A server that takes donations: its name as the description and its payment id.
 */
public final class DonateConfig {
    public final String description;
    public final String id;

    public DonateConfig(String description, String id) {
        this.description = description;
        this.id = id;
    }

    public String getDescription() {
        return description;
    }

    public String getId() {
        return id;
    }
}
