/*
 * Sorts documents and keeps only the first limit of them in the inherited sort order. When the
 * input is already sorted, it delegates to a skip-limit aggregate with skip 0. Otherwise it may
 * first take permits from a semaphore held by the context. It then feeds every document into a
 * bounded min-max queue ordered by the inherited comparator and drains the queue into an array
 * cursor. Permits and the input cursor are released in a finally block, and writeTo appends the
 * limit after the parent's sort order.
 */
package org.renvano.grid.kernal.processors.mongo.aggregates;

import com.google.common.collect.MinMaxPriorityQueue;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.renvano.grid.GridException;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoSortOrder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionException;
import org.renvano.grid.typedef.internal.S;

/**
 * Top N sort aggregate.
 */
public class GridMongoTopNSortAggregate extends GridMongoSortAggregate {
    /** Required number of documents. */
    private int limit;

    /**
     * Constructor.
     * @param sort Sort order.
     * @param limit Required number of documents.
     */
    public GridMongoTopNSortAggregate(GridMongoSortOrder sort, int limit) {
        super(AGG_TOP_N_SORT, sort);

        assert limit > 0;

        this.limit = limit;
    }

    /**
     * @return Limit.
     */
    public int limit() {
        return limit;
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(GridMongoExecutionContext ctx,
        GridMongoCursor<GridMongoDocument> cursor) throws GridException {
        if (inputSorted())
            return new GridMongoSkipLimitAggregate(0, limit).apply(ctx, cursor);

        Semaphore sem = ctx.mongoContext().sort();

        int permits = 0;

        if (sem != null) {
            long timeout = ctx.mongoContext().config().getSortPermitsTimeout();

            // Permits scale with the number of kept keys, for example 2 sort fields with a limit
            // of 100 need 200 permits.
            permits = sortOrder().fieldsNumber() * limit;

            try {
                // The cursor is closed here because the later finally block is not reached on this
                // path.
                if (!sem.tryAcquire(permits, timeout, TimeUnit.MILLISECONDS)) {
                    cursor.close();

                    throw new GridMongoExecutionException("Failed to acquire resources for top-N sort with limit: " +
                        limit);
                }
            }
            catch (InterruptedException e) {
                cursor.close();

                // Restores the interrupt flag that was cleared when InterruptedException was
                // thrown.
                Thread.currentThread().interrupt();

                throw new GridInterruptedException(e);
            }
        }

        try {
            // Once the queue holds limit keys, each further add evicts the greatest key under
            // comp, so the queue keeps the first limit documents in sort order.
            MinMaxPriorityQueue<CompositeSortKey> q = MinMaxPriorityQueue.orderedBy(comp).maximumSize(limit).
                create();

            GridMongoDocument doc;

            while ((doc = cursor.next()) != null)
                q.add(new CompositeSortKey(doc, ctx));

            // The size can be smaller than limit when the input holds fewer documents.
            GridMongoDocument[] res = new GridMongoDocument[q.size()];

            // poll removes the least key each time, so the array fills in sort order.
            for (int i = 0; i < res.length; i++)
                res[i] = q.poll().document();

            return GridMongoCursor.fromArray(res, res.length);
        }
        finally {
            // The permits count stays 0 when there is no semaphore, and the cursor is closed even
            // if next() throws.
            if (sem != null)
                sem.release(permits);

            cursor.close();
        }
    }

    /** {@inheritDoc} */
    @Override public void writeTo(ObjectOutput out) throws IOException {
        super.writeTo(out);

        out.writeInt(limit);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoTopNSortAggregate.class, this);
    }
}
