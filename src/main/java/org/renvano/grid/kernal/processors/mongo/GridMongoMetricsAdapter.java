/*
 * Snapshot of connection and cursor counts, set once in the constructor, plus metrics built up by
 * repeated addDatabase calls. Each call adds a database's execution metrics, and its dropped
 * metrics when present, into one shared execution adapter. Only alive databases are kept in the
 * per-database collection. Execution totals therefore still count work done by databases that are
 * no longer alive.
 */
package org.renvano.grid.kernal.processors.mongo;

import java.util.Collection;
import java.util.HashSet;

import org.renvano.grid.kernal.processors.mongo.server.GridMongoExecutionMetricsAdapter;
import org.renvano.grid.mongo.GridMongoDatabaseMetrics;
import org.renvano.grid.mongo.GridMongoExecutionMetrics;
import org.renvano.grid.mongo.GridMongoMetrics;
import org.renvano.grid.typedef.internal.S;

public class GridMongoMetricsAdapter implements GridMongoMetrics {
    private final int active;

    private final int idle;

    private final int clientCursorsCnt;

    private final int locCursorsCnt;

    private final GridMongoExecutionMetricsAdapter exec = new GridMongoExecutionMetricsAdapter();

    /**
     * A HashSet, so databases that are equal are kept only once, while their execution metrics are
     * still added on every call.
     */
    private final Collection<GridMongoDatabaseMetrics> dbMetrics = new HashSet<>();

    /**
     * @param active Active count.
     * @param idle Idle count.
     * @param clientCursorsCnt Count of client cursors.
     * @param locCursorsCnt Count of local cursors.
     */
    public GridMongoMetricsAdapter(int active, int idle, int clientCursorsCnt, int locCursorsCnt) {
        this.active = active;
        this.idle = idle;
        this.clientCursorsCnt = clientCursorsCnt;
        this.locCursorsCnt = locCursorsCnt;
    }

    /**
     * Adds database.
     *
     * @param dbMetrics Database metrics to add.
     */
    void addDatabase(GridMongoDatabaseMetricsAdapter dbMetrics) {
        exec.add(dbMetrics.execution());

        // A null dropped() means there are no extra metrics to add to the totals.
        if (dbMetrics.dropped() != null)
            exec.add(dbMetrics.dropped());

        // Databases that are not alive add to the totals above but are left out of this
        // collection.
        if (dbMetrics.alive())
            this.dbMetrics.add(dbMetrics);
    }

    /** {@inheritDoc} */
    @Override public int active() {
        return active;
    }

    /** {@inheritDoc} */
    @Override public int idle() {
        return idle;
    }

    /** {@inheritDoc} */
    @Override public int clientCursorsCount() {
        return clientCursorsCnt;
    }

    /** {@inheritDoc} */
    @Override public int localCursorsCount() {
        return locCursorsCnt;
    }

    /** {@inheritDoc} */
    @Override public GridMongoExecutionMetrics executionMetrics() {
        return exec;
    }

    /** {@inheritDoc} */
    @Override public Collection<GridMongoDatabaseMetrics> databaseMetrics() {
        // Returns the set itself, so callers see databases added by later addDatabase calls.
        return dbMetrics;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoMetricsAdapter.class, this);
    }
}
