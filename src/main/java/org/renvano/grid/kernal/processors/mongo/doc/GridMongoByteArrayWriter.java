/*
 * Writes primitives and byte ranges one after another into a single fixed byte array. The cursor
 * advances by each value's width: 1, 2, 4 or 8 bytes. Byte order is whatever GridMongoPrimitives
 * uses. A separate limit sets how much of the array document() exposes; it starts at full capacity
 * and is lowered by limitDocumentSize.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

import org.renvano.grid.kernal.processors.mongo.GridMongoPrimitives;

public class GridMongoByteArrayWriter implements GridMongoDocumentWriter {
    /** Array. */
    protected byte[] bytes;

    /** Position. */
    private int pos;

    /** Document size. */
    private int limit;

    /**
     * @param size Buffer size.
     */
    public GridMongoByteArrayWriter(int size) {
        bytes = new byte[size];

        // Until limitDocumentSize is called, document() covers the whole array, including trailing
        // bytes not yet written, which are zero.
        limit = size;
    }

    /** {@inheritDoc} */
    @Override public GridMongoByteBuffer document() {
        // Returns a view over the live array rather than a copy, so later writes show through it.
        // When limit equals the array length, wrap returns the whole-array wrapper.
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
        // Only moves the cursor and checks no bounds. A position outside the array makes the next
        // write fail with ArrayIndexOutOfBoundsException.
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

        pos += 4;
    }

    /** {@inheritDoc} */
    @Override public void writeInt(int pos, int val) {
        // Absolute write. The parameter shadows the field, so the cursor stays where it is.
        GridMongoPrimitives.writeInt(bytes, pos, val);
    }

    /** {@inheritDoc} */
    @Override public void writeShort(short val) {
        GridMongoPrimitives.writeShort(bytes, pos, val);

        pos += 2;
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
        // The whole buffer is copied at the cursor, and the cursor then moves past it by its size.
        buf.copyTo(bytes, pos);

        pos += buf.size();
    }
}
