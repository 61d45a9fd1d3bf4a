package org.renvano.grid.kernal.processors.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubOutMetrics;
import org.renvano.grid.util.LongAdder;
import org.renvano.grid.util.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Out metrics implementation.
 */
class GridDrReceiverHubOutMetricsAdapter implements GridDrReceiverHubOutMetrics, Externalizable {
    /** Count of acknowledged batches. */
    private LongAdder batchesAcked = new LongAdder();

    /** Count of acknowledged entries. */
    private LongAdder entriesAcked = new LongAdder();

    /** Count of acknowledged bytes. */
    private LongAdder bytesAcked = new LongAdder();

    /** Count of sent batches. */
    private LongAdder batchesSent = new LongAdder();

    /** Count of sent entries. */
    private LongAdder entriesSent = new LongAdder();

    /** Count of sent bytes. */
    private LongAdder bytesSent = new LongAdder();

    /** Total time spent waiting for acknowledgements. */
    private LongAdder ackSndTime = new LongAdder();

    /**
     * {@link Externalizable} support.
     */
    public GridDrReceiverHubOutMetricsAdapter() {
        // No-op.
    }

    /** {@inheritDoc} */
    @Override public int batchesAcked() {
        // Batch counters are read and serialized as int, while entry and byte counters stay long.
        return batchesAcked.intValue();
    }

    /** {@inheritDoc} */
    @Override public long entriesAcked() {
        return entriesAcked.longValue();
    }

    /** {@inheritDoc} */
    @Override public long bytesAcked() {
        return bytesAcked.longValue();
    }

    /** {@inheritDoc} */
    @Override public int batchesSent() {
        return batchesSent.intValue();
    }

    /** {@inheritDoc} */
    @Override public long entriesSent() {
        return entriesSent.longValue();
    }

    /** {@inheritDoc} */
    @Override public long bytesSent() {
        return bytesSent.longValue();
    }

    /** {@inheritDoc} */
    @Override public double averageBatchAckTime() {
        int batches = batchesAcked();

        // Multiplying by 1d forces floating division; with no acked batches it returns 0 instead
        // of dividing by zero. For example, 3 acked batches with a total time of 150 give 50.0.
        return batches > 0 ? ackSndTime.longValue() * 1d / batches : 0;
    }

    /**
     * @return Acknowledge send time.
     */
    long ackSendTime() {
        return ackSndTime.longValue();
    }

    /**
     * Callback that is invoked when event is sent to remote center.
     *
     * @param entriesCnt Count of entries sent.
     * @param bytesCnt Count of bytes sent.
     */
    public void onBatchSent(int entriesCnt, long bytesCnt) {
        batchesSent.increment();
        entriesSent.add(entriesCnt);
        bytesSent.add(bytesCnt);
    }

    /**
     * Callback that is invoked when event is acked by remote center.
     *
     * @param entriesCnt Count of entries sent.
     * @param bytesCnt Count of bytes sent.
     * @param spentTime Spent time on send.
     */
    public void onBatchAcked(int entriesCnt, long bytesCnt, long spentTime) {
        // The ack time goes into a running total; averageBatchAckTime divides that total by the
        // acked batch count.
        batchesAcked.increment();
        ackSndTime.add(spentTime);
        entriesAcked.add(entriesCnt);
        bytesAcked.add(bytesCnt);
    }

    /**
     * Create copy of given metrics.
     *
     * @param m Metrics to process.
     * @return Copied metrics instance.
     */
    @Nullable public static GridDrReceiverHubOutMetricsAdapter copyOf(@Nullable GridDrReceiverHubOutMetrics m) {
        // A null source gives a null copy, not an empty instance.
        if (m == null)
            return null;

        GridDrReceiverHubOutMetricsAdapter cp = new GridDrReceiverHubOutMetricsAdapter();

        cp.batchesAcked.add(m.batchesAcked());
        cp.entriesAcked.add(m.entriesAcked());
        cp.bytesAcked.add(m.bytesAcked());

        cp.batchesSent.add(m.batchesSent());
        cp.entriesSent.add(m.entriesSent());
        cp.bytesSent.add(m.bytesSent());

        // Ack time is not part of the interface, so m must be an instance of this class or the
        // cast throws.
        cp.ackSndTime.add(((GridDrReceiverHubOutMetricsAdapter)m).ackSendTime());

        return cp;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // The field order and widths here must match readExternal exactly: int, long, long, int,
        // long, long, long.
        out.writeInt(batchesAcked.intValue());
        out.writeLong(entriesAcked.longValue());
        out.writeLong(bytesAcked.longValue());

        out.writeInt(batchesSent.intValue());
        out.writeLong(entriesSent.longValue());
        out.writeLong(bytesSent.longValue());

        out.writeLong(ackSndTime.longValue());
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException {
        // Values are added rather than set. Since deserialization starts from the no-arg
        // constructor, every counter is zero and ends up equal to the written value.
        batchesAcked.add(in.readInt());
        entriesAcked.add(in.readLong());
        bytesAcked.add(in.readLong());

        batchesSent.add(in.readInt());
        entriesSent.add(in.readLong());
        bytesSent.add(in.readLong());

        ackSndTime.add(in.readLong());
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrReceiverHubOutMetricsAdapter.class, this);
    }
}
