/*
 * Builds documents in which each field name is replaced by a two-byte index from a names index,
 * reusing the byte-array builder for everything else.
 */
package org.renvano.grid.kernal.processors.mongo.compress;

import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteArrayDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentWriter;

public class GridMongoCompressedDocumentBuilder extends GridMongoByteArrayDocumentBuilder {
    private final GridMongoCompressedNamesIndex namesIdx;

    /**
     * @param docSize Document size.
     */
    public GridMongoCompressedDocumentBuilder(int docSize, GridMongoCompressedNamesIndex namesIdx) {
        super(docSize);

        this.namesIdx = namesIdx;
    }

    /** {@inheritDoc} */
    @Override protected void writeFieldName(GridMongoDocumentWriter wr, GridMongoByteBuffer fieldName) {
        // fieldNameIndex registers any name it has not seen, so building a document can grow the
        // names index.
        wr.writeShort(namesIdx.fieldNameIndex(fieldName));
    }
}
