package org.renvano.grid.kernal.processors.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.dr.hub.sender.GridDrSenderHubInMetrics;
import org.renvano.grid.util.LongAdder;
import org.renvano.grid.util.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Sender hub input metrics adapter.
 */
class GridDrSenderHubInMetricsAdapter implements GridDrSenderHubInMetrics, Externalizable {
    /** Received batches. */
    private LongAdder batchesReceived = new LongAdder();

    /** Received entries. */
    private LongAdder entriesReceived = new LongAdder();

    /** Received bytes. */
    private LongAdder bytesReceived = new LongAdder();

    /**
     * {@link Externalizable} support.
     */
    public GridDrSenderHubInMetricsAdapter() {
        // No-op.
    }

    /**
     * @param batchesReceived Batches received.
     * @param entriesReceived Entries received.
     * @param bytesReceived Bytes received.
     */
    GridDrSenderHubInMetricsAdapter(int batchesReceived, long entriesReceived, long bytesReceived) {
        // Each adder is new and starts at zero, so after these adds the counters equal the given
        // values.
        this.batchesReceived.add(batchesReceived);
        this.entriesReceived.add(entriesReceived);
        this.bytesReceived.add(bytesReceived);
    }

    /** {@inheritDoc} */
    @Override public int batchesReceived() {
        // The sum is narrowed to int, so a batch count above Integer.MAX_VALUE wraps here and in
        // writeExternal.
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
     * @param entryCnt Entry count in request.
     * @param bytesCnt Byte count in request.
     */
    public void onBatchReceived(long entryCnt, long bytesCnt) {
        // These are three separate updates, so a concurrent reader can see the batch counted
        // before its entries or bytes.
        batchesReceived.increment();
        entriesReceived.add(entryCnt);
        bytesReceived.add(bytesCnt);
    }

    /**
     * @param m Metrics to copy.
     * @return New metrics adapter instance with specified metrics.
     */
    @Nullable public static GridDrSenderHubInMetricsAdapter copyOf(@Nullable GridDrSenderHubInMetrics m) {
        // The copy gets its own adders, so later batches recorded on m do not change it.
        if (m == null)
            return null;

        return new GridDrSenderHubInMetricsAdapter(m.batchesReceived(), m.entriesReceived(), m.bytesReceived());
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // The order int, long, long must match readExternal exactly, or the stream is misread.
        out.writeInt(batchesReceived.intValue());
        out.writeLong(entriesReceived.longValue());
        out.writeLong(bytesReceived.longValue());
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // This adds to the current sums rather than setting them, so the written values come back
        // only on an instance made by the no-arg constructor.
        batchesReceived.add(in.readInt());
        entriesReceived.add(in.readLong());
        bytesReceived.add(in.readLong());
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrSenderHubInMetricsAdapter.class, this);
    }
}
