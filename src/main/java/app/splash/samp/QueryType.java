package app.splash.samp;

/**
 * Query kinds. getIndex returns the ordinal, and NumOfItems gives the count of real kinds.
 */
public enum QueryType {
    Ping,
    Information,
    NumOfItems;

    QueryType() {
    }

    public final int getIndex() {
        return ordinal();
    }
}
