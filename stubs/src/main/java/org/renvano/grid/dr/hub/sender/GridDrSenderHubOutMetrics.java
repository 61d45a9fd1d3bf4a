/* Stand-in for the grid kernel's DR sender hub outgoing metrics (per remote data centre) (public DR API). */
package org.renvano.grid.dr.hub.sender;

public interface GridDrSenderHubOutMetrics {
    int batchesSent();
    long entriesSent();
    long bytesSent();
    int batchesAcked();
    long entriesAcked();
    long bytesAcked();
    double averageBatchAckTime();
}
