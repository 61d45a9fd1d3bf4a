/* Stand-in for the grid kernel's DR sender cache mode (public DR API): when a cache update is handed to replication. */
package org.renvano.grid.dr.cache.sender;

public enum GridDrSenderCacheMode {
    /** Updates are handed to replication after they are done. */
    DR_ASYNC,

    /** Updates are handed to replication as part of the update. */
    DR_SYNC
}
