package org.renvano.grid.kernal.processors.mongo;

import java.util.Collection;
import java.util.HashSet;

import org.renvano.grid.kernal.processors.mongo.server.GridMongoExecutionMetricsAdapter;
import org.renvano.grid.mongo.GridMongoCollectionMetrics;
import org.renvano.grid.mongo.GridMongoDatabaseMetrics;
import org.renvano.grid.mongo.GridMongoExecutionMetrics;
import org.renvano.grid.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Metrics for database.
 */
public class GridMongoDatabaseMetricsAdapter implements GridMongoDatabaseMetrics {
    /** */
    private final String name;

    /** */
    private final Collection<GridMongoCollectionMetrics> colMetrics = new HashSet<>();

    /** */
    private boolean alive;

    /** */
    private final GridMongoExecutionMetricsAdapter exec = new GridMongoExecutionMetricsAdapter();

    /** */
    private GridMongoExecutionMetricsAdapter dropped;

    /**
     * @param name Database name.
     */
    public GridMongoDatabaseMetricsAdapter(String name) {
        // Gathers per-collection metrics for one database and sums their execution metrics into
        // exec. alive stays false until set through alive(boolean).
        this.name = name;
    }

    /**
     * @param name Collection name.
     * @param docs Number of documents.
     * @param idxs Number of indexes.
     * @param execMetrics Execution metrics.
     */
    void addAliveCollection(String name, int docs, int idxs,
        @Nullable GridMongoExecutionMetricsAdapter execMetrics) {
        // A null execMetrics adds nothing to the database total, and that collection then reports
        // its own empty adapter.
        if (execMetrics != null)
            exec.add(execMetrics);

        // Every call adds a new entry. The collection adapter keeps Object identity equality, so
        // the set never merges entries with the same name.
        colMetrics.add(new GridMongoCollectionMetricsAdapter(name, docs, idxs, execMetrics));
    }

    /**
     * @param execMetrics Execution metrics for dropped collection.
     */
    void addDropped(@Nullable GridMongoExecutionMetricsAdapter execMetrics) {
        if (execMetrics != null) {
            // Metrics of a dropped database go into the separate dropped total, which is created
            // on first use. Other dropped metrics are summed into exec with those of live
            // collections.
            if (execMetrics.droppedDatabase()) {
                if (dropped == null)
                    dropped = new GridMongoExecutionMetricsAdapter();

                dropped.add(execMetrics);
            }
            else
                exec.add(execMetrics);
        }
    }

    /** {@inheritDoc} */
    @Override public String name() {
        return name;
    }

    /** {@inheritDoc} */
    @Override public GridMongoExecutionMetrics executionMetrics() {
        return exec;
    }

    /** {@inheritDoc} */
    @Override public Collection<GridMongoCollectionMetrics> collectionMetrics() {
        return colMetrics;
    }

    /**
     * @return Total query time.
     */
    long totalQueryTime() {
        return exec.totalQueryTime();
    }

    /**
     * @return Total update time.
     */
    long totalUpdateTime() {
        return exec.totalUpdateTime();
    }

    /**
     * @return Total insert time.
     */
    long totalInsertTime() {
        return exec.totalInsertTime();
    }

    /**
     * @return Total remove time.
     */
    long totalRemoveTime() {
        return exec.totalRemoveTime();
    }

    /**
     * @return If is alive.
     */
    boolean alive() {
        return alive;
    }

    /**
     * @param alive Database is alive.
     */
    void alive(boolean alive) {
        this.alive = alive;
    }

    /**
     * @return Execution metrics.
     */
    GridMongoExecutionMetricsAdapter execution() {
        return exec;
    }

    /**
     * @return Execution metrics of the dropped database, or {@code null} if none.
     */
    @Nullable
	GridMongoExecutionMetricsAdapter dropped() {
        // Stays null until addDropped receives metrics of a dropped database.
        return dropped;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoDatabaseMetricsAdapter.class, this);
    }
}
