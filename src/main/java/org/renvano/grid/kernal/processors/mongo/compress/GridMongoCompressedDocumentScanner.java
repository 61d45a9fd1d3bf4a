/*
 * Reads documents whose field names are stored as two-byte indices into a names index, and
 * presents them through the ordinary scanner interface. The decoded name of the field under the
 * cursor is cached in currFieldName. Each cursor move through next or position clears that cache,
 * so the next name call decodes the new field.
 */
package org.renvano.grid.kernal.processors.mongo.compress;

import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;

public class GridMongoCompressedDocumentScanner extends GridMongoDocumentScanner {
    private final GridMongoCompressedNamesIndex namesIdx;

    private GridMongoByteBuffer currFieldName;

    /**
     * @param bytes Document bytes.
     */
    public GridMongoCompressedDocumentScanner(GridMongoByteBuffer bytes, GridMongoCompressedNamesIndex namesIdx) {
        super(bytes);

        this.namesIdx = namesIdx;
    }

    /**
     * @param bytes Document bytes.
     */
    public GridMongoCompressedDocumentScanner(byte[] bytes, GridMongoCompressedNamesIndex namesIdx) {
        this(GridMongoByteBuffer.wrap(bytes), namesIdx);
    }

    /**
     * @param doc Document.
     */
    public GridMongoCompressedDocumentScanner(GridMongoDocument doc, GridMongoCompressedNamesIndex namesIdx) {
        this(doc.bytes(), namesIdx);
    }

    /** {@inheritDoc} */
    @Override public int fieldNameEnd() {
        // After the type byte at pos comes a fixed two-byte name index, so the name ends at a
        // fixed offset rather than at a zero terminator.
        return pos + 2;
    }

    /** {@inheritDoc} */
    @Override public String fieldName() {
        assert !docBegin;

        return GridMongoUtil.string(currentFieldName().toArray());
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer fieldNameBytes() {
        assert !docBegin;

        return currentFieldName();
    }

    /** {@inheritDoc} */
    @Override public boolean fieldNameEquals(GridMongoByteBuffer name) {
        assert !docBegin;

        return currentFieldName().equals(name);
    }

    /** {@inheritDoc} */
    @Override public boolean isFieldName$() {
        assert !docBegin;

        // The first byte of the decoded name is tested, so a name such as $set counts as an
        // operator field.
        return currentFieldName().get(0) == '$';
    }

    /** {@inheritDoc} */
    @Override public boolean next() {
        boolean next = super.next();

        // The cache is cleared only when the cursor actually moved to another field.
        if (next)
            currFieldName = null;

        return next;
    }

    /** {@inheritDoc} */
    @Override public void position(int pos, boolean docBegin) {
        super.position(pos, docBegin);

        this.currFieldName = null;
    }

    /** {@inheritDoc} */
    @Override public GridMongoDocumentScanner valueScanner() {
        assert !docBegin;
        // Embedded document or array.
        assert bytes.get(pos) == TYPE_DOCUMENT ||
            bytes.get(pos) == TYPE_ARRAY;

        // The nested scanner shares the same names index, so embedded documents and arrays decode
        // the same indices.
        return new GridMongoCompressedDocumentScanner(valueBytes(), namesIdx);
    }

    /**
     * @return Current field name.
     */
    private GridMongoByteBuffer currentFieldName() {
        assert !docBegin;

        if (currFieldName == null)
            currFieldName = namesIdx.fieldName(bytes.getShort(pos + 1));

        return currFieldName;
    }
}
