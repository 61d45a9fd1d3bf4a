/* Stand-in for the grid kernel's DR receiver cache metrics (public DR API). */
package org.renvano.grid.dr.cache.receiver;

public interface GridDrReceiverCacheMetrics {
    long entriesReceived();
    long conflictNew();
    long conflictOld();
    long conflictMerge();
}
