/*
 * A plan driven by an index filter. The filter names the index whose snapshot is read, narrows
 * that snapshot through snapshot.apply, and supplies a rewritten filter for the remaining
 * per-document check. explain is delegated to it. Plans are ordered purely by comparing their
 * filters.
 */
package org.renvano.grid.kernal.processors.mongo.optimize;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSortAware;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoCollectionEntry;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexData;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexFilter;
import org.renvano.grid.typedef.P1;
import org.jetbrains.annotations.Nullable;

/**
 * Indexed search execution plan.
 */
public class GridMongoIndexExecutionPlan extends GridMongoExecutionPlan
    implements Comparable<GridMongoIndexExecutionPlan> {
    /** Index filter. */
    private final GridMongoIndexFilter fltr;

    /** Sort aware. */
    private final GridMongoSortAware sortAware;

    /**
     * @param p Predicate.
     * @param fltr Index filter.
     * @param aggr Aggregate.
     * @param sortAware Sort aware.
     */
    public GridMongoIndexExecutionPlan(
        P1<GridMongoCacheKey> p,
        GridMongoIndexFilter fltr,
        @Nullable GridMongoAggregate aggr,
        @Nullable GridMongoSortAware sortAware) {
        super(p, aggr);

        // execute, explain and compareTo all dereference the filter, so it is required here.
        // sortAware may be null.
        assert fltr != null;

        this.fltr = fltr;
        this.sortAware = sortAware;
    }

    /** {@inheritDoc} */
    @Nullable @Override public GridMongoCursor<GridMongoCollectionEntry> execute(GridMongoExecutionContext ctx) throws GridException {
        // When the filter's index has no snapshot, the plan returns null and no sort flag is set.
        GridMongoIndexData snapshot = fltr.index().snapshot();

        if (snapshot == null)
            return null;

        // When the filter reports sorted output and a sort-aware component exists, it is told its
        // input is sorted. This happens before the cursor is built and aggregated.
        if (sortAware != null && fltr.sort())
            sortAware.inputSorted(true);

        GridMongoCursor cursor = snapshot.apply(fltr);

        // A null rewritten filter makes the wrapper check only the key predicate.
        return applyAggregate(ctx, applyPredicateAndFilter(ctx, cursor, p, fltr.rewriteFilter()), aggr);
    }

    /** {@inheritDoc} */
    @Override public GridMongoDocument explain() {
        return fltr.explain();
    }

    /** {@inheritDoc} */
    @Override public int compareTo(GridMongoIndexExecutionPlan o) {
        // The ordering ignores the predicate, aggregate and sort-aware parts, so two plans with
        // equal filters compare as 0.
        return fltr.compareTo(o.fltr);
    }

    /**
     * @return Filter.
     */
    public GridMongoIndexFilter filter() {
        return fltr;
    }
}
