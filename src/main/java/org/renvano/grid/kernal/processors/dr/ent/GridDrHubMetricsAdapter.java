package org.renvano.grid.kernal.processors.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.HashMap;
import java.util.Map;

import org.renvano.grid.GridConfiguration;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubConfiguration;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubInMetrics;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubOutMetrics;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConnectionConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubInMetrics;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubOutMetrics;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalRequestEntry;
import org.renvano.grid.util.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Data Center Replication Hub metrics snapshot.
 */
class GridDrHubMetricsAdapter implements Externalizable {
    /** Per-cache sender hub IN metrics. */
    private Map<String, GridDrSenderHubInMetrics> sndHubInMetrics;

    /** Per-destination data center ID sender hub OUT metrics. */
    private GridDrSenderHubOutMetricsAdapter[] sndHubOutMetrics;

    /** Per-source data center ID receiver hub IN metrics. */
    private GridDrReceiverHubInMetricsAdapter[] rcvHubInMetrics;

    /** Receiver hub OUT metrics. */
    private GridDrReceiverHubOutMetricsAdapter rcvHubOutMetrics;

    /** Constructor for {@link Externalizable}. */
    public GridDrHubMetricsAdapter() {
        //No-op.
    }

    /**
     * @param cfg RenvaNo configuration.
     */
    GridDrHubMetricsAdapter(GridConfiguration cfg) {
        assert cfg != null;

        GridDrSenderHubConfiguration sndCfg = cfg.getDrSenderHubConfiguration();

        // Sender fields stay null when no sender hub is configured; the sender accessors then
        // return null and the sender callbacks fail their asserts.
        if (sndCfg != null) {
            sndHubInMetrics = new HashMap<>();

            for (String name : sndCfg.getCacheNames())
                sndHubInMetrics.put(name, new GridDrSenderHubInMetricsAdapter());

            // Slots are indexed directly by destination data center ID, so configured IDs must lie
            // in 0..31, or the assignment below throws ArrayIndexOutOfBoundsException.
            // Destinations without a connection keep a null slot.
            sndHubOutMetrics = new GridDrSenderHubOutMetricsAdapter[32];

            for (GridDrSenderHubConnectionConfiguration rmtCfg : sndCfg.getConnectionConfiguration())
                sndHubOutMetrics[rmtCfg.getDataCenterId()] = new GridDrSenderHubOutMetricsAdapter();
        }

        GridDrReceiverHubConfiguration rcvCfg = cfg.getDrReceiverHubConfiguration();

        if (rcvCfg != null) {
            // All 32 source slots are filled, so a batch from any source ID in 0..31 has metrics
            // without configuration; onReceiverHubBatchReceived depends on this.
            rcvHubInMetrics = new GridDrReceiverHubInMetricsAdapter[32];

            for (int i = 0; i < rcvHubInMetrics.length; i++)
                rcvHubInMetrics[i] = new GridDrReceiverHubInMetricsAdapter();

            rcvHubOutMetrics = new GridDrReceiverHubOutMetricsAdapter();
        }
    }

    /**
     * @return Map of IN metrics for sender hub.
     */
    @Nullable public Map<String, GridDrSenderHubInMetrics> senderHubInMetrics() {
        return sndHubInMetrics;
    }

    /**
     * @return Aggregated IN metrics for sender hub.
     */
    @Nullable public GridDrSenderHubInMetrics senderHubAggregatedInMetrics() {
        if (sndHubInMetrics == null)
            return null;

        int batches = 0;
        long entries = 0L;
        long bytes = 0L;

        // Each cache counts once; e.g. caches with 2 and 3 batches give 5.
        for (Map.Entry<String, GridDrSenderHubInMetrics> entry : sndHubInMetrics.entrySet()) {
            batches += entry.getValue().batchesReceived();
            entries += entry.getValue().entriesReceived();
            bytes += entry.getValue().bytesReceived();
        }

        return new GridDrSenderHubInMetricsAdapter(batches, entries, bytes);
    }

    /**
     * @return Map of OUT metrics for sender hub.
     */
    @Nullable public Map<Byte, GridDrSenderHubOutMetrics> senderHubOutMetrics() {
        if (sndHubOutMetrics == null)
            return null;

        // Only non-null slots appear, keyed by ID; e.g. connections to data centers 1 and 5 give a
        // two-entry map.
        Map<Byte, GridDrSenderHubOutMetrics> metrics = new HashMap<>();

        for (byte i = 0; i < sndHubOutMetrics.length; i++) {
            if (sndHubOutMetrics[i] != null)
                metrics.put(i, sndHubOutMetrics[i]);
        }

        return metrics;
    }

