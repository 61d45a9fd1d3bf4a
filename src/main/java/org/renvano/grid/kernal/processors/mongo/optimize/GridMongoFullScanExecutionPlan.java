/*
 * A plan that reads one index's current snapshot without any index filter. It then narrows the
 * entries by key predicate and an optional document filter, and finally applies an optional
 * aggregate. explain always returns one shared constant document, whatever the index or filter.
 */
package org.renvano.grid.kernal.processors.mongo.optimize;

import org.bson.BasicBSONObject;
import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoCollectionEntry;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndex;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexData;
import org.renvano.grid.typedef.P1;
import org.jetbrains.annotations.Nullable;

/**
 * Full scan execution plan.
 */
public class GridMongoFullScanExecutionPlan extends GridMongoExecutionPlan {
    /** Explain statement. */
    public static final GridMongoDocument FULL_SCAN_EXPLAN =
        new GridMongoDocumentAdapter(GridMongoUtil.encodeObject(new BasicBSONObject("cursor", "Basic cursor")));

    /** Index. */
    private final GridMongoIndex idx;

    /** Filter. */
    protected GridMongoFilter fltr;

    /**
     * @param idx Index.
     * @param p Predicate.
     * @param fltr Filter.
     * @param aggr Aggregate.
     */
    public GridMongoFullScanExecutionPlan(GridMongoIndex idx, P1<GridMongoCacheKey> p,
        @Nullable GridMongoFilter fltr, @Nullable GridMongoAggregate aggr) {
        super(p, aggr);

        this.idx = idx;
        this.fltr = fltr;
    }

    /** {@inheritDoc} */
    @Nullable @Override public GridMongoCursor<GridMongoCollectionEntry> execute(GridMongoExecutionContext ctx) throws GridException {
        // The snapshot is fetched once per execute call. When none is available, the plan returns
        // null instead of an empty cursor, so callers must handle null.
        GridMongoIndexData snapshot = idx.snapshot();

        if (snapshot == null)
            return null;

        // Passing null means no index filter narrows the scan. All selection is left to the
        // predicate and the filter.
        GridMongoCursor cursor = snapshot.apply(null);

        // The predicate and filter wrapper is built first and then handed to the aggregate. The
        // aggregate therefore only sees entries that passed both checks.
        return applyAggregate(ctx, applyPredicateAndFilter(ctx, cursor, p, fltr), aggr);
    }

    /** {@inheritDoc} */
    @Override public GridMongoDocument explain() {
        // The same static instance is returned on every call.
        return FULL_SCAN_EXPLAN;
    }
}
