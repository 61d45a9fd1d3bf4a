/*
 * Filters documents lazily, with no local reduce stage. The remote stage wraps the input cursor,
 * and each call to next() skips ahead until a document passes the filter or the input ends.
 * Closing the wrapper closes the input. writeTo sends the type byte followed by the filter, and
 * readFrom reads them back in that order.
 */
package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.io.IOException;
import java.io.ObjectOutput;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.jetbrains.annotations.Nullable;

/**
 * Elem match.
 */
public class GridMongoElemMatchAggregate extends GridMongoAggregate {
    /** Filter. */
    private final GridMongoFilter fltr;

    /**
     * Constructor.
     *
     * @param fltr Filter.
     */
    public GridMongoElemMatchAggregate(GridMongoFilter fltr) {
        super(AGG_ELEM_MATCH);

        this.fltr = fltr;
    }

    /**
     * @return Filter.
     */
    public GridMongoFilter filter() {
        return fltr;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate remote() {
        return this;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate local() {
        // Null means there is no local reduce stage for this aggregate.
        return null;
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(final GridMongoExecutionContext ctx,
        final GridMongoCursor<GridMongoDocument> cursor) {
        return new GridMongoCursor<GridMongoDocument>() {
            @Nullable @Override public GridMongoDocument next() throws GridException {
                GridMongoDocument doc;

                // Keeps reading until a document matches. Once the input is exhausted it returns
                // null, which also ends this cursor.
                do {
                    doc = cursor.next();
                }
                while(doc != null && !fltr.apply(ctx, ctx.scanner(doc.bytes()), false));

                return doc;
            }

            @Override public void close() {
                // The wrapper owns no resources of its own; closing it just closes the wrapped
                // input.
                cursor.close();
            }
        };
    }

    /** {@inheritDoc} */
    @Override public boolean createsCompressedDocuments() {
        return false;
    }

    /** {@inheritDoc} */
    @Override public void writeTo(ObjectOutput out) throws IOException {
        super.writeTo(out);

        fltr.writeTo(out);
    }
}
