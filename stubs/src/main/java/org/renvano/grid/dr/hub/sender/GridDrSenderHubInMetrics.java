/* Stand-in for the grid kernel's DR sender hub incoming metrics (public DR API). */
package org.renvano.grid.dr.hub.sender;

public interface GridDrSenderHubInMetrics {
    int batchesReceived();
    long entriesReceived();
    long bytesReceived();
}
