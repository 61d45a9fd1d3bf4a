package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.ArrayList;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;

/**
 * Mongo skip + limit aggregate.
 */
public class GridMongoSkipLimitAggregate extends GridMongoAggregate {
    /** Maximum initial capacity of the result list. */
    private static final int PREALLOCATE_TRESHOLD = 1000;

    /** Limit value meaning no limit. */
    public static final int NO_LIMIT = Integer.MAX_VALUE;

    /** Number of documents to skip. */
    private final int skip;

    /** Maximum number of documents. */
    private final int limit;

    /** Cached remote aggregate. */
    private GridMongoSkipLimitAggregate rmt;

    /**
     * Constructor.
     * @param skip Number of documents to skip.
     * @param limit Maximum number of documents.
     */
    public GridMongoSkipLimitAggregate(int skip, int limit) {
        super(AGG_SKIP_LIMIT);

        this.skip = skip;
        this.limit = limit;
    }

    /**
     * @return Number of items to skip.
     */
    public int skip(){ return skip;}

    /**
     * @return Max number of items.
     */
    public int limit() { return limit;}

    /** {@inheritDoc} */
    @Override public GridMongoAggregate remote() {
        // A remote side cannot apply the skip for the whole result, so it returns the first skip +
        // limit documents and the local step applies the real skip. For example, skip 10 and limit
        // 5 give a remote limit of 15. With skip 0 the remote step is this aggregate. With no
        // limit, remote() returns null.
        if (rmt == null && limit != NO_LIMIT)
            rmt = skip == 0 ? this : new GridMongoSkipLimitAggregate(0, skip + limit);

        return rmt;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate local() {
        return this;
    }

    /** {@inheritDoc} */
    @Override public void writeTo(ObjectOutput out) throws IOException {
        super.writeTo(out);

        out.writeInt(skip);
        out.writeInt(limit);
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(GridMongoExecutionContext ctx,
        GridMongoCursor<GridMongoDocument> cr) throws GridException {
        // The input is closed on every exit except the unlimited case. There the input cursor
        // itself is returned and the caller then owns it.
        boolean close = true;

        try {
            int skip0 = skip;

            // If the input runs out while skipping, the result is empty.
            while (skip0-- > 0) {
                if (cr.next() == null)
                    return GridMongoCursor.empty();
            }

            if (limit == NO_LIMIT) {
                close = false;

                return cr;
            }

            // A single document needs no list.
            if (limit == 1)
                return GridMongoCursor.fromDocument(cr.next());

            // Preallocation is capped so a huge limit does not allocate a huge array. For example,
            // limit 50 gives capacity 50, and limit 1000000 gives capacity 1000.
            ArrayList<GridMongoDocument> res = new ArrayList<>(limit < PREALLOCATE_TRESHOLD ?
                limit : PREALLOCATE_TRESHOLD);

            int i = 0;

            GridMongoDocument doc;

            // The counter is checked before next(), so no document is pulled beyond the limit.
            while (i++ < limit && (doc = cr.next()) != null)
                res.add(doc);

            return GridMongoCursor.fromCollection(res);
        }
        finally {
            if (close)
                cr.close();
        }
    }

    /** {@inheritDoc} */
    @Override public boolean createsCompressedDocuments() {
        // Documents pass through unchanged.
        return false;
    }
}
