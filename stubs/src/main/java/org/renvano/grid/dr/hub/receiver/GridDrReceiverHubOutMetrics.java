/* Stand-in for the grid kernel's DR receiver hub outgoing metrics (batches handed to the caches and acknowledged) (public DR API). */
package org.renvano.grid.dr.hub.receiver;

public interface GridDrReceiverHubOutMetrics {
    int batchesSent();
    long entriesSent();
    long bytesSent();
    int batchesAcked();
    long entriesAcked();
    long bytesAcked();
    double averageBatchAckTime();
}
