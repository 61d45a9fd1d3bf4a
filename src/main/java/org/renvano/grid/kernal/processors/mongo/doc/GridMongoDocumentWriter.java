/*
 * Declares a positioned byte sink for assembling documents: writes of primitives and buffers, a
 * readable and settable position, capacity, access to the written document, and limitDocumentSize,
 * which takes the offset where a document starts.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

/**
 * Byte array writer.
 */
public interface GridMongoDocumentWriter {

    public abstract GridMongoByteBuffer document();

    public abstract void limitDocumentSize(int docStart) ;

    public abstract int position();

    public abstract void position(int pos);

    public abstract int capacity();

    public abstract void writeBoolean(boolean val);

    public abstract void writeInt(int val);

    public abstract void writeInt(int pos, int val);

    public abstract void writeLong(long val);

    public abstract void writeDouble(double val);

    public abstract void writeBytes(GridMongoByteBuffer buf);

    public abstract void writeShort(short val);

    public abstract void writeByte(byte val);

}
