/*
 * Wraps a document cursor so the first skip documents are read and discarded before any document
 * is returned. The skip count is serialized after the superclass data, and closing the wrapper
 * closes the source cursor.
 */
package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.io.IOException;
import java.io.ObjectOutput;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.jetbrains.annotations.Nullable;

public class GridMongoSkipAggregate extends GridMongoAggregate {
    private final int skip;

    /**
     * @param skip Skip.
     */
    public GridMongoSkipAggregate(int skip) {
        super((byte) 2);

        this.skip = skip;
    }

    /** {@inheritDoc} */
    @Override public void writeTo(ObjectOutput out) throws IOException {
        super.writeTo(out);

        out.writeInt(skip);
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(
        final GridMongoExecutionContext ctx,
        final GridMongoCursor<GridMongoDocument> cursor
    ) {
        return new GridMongoCursor<GridMongoDocument>() {
            private int cnt;

            // The discard loop only does work on the first call. With skip 2, cnt goes from 0 to 1
            // to 2 while two documents are dropped, the failing check raises it to 3, and the
            // third document is returned. Later calls find cnt above skip and read straight from
            // the source.
            @Nullable @Override public GridMongoDocument next() throws GridException {
                // Drop the first documents before returning anything.
                while (cnt++ < skip)
                    cursor.next();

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
