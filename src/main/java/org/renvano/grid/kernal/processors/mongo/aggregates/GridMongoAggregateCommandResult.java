/*
 * Drains an input cursor and wraps every document into one reply document that holds them as the
 * elements of a 'result' array, followed by an 'ok' field set to one. Each input is uncompressed
 * through the execution context, and its size is added to the array size. The total reply size is
 * computed before building, because the builder is created with it and the root length is written
 * from it. The built document is returned as a single-document cursor, and the context's metadata
 * is set to the uncompressed metadata the reply was built with.
 */
package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.util.ArrayList;
import java.util.Collection;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;

/**
 * Command wrapper for aggregates.
 */
public class GridMongoAggregateCommandResult extends GridMongoAggregate {
    /** Result field name. */
    private static final GridMongoByteBuffer RESULT = GridMongoUtil.bytes("result");

    /**
     * Constructor.
     */
    public GridMongoAggregateCommandResult() {
        super(AGG_CMD_RESULT);
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(GridMongoExecutionContext ctx, GridMongoCursor<GridMongoDocument> cursor)
        throws GridException {
        GridMongoDocumentMetadata resMeta = GridMongoUtil.UNCOMPRESSED_META;

        int arrSize = 5;
        Collection<GridMongoByteBuffer> vals = new ArrayList<>();

        try {
            GridMongoDocument doc;

            while((doc = cursor.next()) != null) {
                // Inputs may arrive compressed, but the reply is built with uncompressed metadata,
                // so each element is stored uncompressed.
                GridMongoByteBuffer val = ctx.uncompress(doc.bytes());

                vals.add(val);

                arrSize += val.size();
            }
        }
        finally {
            // Closed in finally so the source is released even if reading or uncompressing throws.
            cursor.close();
        }

        // Adds one type byte per element plus the sizes of the element index names. Example: two
        // documents of 10 and 20 bytes give 5 + 30 + sizeOfIndexesUpTo(1) + 2.
        arrSize += resMeta.sizeOfIndexesUpTo(vals.size() - 1) + vals.size();

        // Header, array field, 'ok' field with 8-byte double value and terminator.
        int resSize = 5 + resMeta.fieldNameSize(RESULT) + arrSize
            + 1 + resMeta.fieldNameSize(GridMongoUtil.OK)
            + 8
            + 1;

        // The same size sets the builder's capacity and is written as the root length, so every
        // field written below must already be counted in resSize.
        GridMongoDocumentBuilder builder = resMeta.builder(resSize);

        builder.startRootDocument(resSize);
        // Type 4 is array.
        builder.startDocument(GridMongoValue.TYPE_ARRAY, RESULT, arrSize);

        int cntr = 0;

        // Type 3 is embedded document.
        for (GridMongoByteBuffer val : vals)
            builder.writeField(GridMongoUtil.arrayIndexBytes(cntr++), GridMongoValue.TYPE_DOCUMENT, val);

        builder.endDocument();
        builder.writeField(GridMongoUtil.OK, GridMongoUtil.ONE_DOUBLE);
        builder.endDocument();

        GridMongoDocument res = new GridMongoDocumentAdapter(builder.document());

        ctx.documentMetadata(resMeta);

        return GridMongoCursor.fromDocument(res);
    }

    /** {@inheritDoc} */
    @Override public boolean createsCompressedDocuments() {
        return false;
    }
}
