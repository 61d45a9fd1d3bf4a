/*
 * Declares sequential binary writes of primitives and buffers at a movable position. It also
 * covers an int write at a given offset, a document size limit, capacity, and access to the
 * written buffer.
 */
package org.renvano.grid.kernal.processors.mongo.document;

public interface GridMongoDocumentWriter {
    public void limitDocumentSize(int maxSize);

    public GridMongoByteBuffer document();

    public int position();

    public void position(int pos);

    public int capacity();

    public void writeBoolean(boolean val);

    public void writeInt(int val);

    public void writeInt(int val, int pos);

    public void writeLong(long val);

    public void writeDouble(double val);

    public void writeBytes(GridMongoByteBuffer buf);

    public void writeShort(short val);

    public void writeByte(byte val);
}
