package org.renvano.grid.kernal.processors.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubOutMetrics;
import org.renvano.grid.util.typedef.internal.S;
import org.jdk8.backport.LongAdder;
import org.jetbrains.annotations.Nullable;

/**
 *
 */
class GridDrReceiverHubOutMetricsAdapter implements GridDrReceiverHubOutMetrics, Externalizable {
    /** */
    private LongAdder batchesAcked = new LongAdder();

    /** */
    private LongAdder entriesAcked = new LongAdder();

    /** */
    private LongAdder bytesAcked = new LongAdder();

    /** */
    private LongAdder batchesSent = new LongAdder();

    /** */
    private LongAdder entriesSent = new LongAdder();

    /** */
    private LongAdder bytesSent = new LongAdder();

    /** */
    private LongAdder ackSndTime = new LongAdder();

    /**
     * Required by {@link Externalizable}.
     */
    public GridDrReceiverHubOutMetricsAdapter() {
        // No-op.
    }

    /**
     * @param batchesAcked Number of batch acks received.
     * @param entriesAcked Number of entries being acknowledged.
     * @param bytesAcked Number of bytes being acknowledged.
     * @param batchesSent Number of batches sent.
     * @param entriesSent Number of entries being sent.
     * @param bytesSent Number of bytes being sent.
     * @param ackSndTime Total time required for ack batches from the moment they are sent till the moment they are
     *     acked.
     */
    public GridDrReceiverHubOutMetricsAdapter(int batchesAcked, long entriesAcked, long bytesAcked, int batchesSent,
        long entriesSent, long bytesSent, long ackSndTime) {
        // Each adder starts at zero, so after these adds every counter equals its argument.
        this.batchesAcked.add(batchesAcked);
        this.entriesAcked.add(entriesAcked);
        this.bytesAcked.add(bytesAcked);
        this.batchesSent.add(batchesSent);
        this.entriesSent.add(entriesSent);
        this.bytesSent.add(bytesSent);
        this.ackSndTime.add(ackSndTime);
    }

    /** {@inheritDoc} */
    @Override public int batchesAcked() {
        // The adder sum is narrowed to int here because the interface returns int for batch
        // counts.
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

        // The `* 1.0` forces floating division, so a 900 total over 2 acked batches gives 450.0,
        // not an integer result. With no acked batches this returns 0 instead of dividing by zero.
        return batches > 0 ? ackSndTime.longValue() * 1.0 / batches : 0;
    }

    /**
     * @return Send time for all acknowledged batches.
     */
    long ackSendTime() {
        return ackSndTime.longValue();
    }

    /**
     * Callback invoked when another batch is sent for processing.
     *
     * @param entryCnt Number of entries in batch.
     * @param byteCnt Number of bytes for batch.
     */
    public void onBatchSent(int entryCnt, long byteCnt) {
        batchesSent.increment();

        entriesSent.add(entryCnt);

        bytesSent.add(byteCnt);
    }

    /**
     * Callback invoked when another batch is acknowledged by the receiving hub.
     *
     * @param entryCnt Number of entries in batch.
     * @param byteCnt Number of bytes for batch.
     * @param spentTime Time this batch was being send before it was acknowledged.
     */
    public void onBatchAcked(int entryCnt, long byteCnt, long spentTime) {
        // The four counters are updated one by one, not as a unit. A concurrent reader may see the
        // new batch count before the matching time, entry or byte totals.
        batchesAcked.increment();

        ackSndTime.add(spentTime);

        entriesAcked.add(entryCnt);

        bytesAcked.add(byteCnt);
    }

    /**
     * @param m Source.
     * @return Copy or {@code null} if source is {@code null}.
     */
    @Nullable public static GridDrReceiverHubOutMetricsAdapter copyOf(@Nullable GridDrReceiverHubOutMetrics m) {
        if (m == null)
            return null;

        GridDrReceiverHubOutMetricsAdapter cp = new GridDrReceiverHubOutMetricsAdapter();

        cp.batchesAcked.add(m.batchesAcked());
        cp.entriesAcked.add(m.entriesAcked());
        cp.bytesAcked.add(m.bytesAcked());
        cp.batchesSent.add(m.batchesSent());
        cp.entriesSent.add(m.entriesSent());
        cp.bytesSent.add(m.bytesSent());
        // Ack send time is not on the interface, so the source must be this adapter class. Any
        // other implementation throws ClassCastException here.
        cp.ackSndTime.add(((GridDrReceiverHubOutMetricsAdapter)m).ackSendTime());

        return cp;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // The field order and widths (int for batch counts, long for the rest) must match
        // readExternal exactly.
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
        // Values are added, not assigned, so this relies on a fresh instance whose adders are
        // still zero. Reads follow the writeExternal order.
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