    /**
     * @return Aggregated OUT metrics for sender hub.
     */
    @Nullable public GridDrSenderHubOutMetrics senderHubAggregatedOutMetrics() {
        if (sndHubOutMetrics == null)
            return null;

        int batchesSent = 0;
        long entriesSent = 0L;
        long bytesSent = 0L;
        int batchesAcked = 0;
        int entriesAcked = 0;
        long bytesAcked = 0L;
        long ackWaitTime = 0L;

        for (GridDrSenderHubOutMetrics metrics : sndHubOutMetrics) {
            if (metrics != null) {
                batchesSent += metrics.batchesSent();
                entriesSent += metrics.entriesSent();
                bytesSent += metrics.bytesSent();
                batchesAcked += metrics.batchesAcked();
                entriesAcked += metrics.entriesAcked();
                bytesAcked += metrics.bytesAcked();
                // The cast holds because the backing array only stores adapters.
                ackWaitTime += ((GridDrSenderHubOutMetricsAdapter)metrics).ackSendTime();
            }
        }

        return new GridDrSenderHubOutMetricsAdapter(batchesSent, entriesSent, bytesSent, batchesAcked, entriesAcked,
            bytesAcked, ackWaitTime);
    }

    /**
     * @return Map of IN metrics for receiver hub.
     */
    @Nullable public Map<Byte, GridDrReceiverHubInMetrics> receiverHubInMetrics() {
        if (rcvHubInMetrics == null)
            return null;

        Map<Byte, GridDrReceiverHubInMetrics> metrics = new HashMap<>();

        for (byte i = 0; i < rcvHubInMetrics.length; i++) {
            // Sources whose changed() is false are left out, so the map lists only sources that
            // reported activity; e.g. batches only from 3 give {3=...}.
            if (rcvHubInMetrics[i] != null && rcvHubInMetrics[i].changed())
                metrics.put(i, rcvHubInMetrics[i]);
        }

        return metrics;
    }

    /**
     * @return Aggregated IN metrics for receiver hub.
     */
    @Nullable public GridDrReceiverHubInMetrics receiverHubAggregatedInMetrics() {
        if (rcvHubInMetrics == null)
            return null;

        int batches = 0;
        long entries = 0L;
        long bytes = 0L;

        for (GridDrReceiverHubInMetricsAdapter metrics : rcvHubInMetrics) {
            // Same changed() filter as receiverHubInMetrics, so the aggregate matches the sum of
            // that map.
            if (metrics != null && metrics.changed()) {
                batches += metrics.batchesReceived();
                entries += metrics.entriesReceived();
                bytes += metrics.bytesReceived();
            }
        }

        return new GridDrReceiverHubInMetricsAdapter(batches, entries, bytes);
    }

    /**
     * @return Aggregated OUT metrics for receiver hub.
     */
    @Nullable public GridDrReceiverHubOutMetrics receiverHubAggregatedOutMetrics() {
        // Receiver OUT metrics are kept as one aggregate, not per source.
        return rcvHubOutMetrics;
    }

    /**
     * Callback fired when a batch is received on sender hub.
     *
     * @param cacheName Cache name.
     * @param entries Entries.
     * @param entryCnt Entries count.
     */
    public void onSenderHubBatchReceived(String cacheName, Iterable<GridDrInternalRequestEntry> entries,
        int entryCnt) {
        assert sndHubInMetrics != null;

        // The cast holds because both the constructor and copyOf store adapter instances.
        GridDrSenderHubInMetricsAdapter cacheMetrics =
            (GridDrSenderHubInMetricsAdapter)sndHubInMetrics.get(cacheName);

        // Batches for caches not named in the sender hub configuration are ignored.
        if (cacheMetrics == null)
            return;

        long bytesCnt = 0L;

        // Bytes are summed from the entries' data lengths, while the entry count comes from the
        // caller; e.g. entries of 10 and 20 bytes add 30.
        for (GridDrInternalRequestEntry entry : entries)
            bytesCnt += entry.dataLength();

        cacheMetrics.onBatchReceived(entryCnt, bytesCnt);
    }

    /**
     * Callback fired when sender hub sends out a batch.
     *
     * @param entriesCnt Number of entries sent.
     * @param bytesCnt Number of bytes sent.
     * @param destDataCenterId Destination data center ID.
     */
    public void onSenderHubBatchSent(int entriesCnt, int bytesCnt, byte destDataCenterId) {
        assert sndHubOutMetrics != null;
        // The destination must have a connection configuration; other slots are null and fail the
        // assert below.
        assert destDataCenterId >= 0 && destDataCenterId < sndHubOutMetrics.length;

        GridDrSenderHubOutMetricsAdapter remoteMetrics = sndHubOutMetrics[destDataCenterId];

        assert remoteMetrics != null;

        remoteMetrics.onBatchSent(entriesCnt, bytesCnt);
    }

    /**
     * Callback fired when sender hub receives ACK for a sent batch.
     *
     * @param bytesCnt Bytes count that was acked.
     * @param entriesCnt Entries count that was acked.
     * @param spentTotalTime Time spent for sending a batch.
     * @param destDataCenterId Destination data center ID.
     */
    public void onSenderHubBatchAcked(int bytesCnt, long entriesCnt, long spentTotalTime, byte destDataCenterId) {
        assert sndHubOutMetrics != null;
        assert destDataCenterId >= 0 && destDataCenterId < sndHubOutMetrics.length;

        GridDrSenderHubOutMetricsAdapter remoteMetrics = sndHubOutMetrics[destDataCenterId];

        assert remoteMetrics != null;

        remoteMetrics.onBatchAcked(bytesCnt, entriesCnt, spentTotalTime);
    }

