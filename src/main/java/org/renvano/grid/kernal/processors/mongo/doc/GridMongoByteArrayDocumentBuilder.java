/*
 * Builds a BSON-style document in a fixed-size byte array, passing every write to one
 * GridMongoByteArrayWriter that holds the cursor. Each field is written as a type byte, then the
 * field name with a zero terminator, then the value bytes. Nested documents and arrays start the
 * same way, optionally followed by a size int, and endDocument writes the closing zero byte. Sizes
 * that are not known up front can be patched later at a saved position through updateDocumentSize.
 * Patching offset 0 also cuts what document() returns down to that size.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

public class GridMongoByteArrayDocumentBuilder implements GridMongoDocumentBuilder {
    /** Writer. */
    private final GridMongoByteArrayWriter wr;

    /**
     * @param docSize Document size.
     */
    public GridMongoByteArrayDocumentBuilder(int docSize) {
        // The array is allocated once with docSize bytes and never grows, so docSize must cover
        // everything the caller will write.
        wr = new GridMongoByteArrayWriter(docSize);
    }

    /** {@inheritDoc} */
    @Override public void startRootDocument(int docSize) {
        wr.writeInt(docSize);
    }

    /** {@inheritDoc} */
    @Override public int position() {
        return wr.position();
    }

    /** {@inheritDoc} */
    @Override public void position(int pos) {
        wr.position(pos);
    }

    /** {@inheritDoc} */
    @Override public void startDocument(byte type, GridMongoByteBuffer fieldName, int docSize) {
        // Embedded document (3) or array (4).
        assert type == GridMongoValue.TYPE_DOCUMENT || type == GridMongoValue.TYPE_ARRAY;

        wr.writeByte(type);

        writeFieldName(wr, fieldName);

        wr.writeInt(docSize);
    }

    /** {@inheritDoc} */
    @Override public void startDocument(byte type, GridMongoByteBuffer fieldName) {
        // Embedded document (3) or array (4).
        assert type == GridMongoValue.TYPE_DOCUMENT || type == GridMongoValue.TYPE_ARRAY;

        wr.writeByte(type);

        writeFieldName(wr, fieldName);
    }

    /** {@inheritDoc} */
    @Override public void endDocument() {
        wr.writeByte((byte)0);
    }

    /** {@inheritDoc} */
    @Override public void updateDocumentSize(int pos, int size) {
        // Writes at the absolute pos without moving the cursor, so building carries on where it
        // was. Offset 0 holds the root size, so that value also becomes the length of document():
        // a 1024-byte array whose root size is patched to 57 yields a 57-byte view.
        wr.writeInt(pos, size);

        if (pos == 0)
            wr.limitDocumentSize(size);
    }

    /** {@inheritDoc} */
    @Override public void copy(GridMongoByteBuffer doc, int off, int len) {
        // Copies len bytes of doc, starting at off, verbatim at the cursor through a sub view. No
        // intermediate array is made for the wrapper types shown.
        wr.writeBytes(doc.sub(off, len));
    }

    /** {@inheritDoc} */
    @Override public void writeField(GridMongoByteBuffer fieldName, GridMongoRawValue val) {
        byte valType = val.type();

        wr.writeByte(valType);

        writeFieldName(wr, fieldName);

        wr.writeBytes(val.valueRawBytes());
    }

    /** {@inheritDoc} */
    @Override public void writeField(GridMongoByteBuffer fieldName, byte type, GridMongoByteBuffer bytes) {
        wr.writeByte(type);

        writeFieldName(wr, fieldName);

        wr.writeBytes(bytes);
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer document() {
        return wr.document();
    }

    /**
     * @param wr Writer.
     * @param fieldName Field name bytes.
     */
    protected void writeFieldName(GridMongoDocumentWriter wr, GridMongoByteBuffer fieldName) {
        // Field names are raw bytes followed by a single zero byte, the C-string form BSON uses
        // for element names.
        wr.writeBytes(fieldName);

        wr.writeByte((byte)0);
    }
}
