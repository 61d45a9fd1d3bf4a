/*
 * Declares how a document is put together in a byte buffer. A caller opens a root or nested
 * document, with or without a size, copies byte ranges from another buffer, writes named fields,
 * moves the write position, patches a size at a given offset, and reads the assembled buffer back
 * with document().
 */
package org.renvano.grid.kernal.processors.mongo.document;

public interface GridMongoDocumentBuilder {
    public void startRootDocument(int size);

    public void startDocument(byte type, GridMongoByteBuffer name, int size);

    public void startDocument(byte type, GridMongoByteBuffer name);

    public void copy(GridMongoByteBuffer src, int start, int end);

    public int position();

    public void position(int pos);

    public void endDocument();

    public void writeField(GridMongoByteBuffer name, GridMongoRawValue value);

    public void writeField(GridMongoByteBuffer name, byte type, GridMongoByteBuffer value);

    public void updateDocumentSize(int currPos, int size);

    public GridMongoByteBuffer document();
}
