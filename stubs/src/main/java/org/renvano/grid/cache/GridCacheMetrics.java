/*
 * Stand-in for the grid kernel's cache metrics: reads, writes, hits, misses and their times, as
 * Visor shows them.
 */
package org.renvano.grid.cache;

/**
 * Cache metrics.
 */
public interface GridCacheMetrics {
    /** @return Time the cache was created. */
    public long createTime();

    /** @return Time of the last read. */
    public long readTime();

    /** @return Time of the last write. */
    public long writeTime();

    /** @return Time of the last transaction commit. */
    public long commitTime();

    /** @return Time of the last transaction rollback. */
    public long rollbackTime();

    public int reads();

    public int writes();

    public int hits();

    public int misses();

    public int txCommits();

    public int txRollbacks();

    /** @return DR sender metrics of the cache, {@code null} if it sends to no data centre. */
    public <T> T drSendMetrics();

    /** @return DR receiver metrics of the cache, {@code null} if it receives from no data centre. */
    public <T> T drReceiveMetrics();
}
