/*
 * Implements the GridDr management interface by looking up caches through the cache processor and
 * hub metrics through the DR processor. State transfer, pause, resume and transfer listing first
 * require that the named cache exists and has a DR sender configuration, throwing GridException
 * otherwise, and then delegate to the cache. Metric getters return null when the cache, the
 * metrics adapter, its map or the entry is absent. The default set of remote data center ids for
 * state transfer is computed once in the constructor.
 */
package org.renvano.grid.kernal.processors.dr.ent;

import org.renvano.grid.dr.cache.sender.GridDrStateTransferDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.dr.GridDr;
import org.renvano.grid.dr.cache.receiver.GridDrReceiverCacheMetrics;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheMetrics;
import org.renvano.grid.dr.cache.sender.GridDrStateTransferDescriptor;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubInMetrics;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubOutMetrics;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubInMetrics;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubOutMetrics;
import org.renvano.grid.kernal.processors.cache.GridCacheAdapter;
import org.renvano.grid.kernal.processors.cache.GridCacheProcessor;
import org.renvano.grid.util.typedef.F;
import org.jetbrains.annotations.Nullable;

/**
 * Enterprise data replication management.
 */
public class GridEntDr<K, V> implements GridDr {
    /** */
    private final GridEntDrProcessor<K, V> drProc;

    /** */
    private final GridCacheProcessor cacheProc;

    /** */
    private final Collection<Byte> allDcIds;

    /**
     * Constructor.
     *
     * @param drProc DR processor.
     * @param cacheProc Cache processor.
     */
    GridEntDr(GridEntDrProcessor<K, V> drProc, GridCacheProcessor cacheProc) {
        assert drProc != null;
        assert cacheProc != null;

        this.drProc = drProc;
        this.cacheProc = cacheProc;

        // Candidate ids are 1 through 31 minus the local data center id. With local id 3 the list
        // holds 30 ids: 1, 2 and 4 to 31; a local id outside that range leaves all 31.
        Collection<Byte> allDcIds0 = new ArrayList<>(31);

        for (int i = 1; i < 32; i++) {
            byte dc = (byte) i;

            if (!F.eq(drProc.context().config().getDataCenterId(), dc))
                allDcIds0.add((byte)i);
        }

        allDcIds = allDcIds0;
    }

    /** {@inheritDoc} */
    @Override public GridFuture<?> senderCacheDrStateTransfer(String cacheName, byte... dataCenterIds)
        throws GridException {
        Collection<Byte> dcIds;

        // A null or empty id list means transfer to every other data center from allDcIds. Given
        // ids are passed on as they are, without filtering.
        if (dataCenterIds == null || dataCenterIds.length == 0)
            dcIds = allDcIds;
        else {
            dcIds = new ArrayList<>(dataCenterIds.length);

            for (byte id : dataCenterIds)
                dcIds.add(id);
        }

        // A missing cache, or one without a sender configuration, fails with GridException before
        // any transfer starts.
        GridCacheAdapter<K, V> cache = cacheProc.internalCache(cacheName);

        if (cache == null)
            throw new GridException("Failed to initiate DR state transfer because cache doesn't exist: " + cacheName);

        if (cache.configuration().getDrSenderConfiguration() == null)
            throw new GridException("Failed to initiate DR state transfer because cache is not DR sender cache: " +
                cacheName);

        return cache.drFullStateTransfer(dcIds);
    }

    /** {@inheritDoc} */
    @Override public void senderCacheDrPause(String cacheName) throws GridException {
        // Pause uses the same existence and sender-configuration checks as state transfer before
        // delegating to drPause.
        GridCacheAdapter<K, V> cache = cacheProc.internalCache(cacheName);

        if (cache == null)
            throw new GridException("Failed to pause DR because cache doesn't exist: " + cacheName);

        if (cache.configuration().getDrSenderConfiguration() == null)
            throw new GridException("Failed to pause DR because cache is not DR sender cache: " + cacheName);

        cache.drPause();
    }

    /** {@inheritDoc} */
    @Override public void senderCacheDrResume(String cacheName) throws GridException {
        // Resume uses the same checks before delegating to drResume.
        GridCacheAdapter<K, V> cache = cacheProc.internalCache(cacheName);

        if (cache == null)
            throw new GridException("Failed to resume DR because cache doesn't exist: " + cacheName);

        if (cache.configuration().getDrSenderConfiguration() == null)
            throw new GridException("Failed to resume DR because cache is not DR sender cache: " + cacheName);

        cache.drResume();
    }

