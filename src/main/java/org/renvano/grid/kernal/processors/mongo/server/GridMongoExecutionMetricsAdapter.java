/*
 * Accumulates execution statistics for four kinds of operation (queries, updates, inserts and
 * removes): a count plus minimum, average, maximum and total time for each, a failure count and a
 * dropped-database flag. The package-private onQuery, onUpdate, onInsert and onRemove methods each
 * record one timing, and add merges another adapter's figures into this one. Each minimum starts
 * at Long.MAX_VALUE so that the first recorded time always replaces it, and the getters report
 * that untouched sentinel as 0. Averages are stored rather than computed on read, so every path
 * that changes a total or a count recomputes the matching average straight away.
 */
package org.renvano.grid.kernal.processors.mongo.server;

import org.renvano.grid.mongo.GridMongoExecutionMetrics;
import org.renvano.grid.typedef.internal.S;

/**
 * MongoDB execution metrics.
 */
public class GridMongoExecutionMetricsAdapter implements GridMongoExecutionMetrics {
    /** */
    private long queries;

    /** */
    private long updates;

    /** */
    private long inserts;

    /** */
    private long removes;

    /** */
    private long minQryTime = Long.MAX_VALUE;

    /** */
    private long avgQryTime;

    /** */
    private long maxQryTime;

    /** */
    private long totalQryTime;

    /** */
    private long minUpdateTime = Long.MAX_VALUE;

    /** */
    private long avgUpdateTime;

    /** */
    private long maxUpdateTime;

    /** */
    private long totalUpdateTime;

    /** */
    private long minInsertTime = Long.MAX_VALUE;

    /** */
    private long avgInsertTime;

    /** */
    private long maxInsertTime;

    /** */
    private long totalInsertTime;

    /** */
    private long minRmvTime = Long.MAX_VALUE;

    /** */
    private long avgRmvTime;

    /** */
    private long maxRmvTime;

    /** */
    private long totalRmvTime;

    /** */
    private long failures;

    /** */
    private boolean droppedDb;

    /**
     * @param m another metric to add.
     */
    public void add(GridMongoExecutionMetricsAdapter m) {
        // The argument must be a non-null adapter; its fields are read directly, and it is left
        // unchanged.
        assert m != null;

        queries += m.queries;
        updates += m.updates;
        inserts += m.inserts;
        removes += m.removes;

        // A source with no queries still holds the Long.MAX_VALUE sentinel, so it never lowers
        // this minimum; its maximum and total of 0 likewise leave this side unchanged.
        if (m.minQryTime < minQryTime)
            minQryTime = m.minQryTime;

        if (m.maxQryTime > maxQryTime)
            maxQryTime = m.maxQryTime;

        totalQryTime += m.totalQryTime;

        // The merged average comes from the merged total and count, not from the two averages. For
        // example, 3 queries totalling 30 merged with 1 query totalling 12 gives 42 / 4 = 10,
        // whereas averaging the averages 10 and 12 would give 11.
        avgQryTime = queries > 0 ? totalQryTime / queries : 0;

        // Update timings are merged by the same min, max, total and average rule as queries.
        if (m.minUpdateTime < minUpdateTime)
            minUpdateTime = m.minUpdateTime;

        if (m.maxUpdateTime > maxUpdateTime)
            maxUpdateTime = m.maxUpdateTime;

        totalUpdateTime += m.totalUpdateTime;

        avgUpdateTime = updates > 0 ? totalUpdateTime / updates : 0;

        // Insert timings follow the same merge rule.
        if (m.minInsertTime < minInsertTime)
            minInsertTime = m.minInsertTime;

        if (m.maxInsertTime > maxInsertTime)
            maxInsertTime = m.maxInsertTime;

        totalInsertTime += m.totalInsertTime;

        avgInsertTime = inserts > 0 ? totalInsertTime / inserts : 0;

        // Remove timings follow the same merge rule.
        if (m.minRmvTime < minRmvTime)
            minRmvTime = m.minRmvTime;

        if (m.maxRmvTime > maxRmvTime)
            maxRmvTime = m.maxRmvTime;

        totalRmvTime += m.totalRmvTime;

        avgRmvTime = removes > 0 ? totalRmvTime / removes : 0;

        // The dropped-database flag is not merged here; it changes only through
        // droppedDatabase(boolean).
        failures += m.failures;
    }

    /**
     * @param time Query execution time.
     */
    void onQuery(long time) {
        // The count is raised before the average is recomputed, so the divisor below is at least 1
        // on this path.
        queries++;

        // On the first call the minimum still holds Long.MAX_VALUE, so any time replaces it.
        if (time < minQryTime)
            minQryTime = time;

        if (time > maxQryTime)
            maxQryTime = time;

        totalQryTime += time;

        // Integer division truncates: timings of 5 and 6 give a total of 11 and an average of 5.
        avgQryTime = queries > 0 ? totalQryTime / queries : 0;
    }

