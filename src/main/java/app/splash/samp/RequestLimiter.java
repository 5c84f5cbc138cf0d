/*
 * Keeps per-query-kind state in parallel arrays indexed by QueryType.getIndex: an enabled flag,
 * the last send time and a ready flag. It also maps each kind to the one-character opcode written
 * into the query packet.
 */
package app.splash.samp;

import kotlin.jvm.internal.Intrinsics;

public final class RequestLimiter {
    public static final char[] opCodes;
    public final boolean[] enabled;
    public final long[] lastSent;
    public final boolean[] ready;

    static {
        // The order must match QueryType: index 0 (Ping) maps to 'p' and index 1 (Information)
        // maps to 'i'. The opcode for NumOfItems, index 2, would be out of bounds.
        opCodes = new char[]{'p', 'i'};
    }

    public RequestLimiter(boolean initialValue) {
        // NumOfItems has index 2, so every array holds exactly one slot for Ping and one for
        // Information.
        this.enabled = new boolean[QueryType.NumOfItems.getIndex()];
        this.lastSent = new long[this.enabled.length];
        this.ready = new boolean[this.enabled.length];
        int length = this.enabled.length;
        for (int index = 0; index < length; index++) {
            this.enabled[index] = initialValue;
            this.lastSent[index] = System.currentTimeMillis();
            this.ready[index] = true;
        }
    }

    public final void setEnabled(QueryType queryType, boolean value) {
        Intrinsics.checkParameterIsNotNull(queryType, "requestResponseType");
        // ready is set to true for every slot in the constructor, and none of the code here
        // changes it, so this write always happens.
        if (this.ready[queryType.getIndex()]) {
            this.enabled[queryType.getIndex()] = value;
        }
    }

    public final char getOpCode(QueryType queryType) {
        Intrinsics.checkParameterIsNotNull(queryType, "requestResponseType");
        return opCodes[queryType.getIndex()];
    }

    public final void markSent(QueryType queryType) {
        Intrinsics.checkParameterIsNotNull(queryType, "requestResponseType");
        this.lastSent[queryType.getIndex()] = System.currentTimeMillis();
    }
}
