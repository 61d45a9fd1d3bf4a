package org.renvano.grid.kernal.processors.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.dr.hub.sender.GridDrSenderHubOutMetrics;
import org.renvano.grid.util.LongAdder;
import org.renvano.grid.util.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Sender hub out metrics implementation (one remote data center).
 */
class GridDrSenderHubOutMetricsAdapter implements GridDrSenderHubOutMetrics, Externalizable {
    /** Count of sent batches. */
    private LongAdder batchesSent = new LongAdder();

    /** Count of sent entries. */
    private LongAdder entriesSent = new LongAdder();

    /** Count of sent bytes. */
    private LongAdder bytesSent = new LongAdder();

    /** Count of acknowledged batches. */
    private LongAdder batchesAcked = new LongAdder();

    /** Count of acknowledged entries. */
    private LongAdder entriesAcked = new LongAdder();

    /** Count of acknowledged bytes. */
    private LongAdder bytesAcked = new LongAdder();

    /** Total time spent waiting for acknowledgements. */
    private LongAdder ackSndTime = new LongAdder();

    /**
     * {@link Externalizable} support.
     */
    public GridDrSenderHubOutMetricsAdapter() {
        // No-op.
    }

    /**
     * @param batchesSent Batches sent.
     * @param entriesSent Entries sent.
     * @param bytesSent Bytes sent.
     * @param batchesAcked Batches acknowledged.
     * @param entriesAcked Entries acknowledged.
     * @param bytesAcked Bytes acknowledged.
     * @param ackSndTime Total time waited for acknowledgements.
     */
    GridDrSenderHubOutMetricsAdapter(int batchesSent, long entriesSent, long bytesSent, int batchesAcked,
        long entriesAcked, long bytesAcked, long ackSndTime) {
        this.batchesSent.add(batchesSent);
        this.entriesSent.add(entriesSent);
        this.bytesSent.add(bytesSent);
        this.batchesAcked.add(batchesAcked);
        this.entriesAcked.add(entriesAcked);
        this.bytesAcked.add(bytesAcked);
        this.ackSndTime.add(ackSndTime);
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
    @Override public int batchesAcked() {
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
    @Override public double averageBatchAckTime() {
        int batches = batchesAcked();

        return batches > 0 ? ackSndTime.longValue() * 1d / batches : 0;
    }

    /**
     * @return Total time waited for acknowledgements.
     */
    long ackSendTime() {
        return ackSndTime.longValue();
    }

    /**
     * @param entriesCnt Entries in the sent batch.
     * @param bytesCnt Bytes in the sent batch.
     */
    void onBatchSent(int entriesCnt, long bytesCnt) {
        batchesSent.increment();
        entriesSent.add(entriesCnt);
        bytesSent.add(bytesCnt);
    }

    /**
     * @param bytesCnt Bytes in the acknowledged batch.
     * @param entriesCnt Entries in the acknowledged batch.
     * @param spentTime Time from sending till acknowledgement.
     */
    void onBatchAcked(int bytesCnt, long entriesCnt, long spentTime) {
        batchesAcked.increment();
        entriesAcked.add(entriesCnt);
        bytesAcked.add(bytesCnt);
        ackSndTime.add(spentTime);
    }

    /**
     * @param m Metrics to copy.
     * @return Copy.
     */
    @Nullable public static GridDrSenderHubOutMetricsAdapter copyOf(@Nullable GridDrSenderHubOutMetrics m) {
        if (m == null)
            return null;

        return new GridDrSenderHubOutMetricsAdapter(m.batchesSent(), m.entriesSent(), m.bytesSent(), m.batchesAcked(),
            m.entriesAcked(), m.bytesAcked(), ((GridDrSenderHubOutMetricsAdapter)m).ackSendTime());
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        out.writeInt(batchesSent.intValue());
        out.writeLong(entriesSent.longValue());
        out.writeLong(bytesSent.longValue());
        out.writeInt(batchesAcked.intValue());
        out.writeLong(entriesAcked.longValue());
        out.writeLong(bytesAcked.longValue());
        out.writeLong(ackSndTime.longValue());
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException {
        batchesSent.add(in.readInt());
        entriesSent.add(in.readLong());
        bytesSent.add(in.readLong());
        batchesAcked.add(in.readInt());
        entriesAcked.add(in.readLong());
        bytesAcked.add(in.readLong());
        ackSndTime.add(in.readLong());
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridDrSenderHubOutMetricsAdapter.class, this);
    }
}
