/* Stand-in for the grid kernel's DR facade of a node (GridDr) (public DR API). */
package org.renvano.grid.dr;

import java.util.Collection;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.dr.cache.receiver.GridDrReceiverCacheMetrics;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheMetrics;
import org.renvano.grid.dr.cache.sender.GridDrStateTransferDescriptor;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubInMetrics;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubOutMetrics;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubInMetrics;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubOutMetrics;

public interface GridDr {
    GridFuture<?> senderCacheDrStateTransfer(String cacheName, byte... dataCenterIds) throws GridException;
    void senderCacheDrPause(String cacheName) throws GridException;
    void senderCacheDrResume(String cacheName) throws GridException;
    Collection<GridDrStateTransferDescriptor> senderCacheDrListStateTransfers(String cacheName) throws GridException;
    GridDrSenderCacheMetrics senderCacheMetrics(String cacheName);
    GridDrReceiverCacheMetrics receiverCacheMetrics(String cacheName);
    GridDrSenderHubInMetrics senderHubInMetrics(String cacheName);
    GridDrSenderHubInMetrics senderHubAggregatedInMetrics();
    GridDrSenderHubOutMetrics senderHubOutMetrics(byte dataCenterId);
    GridDrSenderHubOutMetrics senderHubAggregatedOutMetrics();
    GridDrReceiverHubInMetrics receiverHubInMetrics(byte dataCenterId);
    GridDrReceiverHubInMetrics receiverHubAggregatedInMetrics();
    GridDrReceiverHubOutMetrics receiverHubAggregatedOutMetrics();
    void resetMetrics();
}
