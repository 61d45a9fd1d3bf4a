/* Stand-in for the grid kernel's DR receiver hub incoming metrics (per source data centre) (public DR API). */
package org.renvano.grid.dr.hub.receiver;

public interface GridDrReceiverHubInMetrics {
    int batchesReceived();
    long entriesReceived();
    long bytesReceived();
}