    /** {@inheritDoc} */
    @Override public Collection<GridDrStateTransferDescriptor> senderCacheDrListStateTransfers(String cacheName)
        throws GridException {
        // Listing transfers is also refused for caches that are missing or not DR sender caches.
        GridCacheAdapter<K, V> cache = cacheProc.internalCache(cacheName);

        if (cache == null)
            throw new GridException("Failed to list DR state transfers because cache doesn't exist: " + cacheName);

        if (cache.configuration().getDrSenderConfiguration() == null)
            throw new GridException("Failed to list DR state transfers because cache is not DR sender " +
                "cache: " + cacheName);

        return cache.drListStateTransfers();
    }

    /** {@inheritDoc} */
    @Nullable @Override public GridDrSenderCacheMetrics senderCacheMetrics(String cacheName) {
        GridCacheAdapter<K, V> cache = cacheProc.internalCache(cacheName);

        // Returns null only for an unknown cache; unlike the operations above, this getter makes
        // no sender-configuration check.
        return cache != null ? cache.metrics().<GridDrSenderCacheMetrics>drSendMetrics() : null;
    }

    /** {@inheritDoc} */
    @Nullable @Override public GridDrReceiverCacheMetrics receiverCacheMetrics(String cacheName) {
        GridCacheAdapter<?, ?> cache = cacheProc.internalCache(cacheName);

        return cache != null ? cache.metrics().<GridDrReceiverCacheMetrics>drReceiveMetrics() : null;
    }

    /** {@inheritDoc} */
    @Nullable @Override public GridDrSenderHubInMetrics senderHubInMetrics(String cacheName) {
        // Returns null when the DR processor has no metrics adapter, the adapter returns no map,
        // or the cache name has no entry.
        GridDrHubMetricsAdapter metrics = drProc.metrics();

        if (metrics != null) {
            Map<String, GridDrSenderHubInMetrics> inMetrics = metrics.senderHubInMetrics();

            if (inMetrics != null)
                return inMetrics.get(cacheName);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Nullable @Override public GridDrSenderHubInMetrics senderHubAggregatedInMetrics() {
        GridDrHubMetricsAdapter metrics = drProc.metrics();

        // Aggregated getters need only the adapter to exist.
        return metrics != null ? metrics.senderHubAggregatedInMetrics() : null;
    }

    /** {@inheritDoc} */
    @Nullable @Override public GridDrSenderHubOutMetrics senderHubOutMetrics(byte dataCenterId) {
        GridDrHubMetricsAdapter metrics = drProc.metrics();

        if (metrics != null) {
            // Keyed by remote data center id; the byte argument is autoboxed to Byte for the
            // lookup.
            Map<Byte, GridDrSenderHubOutMetrics> outMetrics = metrics.senderHubOutMetrics();

            if (outMetrics != null)
                return outMetrics.get(dataCenterId);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Nullable @Override public GridDrSenderHubOutMetrics senderHubAggregatedOutMetrics() {
        GridDrHubMetricsAdapter metrics = drProc.metrics();

        return metrics != null ? metrics.senderHubAggregatedOutMetrics() : null;
    }

    /** {@inheritDoc} */
    @Nullable @Override public GridDrReceiverHubInMetrics receiverHubInMetrics(byte dataCenterId) {
        GridDrHubMetricsAdapter metrics = drProc.metrics();

        if (metrics != null) {
            // Same lookup chain as the sender side, keyed by the remote data center id.
            Map<Byte, GridDrReceiverHubInMetrics> inMetrics = metrics.receiverHubInMetrics();

            if (inMetrics != null)
                return inMetrics.get(dataCenterId);
        }

        return null;
    }

    /** {@inheritDoc} */
    @Nullable @Override public GridDrReceiverHubInMetrics receiverHubAggregatedInMetrics() {
        GridDrHubMetricsAdapter metrics = drProc.metrics();

        return metrics != null ? metrics.receiverHubAggregatedInMetrics() : null;
    }

    /** {@inheritDoc} */
    @Nullable @Override public GridDrReceiverHubOutMetrics receiverHubAggregatedOutMetrics() {
        GridDrHubMetricsAdapter metrics = drProc.metrics();

        return metrics != null ? metrics.receiverHubAggregatedOutMetrics() : null;
    }

    /** {@inheritDoc} */
    @Override public void resetMetrics() {
        // Delegates straight to the DR processor, without the adapter null check that the getters
        // use.
        drProc.resetMetrics();
    }
}
