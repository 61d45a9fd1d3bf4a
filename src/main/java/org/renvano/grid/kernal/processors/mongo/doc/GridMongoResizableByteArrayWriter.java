/*
 * Extends the fixed-size byte array writer so that each write overridden here first grows the
 * backing array when the data would not fit. Every override calls ensureCapacity with the byte
 * count of that write before delegating to the superclass.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

import java.util.Arrays;

/**
 * Resizable byte array writer.
 */
public class GridMongoResizableByteArrayWriter extends GridMongoByteArrayWriter {

    /**
     * @param size Initial size.
     */
    public GridMongoResizableByteArrayWriter(int size) {
        super(size);

        assert size > 0;
    }

    /** {@inheritDoc} */
    @Override public void writeByte(byte val) {
        ensureCapacity(1);

        super.writeByte(val);
    }

    /** {@inheritDoc} */
    @Override public void writeBoolean(boolean val) {
        ensureCapacity(1);

        super.writeBoolean(val);
    }

    /** {@inheritDoc} */
    @Override public void writeInt(int val) {
        ensureCapacity(4);

        super.writeInt(val);
    }

    /** {@inheritDoc} */
    @Override public void writeShort(short val) {
        ensureCapacity(2);

        super.writeShort(val);
    }

    /** {@inheritDoc} */
    @Override public void writeLong(long val) {
        ensureCapacity(8);

        super.writeLong(val);
    }

    /** {@inheritDoc} */
    @Override public void writeDouble(double val) {
        ensureCapacity(8);

        super.writeDouble(val);
    }

    /** {@inheritDoc} */
    @Override public void writeBytes(GridMongoByteBuffer buf) {
        ensureCapacity(buf.size());

        super.writeBytes(buf);
    }

    /**
     * @param size Additional size.
     */
    private void ensureCapacity(int size) {
        // Grows to twice the old length plus the requested size, so the pending write always fits;
        // for example length 16, position 14, writing a long: 22 > 16, new length 16*2+8 = 40.
        if (position() + size > bytes.length)
            bytes = Arrays.copyOf(bytes, bytes.length * 2  + size);
    }
}
