/*
 * Wraps a document cursor so that only the first limit calls to next are passed to it, and every
 * later call returns null. The limit is serialized after the superclass data, and closing the
 * wrapper closes the source cursor.
 */
package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.io.IOException;
import java.io.ObjectOutput;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.jetbrains.annotations.Nullable;

public class GridMongoLimitAggregate extends GridMongoAggregate {
    private final int limit;

    /**
     * @param limit Limit.
     */
    public GridMongoLimitAggregate(int limit) {
        super((byte) 3);

        this.limit = limit;
    }

    /** {@inheritDoc} */
    @Override public void writeTo(ObjectOutput out) throws IOException {
        super.writeTo(out);

        out.writeInt(limit);
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(
        final GridMongoExecutionContext ctx,
        final GridMongoCursor<GridMongoDocument> cursor
    ) {
        return new GridMongoCursor<GridMongoDocument>() {
            private int cnt;

            @Nullable @Override public GridMongoDocument next() throws GridException {
                // cnt counts every call, including those past the limit. With limit 2, calls one
                // and two forward to the source and call three returns null without reading from
                // it. A limit of zero or less returns null on the first call.
                if (++cnt > limit)
                    return null;

                return cursor.next();
            }

            @Override public void close() {
                cursor.close();
            }
        };
    }

    /** {@inheritDoc} */
    @Override public boolean createsCompressedDocuments() {
        return false;
    }
}
