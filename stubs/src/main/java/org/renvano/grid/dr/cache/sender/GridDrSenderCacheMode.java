/*
 * Stand-in for the grid kernel's DR sender cache mode: whether updates are sent to other data
 * centres synchronously or in the background.
 */
package org.renvano.grid.dr.cache.sender;

/**
 * DR sender cache mode.
 */
public enum GridDrSenderCacheMode {
    /** Sent with the update. */
    DR_SYNC,

    /** Sent in the background. */
    DR_ASYNC
}
