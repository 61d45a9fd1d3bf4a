/*
 * Collects the distinct values of one field path. The remote stage walks each document for values
 * at fieldName and puts them into a TreeMap keyed by a copied value adapter, so equal values
 * collapse into one entry and the map keeps them in key order. The shared reducer does the same
 * over the elements of each remote reply's 'values' array. Both then call reply, which sizes and
 * builds one uncompressed document holding the values as an array, followed by an 'ok' field set
 * to one. writeTo sends the type byte and then the field name, the order in which readFrom reads
 * them.
 */
package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Map;
import java.util.TreeMap;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.typedef.C1;

/**
 * Distinct values.
 */
public class GridMongoDistinctAggregate extends GridMongoAggregate {
    /** Values field name. */
    private static final GridMongoByteBuffer VALUES = GridMongoUtil.bytes("values");

    /** OK field name. */
    private static final GridMongoByteBuffer OK = GridMongoUtil.bytes("ok");

    /** Distinct command reducer. */
    private static final GridMongoAggregate REDUCER = new GridMongoAggregate(AGG_DISTINCT_REDUCER) {
        @Override public GridMongoCursor<GridMongoDocument> apply(GridMongoExecutionContext ctx,
            GridMongoCursor<GridMongoDocument> cursor) throws GridException {
            // Keyed by value, so duplicates from different nodes merge. For equal keys, the later
            // raw bytes replace the earlier ones.
            Map<GridMongoValueAdapter, GridMongoByteBuffer> uniqueVals = new TreeMap<>();

            try {
                GridMongoDocument doc;

                while ((doc = cursor.next()) != null) {
                    GridMongoDocumentScanner sc = ctx.scanner(doc.bytes());

                    if (!sc.next())
                        throw new GridMongoException("Empty doc reply.");

                    if (!sc.fieldNameEquals(VALUES))
                        throw new GridMongoException("Expected 'values' field.");

                    // Type 4 is array.
                    if (sc.type() != GridMongoValue.TYPE_ARRAY)
                        throw new GridMongoException("Expected array.");

                    // Moves into the array so that next() walks its elements instead of the outer
                    // reply fields.
                    sc.down();

                    // Each element is copied into an adapter used for comparison, while its raw
                    // bytes are kept to be written into the merged reply.
                    while (sc.next())
                        uniqueVals.put(GridMongoValueAdapter.copyValue(ctx, sc), sc.valueRawBytes());
                }
            }
            finally {
                cursor.close();
            }

            return reply(ctx, uniqueVals);
        }

        /** {@inheritDoc} */
        @Override public boolean createsCompressedDocuments() {
            return false;
        }
    };

    /** Field Name. */
    private final GridMongoByteBuffer fieldName;

    /**
     * Constructor.
     *
     * @param fieldName Field name.
     */
    public GridMongoDistinctAggregate(GridMongoByteBuffer fieldName) {
        super(AGG_DISTINCT);

        this.fieldName = fieldName;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate remote() {
        return this;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate local() {
        return REDUCER;
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(final GridMongoExecutionContext ctx, GridMongoCursor<GridMongoDocument> cursor)
        throws GridException {
        final Map<GridMongoValueAdapter, GridMongoByteBuffer> uniqueVals = new TreeMap<>();

        // Callback run for each value found. It closes over the map, so findValues adds values
        // straight into it.
        final C1<GridMongoDocumentScanner, Void> c = new C1<GridMongoDocumentScanner, Void>() {
            @Override public Void apply(GridMongoDocumentScanner sc) {
                uniqueVals.put(GridMongoValueAdapter.copyValue(ctx, sc), sc.valueRawBytes());

                return null;
            }
        };

        try {
            // An empty field name finds nothing: no documents are read and the reply carries an
            // empty array, but the cursor is still closed.
            if (fieldName.size() > 0) {
                GridMongoDocument doc;

                while ((doc = cursor.next()) != null)
                    GridMongoUtil.findValues(c, ctx.scanner(doc.bytes()), fieldName, false, 0);
            }
        }
        finally {
            cursor.close();
        }

        return reply(ctx, uniqueVals);
    }

    /**
     * Builds distinct reply document.
     *
     * @param ctx Execution context.
     * @param uniqueVals Unique values.
     * @return Cursor with single reply document.
     */
    private static GridMongoCursor<GridMongoDocument> reply(GridMongoExecutionContext ctx,
        Map<GridMongoValueAdapter, GridMongoByteBuffer> uniqueVals) {
        GridMongoDocumentMetadata resMeta = GridMongoUtil.UNCOMPRESSED_META;

        // 5 bytes cover the array's length prefix and terminator. With no values, the array stays
        // at this size.
        int valuesSize = 5;

        if (!uniqueVals.isEmpty()) {
            // Adds one type byte per element plus the sizes of the element index names. Example:
            // three values of 4, 8 and 12 bytes give 5 + 3 + sizeOfIndexesUpTo(2) + 24.
            valuesSize += uniqueVals.size() + resMeta.sizeOfIndexesUpTo(uniqueVals.size() - 1);

            if (ctx.compressionEnabled()) {
                for (Map.Entry<GridMongoValueAdapter, GridMongoByteBuffer> e : uniqueVals.entrySet()) {
                    byte type = e.getKey().type();

                    GridMongoByteBuffer val = e.getValue();

                    // Embedded documents (3) and arrays (4) must be uncompressed.
                    if (type == GridMongoValue.TYPE_DOCUMENT || type == GridMongoValue.TYPE_ARRAY) {
                        // The uncompressed bytes are put back into the map entry, so the write
                        // loop below emits the same bytes that were counted here.
                        val = ctx.uncompress(e.getValue());

                        e.setValue(val);
                    }

                    valuesSize += val.size();
                }
            }
            else {
                // Without compression, every value is counted as stored.
                for (GridMongoByteBuffer val : uniqueVals.values())
                    valuesSize += val.size();
            }
        }

        // Header, array field, 'ok' field with 8-byte double value and terminator.
        int resSize = 5 + resMeta.fieldNameSize(VALUES) + valuesSize
            + 1 + resMeta.fieldNameSize(OK) + 8
            + 1;

        GridMongoDocumentBuilder builder = resMeta.builder(resSize);

        builder.startRootDocument(resSize);
        builder.startDocument(GridMongoValue.TYPE_ARRAY, VALUES, valuesSize);

        int cntr = 0;

        // Indexes are numbered in map iteration order, so the array lists the values in the
        // TreeMap's key order.
        for (Map.Entry<GridMongoValueAdapter, GridMongoByteBuffer> entry : uniqueVals.entrySet())
            builder.writeField(GridMongoUtil.arrayIndexBytes(cntr++), entry.getKey().type(), entry.getValue());

        builder.endDocument();
        builder.writeField(OK, GridMongoUtil.ONE_DOUBLE);
        builder.endDocument();

        GridMongoDocument res = new GridMongoDocumentAdapter(builder.document());

        // Records on the context the metadata the reply was built with.
        ctx.documentMetadata(resMeta);

        return GridMongoCursor.fromDocument(res);
    }

    /** {@inheritDoc} */
    @Override public void writeTo(ObjectOutput out) throws IOException {
        // The type byte goes first because GridMongoAggregate.readFrom dispatches on it before it
        // reads the field name.
        super.writeTo(out);

        fieldName.writeTo(out);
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
