/*
 * Extends the byte array writer so sequential writes do not run out of room. Each overridden write
 * first checks that its bytes fit after the current position. If they don't, it swaps in a larger
 * copy of the array before delegating.
 */
package org.renvano.grid.kernal.processors.mongo.document;

import java.util.Arrays;

public class GridMongoResizableByteArrayWriter extends GridMongoByteArrayWriter {

    public GridMongoResizableByteArrayWriter(int size) {
        super(size);

        assert size > 0;
    }

    @Override
    public void writeByte(byte b) {
        ensureCapacity(1);

        super.writeByte(b);
    }

    @Override
    public void writeBoolean(boolean val) {
        ensureCapacity(1);

        super.writeBoolean(val);
    }

    @Override
    public void writeInt(int val) {
        ensureCapacity(4);

        super.writeInt(val);
    }

    @Override
    public void writeShort(short val) {
        ensureCapacity(2);

        super.writeShort(val);
    }

    @Override
    public void writeLong(long val) {
        ensureCapacity(8);

        super.writeLong(val);
    }

    @Override
    public void writeDouble(double val) {
        ensureCapacity(8);

        super.writeDouble(val);
    }

    @Override
    public void writeBytes(GridMongoByteBuffer buf) {
        ensureCapacity(buf.size());

        super.writeBytes(buf);
    }

    /**
     * Grows the array to twice its length plus the requested size, which always covers the write
     * when the position lies within the array. For example, length 16 at position 14 writing a
     * long (22 > 16) grows to 40.
     */
    private void ensureCapacity(int size) {
        if (position() + size > bytes.length)
            bytes = Arrays.copyOf(bytes, bytes.length * 2 + size);
    }
}