    /**
     * @param srcDataCenterId Source data center ID.
     * @param entriesCnt Number of entries.
     * @param bytesCnt Number of bytes.
     */
    public void onReceiverHubBatchReceived(byte srcDataCenterId, int entriesCnt, int bytesCnt) {
        assert rcvHubInMetrics != null;
        assert srcDataCenterId >= 0 && srcDataCenterId < rcvHubInMetrics.length;

        // No null check: this relies on the constructor filling every source slot.
        GridDrReceiverHubInMetricsAdapter inMetrics = rcvHubInMetrics[srcDataCenterId];

        inMetrics.onBatchReceived(entriesCnt, bytesCnt);
    }

    /**
     * @param srcDataCenterId Source data center ID.
     * @param entriesCnt Number of entries.
     * @param bytesCnt Number of bytes.
     */
    public void onReceiverHubBatchSent(byte srcDataCenterId, int entriesCnt, int bytesCnt) {
        assert rcvHubOutMetrics != null;

        // srcDataCenterId is not used; all sources update the single OUT aggregate.
        rcvHubOutMetrics.onBatchSent(entriesCnt, bytesCnt);
    }

    /**
     * @param entriesCnt Number of entries sent.
     * @param bytesCnt Bytes count.
     * @param spentTime Time spent for batch.
     */
    public void onReceiverHubBatchAcked(int entriesCnt, int bytesCnt, long spentTime) {
        assert rcvHubOutMetrics != null;

        rcvHubOutMetrics.onBatchAcked(entriesCnt, bytesCnt, spentTime);
    }

    /**
     * @param m Metrics to copy.
     * @return Copy of the given metrics or {@code null} if metrics were {@code null}.
     */
    @Nullable public static GridDrHubMetricsAdapter copyOf(@Nullable GridDrHubMetricsAdapter m) {
        if (m == null)
            return null;

        // Starts with every section null; each section is copied only if present in m, so absent
        // sections stay null in the copy.
        GridDrHubMetricsAdapter cp = new GridDrHubMetricsAdapter();

        if (m.senderHubInMetrics() != null) {
            cp.sndHubInMetrics = new HashMap<>();

            for (String cache : m.senderHubInMetrics().keySet()) {
                GridDrSenderHubInMetrics cacheMetrics = m.senderHubInMetrics().get(cache);

                cp.sndHubInMetrics.put(cache, GridDrSenderHubInMetricsAdapter.copyOf(cacheMetrics));
            }
        }

        if (m.senderHubOutMetrics() != null) {
            // Rebuilds the 32-slot array from the map, so only destinations with metrics get
            // non-null slots.
            cp.sndHubOutMetrics = new GridDrSenderHubOutMetricsAdapter[32];

            for (byte dataCenterId : m.senderHubOutMetrics().keySet()) {
                GridDrSenderHubOutMetrics metrics = m.senderHubOutMetrics().get(dataCenterId);

                cp.sndHubOutMetrics[dataCenterId] = GridDrSenderHubOutMetricsAdapter.copyOf(metrics);
            }
        }

        if (m.receiverHubInMetrics() != null) {
            // receiverHubInMetrics omits sources whose changed() is false, so the copy holds only
            // those that changed and leaves the rest null.
            cp.rcvHubInMetrics = new GridDrReceiverHubInMetricsAdapter[32];

            for (byte dataCenterId : m.receiverHubInMetrics().keySet()) {
                GridDrReceiverHubInMetrics metrics = m.receiverHubInMetrics().get(dataCenterId);

                cp.rcvHubInMetrics[dataCenterId] = GridDrReceiverHubInMetricsAdapter.copyOf(metrics);
            }
        }

        if (m.receiverHubAggregatedOutMetrics() != null)
            cp.rcvHubOutMetrics = GridDrReceiverHubOutMetricsAdapter.copyOf(m.receiverHubAggregatedOutMetrics());

        return cp;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Order must match readExternal exactly; null sections are written as they are.
        U.writeMap(out, sndHubInMetrics);
        U.writeArray(out, sndHubOutMetrics);
        U.writeArray(out, rcvHubInMetrics);

        out.writeObject(rcvHubOutMetrics);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // Reads in exactly the order writeExternal writes.
        sndHubInMetrics = U.readMap(in);
        sndHubOutMetrics = (GridDrSenderHubOutMetricsAdapter[])U.readArray(in);
        rcvHubInMetrics = (GridDrReceiverHubInMetricsAdapter[]) U.readArray(in);

        rcvHubOutMetrics = (GridDrReceiverHubOutMetricsAdapter)in.readObject();
    }
}
