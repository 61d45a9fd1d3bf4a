/*
 * Writes document fields into a fixed byte array at a moving cursor and exposes the first limit
 * bytes as a document buffer. The array never grows, so writeByte past capacity() throws
 * ArrayIndexOutOfBoundsException. The limit starts at the full array size and can be narrowed with
 * limitDocumentSize.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

import org.renvano.grid.kernal.processors.mongo.GridMongoPrimitives;

public class GridMongoByteArrayWriter implements GridMongoDocumentWriter {
    /** Target array. */
    private byte[] bytes;

    /** Current write position. */
    private int pos;

    /** Document size limit. */
    private int limit;

    /**
     * Constructor.
     *
     * @param size Initial size.
     */
    public GridMongoByteArrayWriter(int size) {
        bytes = new byte[size];
        limit = size;
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer document() {
        // Wraps the writer's own array without copying, so bytes written afterwards show up in the
        // returned buffer.
        return GridMongoByteBuffer.wrap(bytes, 0, limit);
    }

    /** {@inheritDoc} */
    @Override public void limitDocumentSize(int size) {
        limit = size;
    }

    /** {@inheritDoc} */
    @Override public int position() {
        return pos;
    }

    /** {@inheritDoc} */
    @Override public void position(int pos) {
        this.pos = pos;
    }

    /** {@inheritDoc} */
    @Override public int capacity() {
        return bytes.length;
    }

    /** {@inheritDoc} */
    @Override public void writeByte(byte b) {
        bytes[pos++] = b;
    }

    /** {@inheritDoc} */
    @Override public void writeBoolean(boolean val) {
        bytes[pos++] = (byte)(val ? 1 : 0);
    }

    /** {@inheritDoc} */
    @Override public void writeInt(int val) {
        GridMongoPrimitives.writeInt(bytes, pos, val);
        // Advances past the four bytes just written; for example, a cursor at 10 moves to 14.
        pos += 4;
    }

    /** {@inheritDoc} */
    @Override public void writeInt(int pos, int val) {
        // Overwrites four bytes at an absolute position and leaves the cursor where it is, so a
        // value can be filled in after later bytes have been written.
        GridMongoPrimitives.writeInt(bytes, pos, val);
    }

    /** {@inheritDoc} */
    @Override public void writeLong(long val) {
        GridMongoPrimitives.writeLong(bytes, pos, val);
        pos += 8;
    }

    /** {@inheritDoc} */
    @Override public void writeDouble(double val) {
        GridMongoPrimitives.writeDouble(bytes, pos, val);
        pos += 8;
    }

    /** {@inheritDoc} */
    @Override public void writeBytes(GridMongoByteBuffer buf) {
        buf.copyTo(bytes, pos);
        pos += buf.size();
    }
}
