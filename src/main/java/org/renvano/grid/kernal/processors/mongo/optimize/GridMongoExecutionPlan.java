/*
 * Base for query plans that turn an execution context into a cursor of collection entries, or
 * null. Subclasses supply execute and explain and build their cursor from the two static helpers.
 * The first helper wraps a source cursor so that entries failing the key predicate, or an optional
 * document filter, are skipped. The second helper passes the wrapped cursor through an optional
 * aggregate. Subclasses call them in that order: predicate and filter first, then aggregate.
 */
package org.renvano.grid.kernal.processors.mongo.optimize;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoCollectionEntry;
import org.renvano.grid.typedef.P1;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for various execution plans.
 */
public abstract class GridMongoExecutionPlan {
    /** Predicate. */
    protected final P1<GridMongoCacheKey> p;

    /** Aggregate. */
    protected final GridMongoAggregate aggr;

    /**
     * @param p Predicate.
     * @param aggr Aggregate.
     */
    protected GridMongoExecutionPlan(P1<GridMongoCacheKey> p, @Nullable GridMongoAggregate aggr) {
        // The predicate is applied to every entry's key during iteration, so it must be set. The
        // aggregate may be null, and applyAggregate then returns the cursor unchanged.
        this.p = p;
        this.aggr = aggr;
    }

    /** Execute plan. */
    @Nullable public abstract GridMongoCursor<GridMongoCollectionEntry> execute(GridMongoExecutionContext ctx) throws GridException;

    /** Execution plan details. */
    public abstract GridMongoDocument explain();

    /**
     * Apply predicate and filter.
     *
     * @param ctx Context.
     * @param cursor Cursor.
     * @param p Predicate.
     * @param fltr Filter.
     * @return Cursor.
     */
    @SuppressWarnings("unchecked")
    protected static GridMongoCursor applyPredicateAndFilter(
        final GridMongoExecutionContext ctx,
        final GridMongoCursor<GridMongoCollectionEntry> cursor,
        final P1<GridMongoCacheKey> p,
        final @Nullable GridMongoFilter fltr) {
        // Two separate wrappers let the null check on the filter run once per cursor rather than
        // once per entry.
        if (fltr == null) {
            return new GridMongoCursor() {
                @Override
                @Nullable
                public GridMongoDocument next() throws GridException {
                    GridMongoCollectionEntry doc;

                    // A single next call may read many source entries. It stops at the first entry
                    // that passes, or at null, which ends the cursor. For example, if the source
                    // yields A (key rejected) and then B (accepted), next returns B after two
                    // reads.
                    do {
                        doc = cursor.next();
                    }
                    while (doc != null && !p.apply(doc.key()));

                    return doc;
                }

                @Override
                public void close() {
                    // Closing the wrapper closes the underlying cursor as well.
                    cursor.close();
                }
            };
        }
        else {
            return new GridMongoCursor() {
                @Override
                @Nullable
                public GridMongoDocument next() throws GridException {
                    GridMongoCollectionEntry doc;

                    do {
                        doc = cursor.next();
                    }
                    // Short-circuit order matters here. The cheap key predicate runs first, and
                    // the filter scans the document bytes only for entries whose key passed.
                    while (doc != null && (!p.apply(doc.key()) ||
                        !fltr.apply(ctx, ctx.scanner(doc.bytes()), false)));

                    return doc;
                }

                @Override
                public void close() {
                    cursor.close();
                }
            };
        }
    }

    /**
     * Apply aggregate.
     *
     * @param ctx Context.
     * @param cursor Cursor.
     * @param aggr Aggregate.
     * @return Cursor.
     * @throws GridException If failed.
     */
    @SuppressWarnings("unchecked")
    protected static GridMongoCursor applyAggregate(GridMongoExecutionContext ctx,
        GridMongoCursor cursor,
        @Nullable GridMongoAggregate aggr)
        throws GridException {
        // For an aggregate that creates compressed documents, the context's document metadata is
        // switched to its aggregation metadata before the aggregate is applied.
        if (aggr != null) {
            if (aggr.createsCompressedDocuments())
                ctx.documentMetadata(ctx.aggregationMetadata());

            cursor = aggr.apply(ctx, cursor);
        }

        return cursor;
    }
}
