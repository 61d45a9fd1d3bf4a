/* Stand-in for the grid kernel's DR pause reason (public DR API). */
package org.renvano.grid.dr.cache.sender;

public enum GridDrPauseReason {
    /** Paused by the user. */
    USER_REQUEST,

    /** No sender hubs left in the topology. */
    NO_SND_HUBS,

    /** All sender hubs failed to process a batch. */
    BATCH_FAILED;

    private static final GridDrPauseReason[] VALS = values();

    public static GridDrPauseReason fromOrdinal(int ord) {
        return ord >= 0 && ord < VALS.length ? VALS[ord] : null;
    }
}
