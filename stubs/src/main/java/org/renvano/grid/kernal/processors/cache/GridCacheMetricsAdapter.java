/* Stand-in for the grid kernel's cache metrics: the DR sender counters of a cache (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.cache.GridCacheMetrics;
import java.io.Serializable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import org.renvano.grid.dr.cache.sender.GridDrPauseReason;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheMetrics;
import org.renvano.grid.dr.cache.sender.GridDrStatus;

public class GridCacheMetricsAdapter implements GridCacheMetrics {
    private final GridCacheContext<?, ?> cctx;
    private final AtomicInteger batchesSent = new AtomicInteger();
    private final AtomicLong entriesSent = new AtomicLong();
    private final AtomicLong entriesFiltered = new AtomicLong();
    private final AtomicInteger batchesAcked = new AtomicInteger();
    private final AtomicLong entriesAcked = new AtomicLong();
    private final AtomicInteger batchesFailed = new AtomicInteger();
    private volatile GridDrStatus status = GridDrStatus.NOT_PAUSED;

    public GridCacheMetricsAdapter(GridCacheContext<?, ?> cctx) { this.cctx = cctx; }

    public void onSenderCacheBatchSent(int entries) {
        batchesSent.incrementAndGet();
        entriesSent.addAndGet(entries);
    }

    public void onSenderCacheBatchAcknowledged(int entries) {
        batchesAcked.incrementAndGet();
        entriesAcked.addAndGet(entries);
    }

    public void onSenderCacheBatchFailed(int entries) { batchesFailed.incrementAndGet(); }

    public void onSenderCacheEntryFiltered() { entriesFiltered.incrementAndGet(); }

    public void onPauseStateChanged(GridDrPauseReason reason, String errMsg) {
        status = reason == null ? GridDrStatus.NOT_PAUSED : new GridDrStatus(reason, errMsg);
    }

    /** @return Snapshot of the DR sender metrics, {@code null} if the cache is no DR sender cache. */
    @SuppressWarnings("unchecked")
    public <T> T drSendMetrics() {
        if (!cctx.isDrEnabled())
            return null;
        return (T)new SenderMetrics(batchesSent.get(), entriesSent.get(), entriesFiltered.get(), batchesAcked.get(),
            entriesAcked.get(), batchesFailed.get(), cctx.dr() != null ? cctx.dr().backupQueueSize() : 0, status);
    }

    /** @return DR receiver metrics; the stand-in keeps none. */
    public <T> T drReceiveMetrics() { return null; }

    private static class SenderMetrics implements GridDrSenderCacheMetrics, Serializable {
        private final int batchesSent;
        private final long entriesSent;
        private final long entriesFiltered;
        private final int batchesAcked;
        private final long entriesAcked;
        private final int batchesFailed;
        private final int backupQueueSize;
        private final GridDrStatus status;

        SenderMetrics(int batchesSent, long entriesSent, long entriesFiltered, int batchesAcked, long entriesAcked,
            int batchesFailed, int backupQueueSize, GridDrStatus status) {
            this.batchesSent = batchesSent;
            this.entriesSent = entriesSent;
            this.entriesFiltered = entriesFiltered;
            this.batchesAcked = batchesAcked;
            this.entriesAcked = entriesAcked;
            this.batchesFailed = batchesFailed;
            this.backupQueueSize = backupQueueSize;
            this.status = status;
        }

        @Override public int batchesSent() { return batchesSent; }
        @Override public long entriesSent() { return entriesSent; }
        @Override public long entriesFiltered() { return entriesFiltered; }
        @Override public int batchesAcked() { return batchesAcked; }
        @Override public long entriesAcked() { return entriesAcked; }
        @Override public int batchesFailed() { return batchesFailed; }
        @Override public int backupQueueSize() { return backupQueueSize; }
        @Override public GridDrStatus status() { return status; }
    }

    // Reads and writes of the cache.

    private final long createTime = System.currentTimeMillis();

    private volatile long readTime = createTime;

    private volatile long writeTime = createTime;

    private final AtomicInteger reads = new AtomicInteger();

    private final AtomicInteger writes = new AtomicInteger();

    private final AtomicInteger hits = new AtomicInteger();

    private final AtomicInteger misses = new AtomicInteger();

    private volatile long commitTime = createTime;

    private volatile long rollbackTime = createTime;

    private final AtomicInteger txCommits = new AtomicInteger();

    private final AtomicInteger txRollbacks = new AtomicInteger();

    /** A read, that found a value or not. */
    public void onRead(boolean hit) {
        reads.incrementAndGet();

        (hit ? hits : misses).incrementAndGet();

        readTime = System.currentTimeMillis();
    }

    /** A write. */
    public void onWrite() {
        writes.incrementAndGet();

        writeTime = System.currentTimeMillis();
    }

    /** A transaction, that was committed or rolled back. */
    public void onTxEnd(boolean commit) {
        if (commit) {
            txCommits.incrementAndGet();

            commitTime = System.currentTimeMillis();
        }
        else {
            txRollbacks.incrementAndGet();

            rollbackTime = System.currentTimeMillis();
        }
    }

    /** Resets the read, write, transaction and DR sender counters. */
    public void reset() {
        reads.set(0);
        writes.set(0);
        hits.set(0);
        misses.set(0);
        txCommits.set(0);
        txRollbacks.set(0);
        batchesSent.set(0);
        entriesSent.set(0);
        entriesFiltered.set(0);
        batchesAcked.set(0);
        entriesAcked.set(0);
        batchesFailed.set(0);
    }

    @Override public long createTime() {
        return createTime;
    }

    @Override public long readTime() {
        return readTime;
    }

    @Override public long writeTime() {
        return writeTime;
    }

    @Override public long commitTime() {
        return commitTime;
    }

    @Override public long rollbackTime() {
        return rollbackTime;
    }

    @Override public int reads() {
        return reads.get();
    }

    @Override public int writes() {
        return writes.get();
    }

    @Override public int hits() {
        return hits.get();
    }

    @Override public int misses() {
        return misses.get();
    }

    @Override public int txCommits() {
        return txCommits.get();
    }

    @Override public int txRollbacks() {
        return txRollbacks.get();
    }
}
