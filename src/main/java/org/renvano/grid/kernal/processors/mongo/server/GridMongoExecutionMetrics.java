/*
 * Keeps running statistics for four kinds of Mongo operation (query, update, insert, remove): a
 * count, and minimum, average, maximum and total time, plus a separate failure count. Each
 * on-method records one timed operation of its kind. add merges another instance's tallies into
 * this one. The public getters read the results. Averages are stored, and updated whenever a count
 * or total changes, so reading one never divides.
 */
package org.renvano.grid.kernal.processors.mongo.server;

import org.renvano.grid.typedef.internal.S;

/**
 * Mongo API execution metrics.
 */
public class GridMongoExecutionMetrics {
    private long queries;

    private long updates;

    private long inserts;

    private long removes;

    /**
     * Long.MAX_VALUE marks "no sample yet": the first recorded time is always smaller and replaces
     * it, and the minimum getters report 0 while it is still there.
     */
    private long minQryTime = Long.MAX_VALUE;

    /**
     * Integer division of total by count truncates, so a total of 7 over 2 queries stores 3.
     */
    private long avgQryTime;

    private long maxQryTime;

    private long totalQryTime;

    private long minUpdateTime = Long.MAX_VALUE;

    private long avgUpdateTime;

    private long maxUpdateTime;

    private long totalUpdateTime;

    private long minInsertTime = Long.MAX_VALUE;

    private long avgInsertTime;

    private long maxInsertTime;

    private long totalInsertTime;

    private long minRmvTime = Long.MAX_VALUE;

    private long avgRmvTime;

    private long maxRmvTime;

    private long totalRmvTime;

    /** Failures. */
    private long failures;

    /**
     * @param m Metrics to add.
     */
    void add(GridMongoExecutionMetrics m) {
        // Counts are merged first so that the averages recomputed below divide by the combined
        // counts.
        queries += m.queries;
        updates += m.updates;
        inserts += m.inserts;
        removes += m.removes;

        // If m has recorded no queries, its minimum is still the MAX_VALUE marker, which never
        // wins this comparison, so this minimum stays as it was.
        if (m.minQryTime < minQryTime)
            minQryTime = m.minQryTime;

        if (m.maxQryTime > maxQryTime)
            maxQryTime = m.maxQryTime;

        totalQryTime += m.totalQryTime;

        // The average is taken from the merged total, not from the two averages, so it is weighted
        // by count: 2 queries totalling 10 plus 3 totalling 30 gives 40 / 5 = 8, not (5 + 10) / 2
        // = 7.
        avgQryTime = queries > 0 ? totalQryTime / queries : 0;

        if (m.minUpdateTime < minUpdateTime)
            minUpdateTime = m.minUpdateTime;

        if (m.maxUpdateTime > maxUpdateTime)
            maxUpdateTime = m.maxUpdateTime;

        totalUpdateTime += m.totalUpdateTime;

        avgUpdateTime = updates > 0 ? totalUpdateTime / updates : 0;

        if (m.minInsertTime < minInsertTime)
            minInsertTime = m.minInsertTime;

        if (m.maxInsertTime > maxInsertTime)
            maxInsertTime = m.maxInsertTime;

        totalInsertTime += m.totalInsertTime;

        avgInsertTime = inserts > 0 ? totalInsertTime / inserts : 0;

        if (m.minRmvTime < minRmvTime)
            minRmvTime = m.minRmvTime;

        if (m.maxRmvTime > maxRmvTime)
            maxRmvTime = m.maxRmvTime;

        totalRmvTime += m.totalRmvTime;

        avgRmvTime = removes > 0 ? totalRmvTime / removes : 0;

        // Failures are summed on their own and take no part in any count or time.
        failures += m.failures;
    }