    /**
     * @param time Update execution time.
     */
    void onUpdate(long time) {
        // Updates are recorded in the same way as queries.
        updates++;

        if (time < minUpdateTime)
            minUpdateTime = time;

        if (time > maxUpdateTime)
            maxUpdateTime = time;

        totalUpdateTime += time;

        avgUpdateTime = updates > 0 ? totalUpdateTime / updates : 0;
    }

    /**
     * @param time Insert execution time.
     */
    void onInsert(long time) {
        // Inserts are recorded in the same way as queries.
        inserts++;

        if (time < minInsertTime)
            minInsertTime = time;

        if (time > maxInsertTime)
            maxInsertTime = time;

        totalInsertTime += time;

        avgInsertTime = inserts > 0 ? totalInsertTime / inserts : 0;
    }

    /**
     * @param time Remove execution time.
     */
    void onRemove(long time) {
        // Removes are recorded in the same way as queries.
        removes++;

        if (time < minRmvTime)
            minRmvTime = time;

        if (time > maxRmvTime)
            maxRmvTime = time;

        totalRmvTime += time;

        avgRmvTime = removes > 0 ? totalRmvTime / removes : 0;
    }

    /**
     * Increments failures count.
     */
    void onFailure() {
        // Only counted; a failure records no timing.
        failures++;
    }

    /** {@inheritDoc} */
    @Override public long queries() {
        return queries;
    }

    /** {@inheritDoc} */
    @Override public long updates() {
        return updates;
    }

    /** {@inheritDoc} */
    @Override public long inserts() {
        return inserts;
    }

    /** {@inheritDoc} */
    @Override public long removes() {
        return removes;
    }

    /** {@inheritDoc} */
    @Override public long minimumQueryTime() {
        // With no queries recorded, the sentinel is reported as 0 instead of Long.MAX_VALUE; the
        // other three minimum getters do the same.
        return minQryTime == Long.MAX_VALUE ? 0 : minQryTime;
    }

    /** {@inheritDoc} */
    @Override public long averageQueryTime() {
        return avgQryTime;
    }

    /** {@inheritDoc} */
    @Override public long maximumQueryTime() {
        return maxQryTime;
    }

    /**
     * @return Total query time.
     */
    public long totalQueryTime() {
        return totalQryTime;
    }

    /** {@inheritDoc} */
    @Override public long minimumUpdateTime() {
        return minUpdateTime == Long.MAX_VALUE ? 0 : minUpdateTime;
    }

    /** {@inheritDoc} */
    @Override public long averageUpdateTime() {
        return avgUpdateTime;
    }

    /** {@inheritDoc} */
    @Override public long maximumUpdateTime() {
        return maxUpdateTime;
    }

    /**
     * @return Total update time.
     */
    public long totalUpdateTime() {
        return totalUpdateTime;
    }

    /** {@inheritDoc} */
    @Override public long minimumInsertTime() {
        return minInsertTime == Long.MAX_VALUE ? 0 : minInsertTime;
    }

    /** {@inheritDoc} */
    @Override public long averageInsertTime() {
        return avgInsertTime;
    }

    /** {@inheritDoc} */
    @Override public long maximumInsertTime() {
        return maxInsertTime;
    }

    /**
     * @return Total insert time.
     */
    public long totalInsertTime() {
        return totalInsertTime;
    }

    /** {@inheritDoc} */
    @Override public long minimumRemoveTime() {
        return minRmvTime == Long.MAX_VALUE ? 0 : minRmvTime;
    }

    /** {@inheritDoc} */
    @Override public long averageRemoveTime() {
        return avgRmvTime;
    }

    /** {@inheritDoc} */
    @Override public long maximumRemoveTime() {
        return maxRmvTime;
    }

    /**
     * @return Total remove time.
     */
    public long totalRemoveTime() {
        return totalRmvTime;
    }

    /** {@inheritDoc} */
    @Override public long failures() {
        return failures;
    }

    /**
     * @return {@code True} if database dropped.
     */
    public boolean droppedDatabase() {
        return droppedDb;
    }

    /**
     * Set database dropped flag.
     *
     * @param droppedDb {@code True} if database dropped.
     */
    public void droppedDatabase(boolean droppedDb) {
        // Set only from outside; none of the recording methods or add touch this flag.
        this.droppedDb = droppedDb;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoExecutionMetricsAdapter.class, this);
    }
}
