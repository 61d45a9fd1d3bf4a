/*
 * Counts documents in two steps. The remote stage counts the documents in its input cursor, and a
 * shared local reducer sums the 'n' values from those per-node replies. Both paths drain and close
 * their cursor, then build the same reply through fromCount: one uncompressed document with an 'n'
 * field that carries the count and an 'ok' field set to one. The base class readFrom maps the
 * count type code to a new instance and the reducer type code to the reducer singleton.
 */
package org.renvano.grid.kernal.processors.mongo.aggregates;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValue;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;

/**
 * Count.
 */
public class GridMongoCountAggregate extends GridMongoAggregate {
    /** N. */
    private static final GridMongoByteBuffer N = GridMongoUtil.bytes("n");

    /** Reducer. */
    private static final GridMongoAggregate REDUCER = new GridMongoAggregate(AGG_COUNT_REDUCER) {
        @Override public GridMongoCursor<GridMongoDocument> apply(GridMongoExecutionContext ctx, GridMongoCursor<GridMongoDocument> cursor)
            throws GridException {
            long cntr = 0;

            try {
                GridMongoDocument doc;

                while ((doc = cursor.next()) != null) {
                    GridMongoDocumentScanner sc = new GridMongoDocumentScanner(doc);

                    // Each reply must have 'n' as its first field. A reply with no fields, or with
                    // another first field, fails the whole reduce.
                    if (!sc.next())
                        throw new GridMongoException("Empty doc reply.");

                    if (!sc.fieldNameEquals(N))
                        throw new GridMongoException("Expected 'n' field: " + doc);

                    // Example: replies with n = 2, 5 and 0 sum to 7. The running total is a long,
                    // so many partial counts add up without int overflow.
                    cntr += GridMongoUtil.numberValueAsLong(sc);
                }
            }
            finally {
                cursor.close();
            }

            return fromCount(ctx, cntr);
        }

        /** {@inheritDoc} */
        @Override public boolean createsCompressedDocuments() {
            return false;
        }
    };

    /**
     * Constructor.
     */
    public GridMongoCountAggregate() {
        super(AGG_COUNT);
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate remote() {
        // The whole count stage runs remotely, and local() supplies the reducer that merges the
        // remote replies.
        return this;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate local() {
        return REDUCER;
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(GridMongoExecutionContext ctx, GridMongoCursor<GridMongoDocument> cursor)
        throws GridException {
        long cntr = 0;

        try {
            // Only counts documents; their contents are never read.
            while(cursor.next() != null)
                cntr++;
        }
        finally {
            cursor.close();
        }

        return fromCount(ctx, cntr);
    }

    /**
     * Builds count reply document.
     *
     * @param ctx Execution context.
     * @param cntr Count.
     * @return Cursor with single reply document.
     */
    private static GridMongoCursor fromCount(GridMongoExecutionContext ctx, long cntr) {
        // Switches the context to uncompressed metadata before the size and builder calls below,
        // which go through ctx.
        ctx.documentMetadata(GridMongoUtil.UNCOMPRESSED_META);

        // The raw value's own byte length is added to the size, so resSize follows whichever int
        // or long encoding longOrIntValue picks for the count.
        GridMongoRawValue cntrVal = GridMongoUtil.longOrIntValue(cntr).raw();

        // Header, 'n' field, 'ok' field with 8-byte double value and terminator.
        int resSize = 5 + ctx.fieldNameSize(N) + cntrVal.valueRawBytes().size()
            + 1
            + ctx.fieldNameSize(GridMongoUtil.OK) + 8
            + 1;

        GridMongoDocumentBuilder builder = ctx.builder(resSize);

        builder.startRootDocument(resSize);
        builder.writeField(N, cntrVal);
        builder.writeField(GridMongoUtil.OK, GridMongoUtil.ONE_DOUBLE);
        builder.endDocument();

        GridMongoDocument res = new GridMongoDocumentAdapter(builder.document());

        return GridMongoCursor.fromDocument(res);
    }

    /**
     * Local reducer.
     *
     * @return Local reducer.
     */
    public static GridMongoAggregate localReducer() {
        return REDUCER;
    }

    /** {@inheritDoc} */
    @Override public boolean createsCompressedDocuments() {
        return false;
    }
}