    /**
     * @param time Time.
     */
    void onQuery(long time) {
        // The count is raised before the average below, so the divisor includes this sample.
        queries++;

        // Tracing times 4 then 9: min becomes 4, max 9, total 13, average 13 / 2 = 6.
        if (time < minQryTime)
            minQryTime = time;

        if (time > maxQryTime)
            maxQryTime = time;

        totalQryTime += time;

        avgQryTime = queries > 0 ? totalQryTime / queries : 0;
    }

    /**
     * @param time Time.
     */
    void onUpdate (long time) {
        // Same steps as onQuery, applied to the update fields.
        updates++;

        if (time < minUpdateTime)
            minUpdateTime = time;

        if (time > maxUpdateTime)
            maxUpdateTime = time;

        totalUpdateTime += time;

        avgUpdateTime = updates > 0 ? totalUpdateTime / updates : 0;
    }

    /**
     * @param time Time.
     */
    void onInsert(long time) {
        // Same steps as onQuery, applied to the insert fields.
        inserts++;

        if (time < minInsertTime)
            minInsertTime = time;

        if (time > maxInsertTime)
            maxInsertTime = time;

        totalInsertTime += time;

        avgInsertTime = inserts > 0 ? totalInsertTime / inserts : 0;
    }

    /**
     * @param time Time.
     */
    void onRemove(long time) {
        // Same steps as onQuery, applied to the remove fields.
        removes++;

        if (time < minRmvTime)
            minRmvTime = time;

        if (time > maxRmvTime)
            maxRmvTime = time;

        totalRmvTime += time;

        avgRmvTime = removes > 0 ? totalRmvTime / removes : 0;
    }

    /**
     * Records no time and changes no operation count, so failed calls do not affect any timing
     * statistic.
     */
    void onFailure() {
        failures++;
    }

    /**
     * @return Number of execution queries.
     */
    public long queries() {
        return queries;
    }

    /**
     * @return Number of execution updates.
     */
    public long updates() {
        return updates;
    }

    /**
     * @return Number of execution inserts.
     */
    public long inserts() {
        return inserts;
    }

    /**
     * @return Number of execution removes.
     */
    public long removes() {
        return removes;
    }

    /**
     * @return Query minimum time.
     */
    public long minimumQueryTime() {
        // Returns 0 instead of the MAX_VALUE marker when no query has been recorded.
        return minQryTime == Long.MAX_VALUE ? 0 : minQryTime;
    }

    /**
     * @return Query average time.
     */
    public long averageQueryTime() {
        // Stays 0 until the first query, because it is only set by onQuery or add.
        return avgQryTime;
    }

    /**
     * @return Query maximum time.
     */
    public long maximumQueryTime() {
        return maxQryTime;
    }

    /**
     * @return Update minimum time.
     */
    public long minimumUpdateTime() {
        return minUpdateTime == Long.MAX_VALUE ? 0 : minUpdateTime;
    }

    /**
     * @return Update average time.
     */
    public long averageUpdateTime() {
        return avgUpdateTime;
    }

    /**
     * @return Update maximum time.
     */
    public long maximumUpdateTime() {
        return maxUpdateTime;
    }

    /**
     * @return Insert minimum time.
     */
    public long minimumInsertTime() {
        return minInsertTime == Long.MAX_VALUE ? 0 : minInsertTime;
    }

    /**
     * @return Insert average time.
     */
    public long averageInsertTime() {
        return avgInsertTime;
    }

    /**
     * @return Insert maximum time.
     */
    public long maximumInsertTime() {
        return maxInsertTime;
    }

    /**
     * @return Removes minimum time.
     */
    public long minimumRemoveTime() {
        return minRmvTime == Long.MAX_VALUE ? 0 : minRmvTime;
    }

    /**
     * @return Removes average time.
     */
    public long averageRemoveTime() {
        return avgRmvTime;
    }

    /**
     * @return Removes maximum time.
     */
    public long maximumRemoveTime() {
        return maxRmvTime;
    }

    /**
     * @return Number of execution failures.
     */
    public long failures() {
        return failures;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoExecutionMetrics.class, this);
    }
}
