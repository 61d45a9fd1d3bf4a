/* Stand-in for the grid kernel's DR sender cache metrics (public DR API). */
package org.renvano.grid.dr.cache.sender;

public interface GridDrSenderCacheMetrics {
    int batchesSent();
    long entriesSent();
    long entriesFiltered();
    int batchesAcked();
    long entriesAcked();
    int batchesFailed();
    int backupQueueSize();
    GridDrStatus status();
}
