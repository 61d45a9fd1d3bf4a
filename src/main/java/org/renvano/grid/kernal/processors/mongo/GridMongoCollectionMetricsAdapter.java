/*
 * Holds fixed metrics for one collection: its name, document count, index count and execution
 * metrics. All fields are final and are set once in the constructor.
 */
package org.renvano.grid.kernal.processors.mongo;

import org.renvano.grid.kernal.processors.mongo.server.GridMongoExecutionMetricsAdapter;
import org.renvano.grid.mongo.GridMongoCollectionMetrics;
import org.renvano.grid.mongo.GridMongoExecutionMetrics;
import org.renvano.grid.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Metrics for collection.
 */
public class GridMongoCollectionMetricsAdapter implements GridMongoCollectionMetrics {
    /** */
    private final String name;

    /** */
    private final int docs;

    /** */
    private final int idxs;

    /** */
    private final GridMongoExecutionMetrics execMetrics;

    /**
     * @param name Collection name.
     * @param docs Number of documents.
     * @param idxs Number of indexes.
     * @param execMetrics Execution metrics.
     */
    public GridMongoCollectionMetricsAdapter(String name, int docs, int idxs,
        @Nullable GridMongoExecutionMetrics execMetrics) {
        // A name is required, but this is checked only when assertions are enabled.
        assert name != null;

        this.name = name;
        this.docs = docs;
        this.idxs = idxs;
        // A missing execMetrics is replaced with a new, empty GridMongoExecutionMetricsAdapter, so
        // executionMetrics() never returns null.
        this.execMetrics = execMetrics != null ? execMetrics : new GridMongoExecutionMetricsAdapter();
    }

    /** {@inheritDoc} */
    @Override public String name() {
        return name;
    }

    /** {@inheritDoc} */
    @Override public int documents() {
        return docs;
    }

    /** {@inheritDoc} */
    @Override public int indexes() {
        return idxs;
    }

    /** {@inheritDoc} */
    @Override public GridMongoExecutionMetrics executionMetrics() {
        return execMetrics;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoCollectionMetricsAdapter.class, this);
    }
}
