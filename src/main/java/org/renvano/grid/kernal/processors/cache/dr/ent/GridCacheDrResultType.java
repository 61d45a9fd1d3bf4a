package org.renvano.grid.kernal.processors.cache.dr.ent;

/**
 * Result of a replication batch.
 */
public enum GridCacheDrResultType {
    /** Batch was acknowledged by a sender hub. */
    ACKNOWLEDGED,

    /** All available sender hubs failed to process the batch. */
    FAILED,

    /** Batch was not sent (replication is paused, stopping, or there are no sender hubs). */
    IGNORED
}
