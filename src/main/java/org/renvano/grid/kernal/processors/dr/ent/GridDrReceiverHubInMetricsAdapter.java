package org.renvano.grid.kernal.processors.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubInMetrics;
import org.renvano.grid.util.LongAdder;
import org.renvano.grid.util.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Receiver hub in metrics implementation (one source data center).
 */
class GridDrReceiverHubInMetricsAdapter implements GridDrReceiverHubInMetrics, Externalizable {
    /** Count of received batches. */
    private LongAdder batchesReceived = new LongAdder();

    /** Count of received entries. */
    private LongAdder entriesReceived = new LongAdder();

    /** Count of received bytes. */
    private LongAdder bytesReceived = new LongAdder();

    /**
     * {@link Externalizable} support.
     */
    public GridDrReceiverHubInMetricsAdapter() {
        // No-op.
    }

    /**
     * @param batchesReceived Batches received.
     * @param entriesReceived Entries received.
     * @param bytesReceived Bytes received.
     */
    GridDrReceiverHubInMetricsAdapter(int batchesReceived, long entriesReceived, long bytesReceived) {
        this.batchesReceived.add(batchesReceived);
        this.entriesReceived.add(entriesReceived);
        this.bytesReceived.add(bytesReceived);
    }

    /** {@inheritDoc} */
    @Override public int batchesReceived() {
        return batchesReceived.intValue();
    }

    /** {@inheritDoc} */
    @Override public long entriesReceived() {
        return entriesReceived.longValue();
    }

    /** {@inheritDoc} */
    @Override public long bytesReceived() {
        return bytesReceived.longValue();
    }

    /**
     * @return Whether any batch was received from this data center.
     */
    boolean changed() {
        return batchesReceived.longValue() > 0;
    }

    /**
     * @param entryCnt Entries in the received batch.
     * @param bytesCnt Bytes in the received batch.
     */
    void onBatchReceived(int entryCnt, int bytesCnt) {
        batchesReceived.increment();
        entriesReceived.add(entryCnt);
        bytesReceived.add(bytesCnt);
    }

    /**
     * @param m Metrics to copy.
     * @return Copy.
     */
    @Nullable public static GridDrReceiverHubInMetricsAdapter copyOf(@Nullable GridDrReceiverHubInMetrics m) {
        if (m == null)
            return null;

        return new GridDrReceiverHubInMetricsAdapter(m.batchesReceived(), m.entriesReceived(), m.bytesReceived());
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(batchesReceived.intValue());
        out.writeLong(entriesReceived.longValue());
        out.writeLong(bytesReceived.longValue());
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException {
        batchesReceived.add(in.readInt());
        entriesReceived.add(in.readLong());
        bytesReceived.add(in.readLong());
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrReceiverHubInMetricsAdapter.class, this);
    }
}
