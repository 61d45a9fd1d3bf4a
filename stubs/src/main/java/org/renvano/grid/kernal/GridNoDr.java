/*
 * Stand-in for the grid kernel's DR facade of a node that runs no data centre replication: it holds no
 * DR cache or hub, so it has no metrics and refuses cache replication commands.
 */
package org.renvano.grid.kernal;

import java.util.Collection;
import org.renvano.grid.GridFuture;
import org.renvano.grid.dr.GridDr;
import org.renvano.grid.dr.cache.receiver.GridDrReceiverCacheMetrics;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheMetrics;
import org.renvano.grid.dr.cache.sender.GridDrStateTransferDescriptor;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubInMetrics;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubOutMetrics;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubInMetrics;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubOutMetrics;

/**
 * DR facade of a node without DR.
 */
class GridNoDr implements GridDr {
    static final GridNoDr INSTANCE = new GridNoDr();

    private static IllegalArgumentException notDr(String cacheName) {
        return new IllegalArgumentException("Cache is not a DR sender cache (no DR on this node): " + cacheName);
    }

    @Override public GridFuture<?> senderCacheDrStateTransfer(String cacheName, byte... dataCenterIds) {
        throw notDr(cacheName);
    }

    @Override public void senderCacheDrPause(String cacheName) {
        throw notDr(cacheName);
    }

    @Override public void senderCacheDrResume(String cacheName) {
        throw notDr(cacheName);
    }

    @Override public GridDrSenderCacheMetrics senderCacheMetrics(String cacheName) {
        return null;
    }

    @Override public GridDrReceiverCacheMetrics receiverCacheMetrics(String cacheName) {
        return null;
    }

    @Override public GridDrSenderHubInMetrics senderHubInMetrics(String cacheName) {
        return null;
    }

    @Override public GridDrSenderHubInMetrics senderHubAggregatedInMetrics() {
        return null;
    }

    @Override public GridDrSenderHubOutMetrics senderHubOutMetrics(byte dataCenterId) {
        return null;
    }

    @Override public GridDrSenderHubOutMetrics senderHubAggregatedOutMetrics() {
        return null;
    }

    @Override public GridDrReceiverHubInMetrics receiverHubInMetrics(byte dataCenterId) {
        return null;
    }

    @Override public GridDrReceiverHubInMetrics receiverHubAggregatedInMetrics() {
        return null;
    }

    @Override public GridDrReceiverHubOutMetrics receiverHubAggregatedOutMetrics() {
        return null;
    }

    @Override public void resetMetrics() {
        // No metrics.
    }

    @Override public Collection<GridDrStateTransferDescriptor> senderCacheDrListStateTransfers(String cacheName) {
        throw notDr(cacheName);
    }
}
