package org.renvano.grid.kernal.processors.mongo;

import java.nio.ByteOrder;

import org.bson.io.Bits;
import org.renvano.grid.util.GridUnsafe;

import sun.misc.Unsafe;

/**
 * Methods for write and read primitive types to the byte buffer.
 */
@SuppressWarnings({"PointlessArithmeticExpression", "PointlessBitwiseExpression"})
public abstract class GridMongoPrimitives {

    // Picks the implementation below: native order matches the little-endian layout only when this
    // is true.
    public static final boolean LITTLE_ENDIAN = ByteOrder.nativeOrder() == ByteOrder.LITTLE_ENDIAN;

    public static final int UNSIGNED_MASK = 0xff;

    /** Unsafe access on little-endian platforms, byte-wise access otherwise. */
    private static final GridMongoPrimitives INSTANCE = LITTLE_ENDIAN ? new UnsafePrimitives() : new BytePrimitives();

    /**
     * @param b Array to read.
     * @param pos Position.
     * @return Int value.
     */
    public static int readInt(byte[] b, int pos) {
        // Asserts run only with -ea; the Unsafe path does no bounds check, so callers must keep
        // pos + 4 <= b.length.
        assert pos >= 0 : pos;
        assert pos + 4 <= b.length : pos + " " + b.length;

        return INSTANCE.doReadInt(b, pos);
    }

    /**
     * @param b Array to read.
     * @param pos Position.
     * @return Short value.
     */
    public static short readShort(byte[] b, int pos) {
        assert pos >= 0 : pos;
        assert pos + 2 <= b.length : pos + " " + b.length;

        return INSTANCE.doReadShort(b, pos);
    }

    /**
     * @param b Array to write.
     * @param pos Position.
     * @param val Int value.
     */
    public static void writeInt(byte[] b, int pos, int val) {
        assert pos >= 0 : pos;
        assert pos + 4 <= b.length : pos + " " + b.length;

        INSTANCE.doWriteInt(b, pos, val);
    }

    /**
     * @param b Array to write.
     * @param pos Position.
     * @param val Short value.
     */
    public static void writeShort(byte[] b, int pos, short val) {
        assert pos >= 0 : pos;
        assert pos + 2 <= b.length : pos + " " + b.length;

        INSTANCE.doWriteShort(b, pos, val);
    }

    /**
     * @param b Array to read.
     * @param pos Position.
     * @return Long value.
     */
    public static long readLong(byte[] b, int pos) {
        assert pos >= 0 : pos;
        assert pos + 8 <= b.length : pos + " " + b.length;

        return INSTANCE.doReadLong(b, pos);
    }

    /**
     * @param b Array to write.
     * @param pos Position.
     * @param val Long value.
     */
    public static void writeLong(byte[] b, int pos, long val) {
            assert pos >= 0 : pos;
            assert pos + 8 <= b.length : pos + " " + b.length;

            INSTANCE.doWriteLong(b, pos, val);
    }

    /**
     * @param b Array to read.
     * @param pos Position.
     * @return Double value.
     */
    public static double readDouble(byte[] b, int pos) {
        assert pos >= 0 : pos;
        assert pos + 8 <= b.length : pos + " " + b.length;

        return INSTANCE.doReadDouble(b, pos);
    }

    /**
     * @param b Array to write.
     * @param pos Position.
     * @param val Double value.
     */
    public static void writeDouble(byte[] b, int pos, double val) {
        assert pos >= 0 : pos;
        assert pos + 8 <= b.length : pos + " " + b.length;

        INSTANCE.doWriteDouble(b, pos, val);
    }

    /**
     * @param b Array to read.
     * @param pos Position.
     * @return Int value.
     */
    protected abstract int doReadInt(byte[] b, int pos);

    /**
     * @param b Array to write.
     * @param pos Position.
     * @param val Int value.
     */
    protected abstract void doWriteInt(byte[] b, int pos, int val);

    /**
     * @param b Array to read.
     * @param pos Position.
     * @return Short value.
     */
    protected abstract short doReadShort(byte[] b, int pos);

    /**
     * @param b Array to write.
     * @param pos Position.
     * @param val Short value.
     */
    protected abstract void doWriteShort(byte[] b, int pos, short val);

    /**
     * @param b Array to read.
     * @param pos Position.
     * @return Long value.
     */
    protected abstract long doReadLong(byte[] b, int pos);

    /**
     * @param b Array to write.
     * @param pos Position.
     * @param val Long value.
     */
    protected abstract void doWriteLong(byte[] b, int pos, long val);

    /**
     * @param b Array to read.
     * @param pos Position.
     * @return Double value.
     */
    protected abstract double doReadDouble(byte[] b, int pos);

    /**
     * @param b Array to write.
     * @param pos Position.
     * @param val Double value.
     */
    protected abstract void doWriteDouble(byte[] b, int pos, double val);

    // Reads and writes in native order, used only on little-endian hosts, so bytes come out
    // little-endian as BSON expects.
    private final static class UnsafePrimitives extends GridMongoPrimitives {
        private final static Unsafe UNSAFE = GridUnsafe.unsafe();

        /**
         * Offset of element 0 inside the array object; pos is added to it, so pos 0 is b[0].
         */
        private final static long OFFSET = UNSAFE.arrayBaseOffset(byte[].class);

        /** {@inheritDoc} */
        @Override protected int doReadInt(byte[] b, int pos) {
            // Unaligned multi-byte access relies on the platform allowing it.
            return UNSAFE.getInt(b, OFFSET + pos);
        }

        /** {@inheritDoc} */
        @Override protected void doWriteInt(byte[] b, int pos, int val) {
            UNSAFE.putInt(b, OFFSET + pos, val);
        }

        /** {@inheritDoc} */
        @Override protected short doReadShort(byte[] b, int pos) {
            return UNSAFE.getShort(b, OFFSET + pos);
        }

        /** {@inheritDoc} */
        @Override protected void doWriteShort(byte[] b, int pos, short val) {
            UNSAFE.putShort(b, OFFSET + pos, val);
        }

        /** {@inheritDoc} */
        @Override protected long doReadLong(byte[] b, int pos) {
            return UNSAFE.getLong(b, OFFSET + pos);
        }

        /** {@inheritDoc} */
        @Override protected void doWriteLong(byte[] b, int pos, long val) {
            UNSAFE.putLong(b, OFFSET + pos, val);
        }

        /** {@inheritDoc} */
        @Override protected double doReadDouble(byte[] b, int pos) {
            return UNSAFE.getDouble(b, OFFSET + pos);
        }

        /** {@inheritDoc} */
        @Override protected void doWriteDouble(byte[] b, int pos, double val) {
            UNSAFE.putDouble(b, OFFSET + pos, val);
        }
    }

    // Spells out little-endian byte by byte so big-endian hosts write the same layout as the
    // Unsafe path.
    private final static class BytePrimitives extends GridMongoPrimitives {

        /** {@inheritDoc} */
        @Override protected int doReadInt(byte[] b, int pos) {
            // The BSON Bits helper reads little-endian, matching the writes below.
            return Bits.readInt(b, pos);
        }

        /** {@inheritDoc} */
        @Override protected void doWriteInt(byte[] b, int pos, int val) {
            // Low byte first, e.g. 0x01020304 is written as 04 03 02 01. Since >>> binds tighter
            // than &, each byte is the shifted value masked to 8 bits.
            b[pos++] = (byte)(0xFF & (val));
            b[pos++] = (byte)(0xFF & (val) >>> 8);
            b[pos++] = (byte)(0xFF & (val) >>> 16);
            b[pos] = (byte)(0xFF & (val) >>> 24);
        }

        /** {@inheritDoc} */
        @Override protected short doReadShort(byte[] b, int pos) {
            // The compound |= narrows the int result back to short without a cast.
            short x = 0;

            // Masking with 0xFF stops sign extension; byte 0x80 would otherwise become -128 and
            // set every upper bit.
            x |= (0xFF & b[pos]);
            x |= ((0xFF & b[pos + 1]) << 8);

            return x;
        }

        /** {@inheritDoc} */
        @Override protected void doWriteShort(byte[] b, int pos, short val) {
            b[pos++] = (byte)(0xFF & (val));
            b[pos] = (byte)(0xFF & (val) >>> 8);
        }

        /** {@inheritDoc} */
        @Override protected long doReadLong(byte[] b, int pos) {
            return Bits.readLong(b, pos);
        }

        /** {@inheritDoc} */
        @Override protected void doWriteLong(byte[] b, int pos, long val) {
            // Same low-first order over eight bytes; 0xFF is widened to long before the mask.
            b[pos++] = (byte)(0xFF & (val));
            b[pos++] = (byte)(0xFF & (val) >>> 8);
            b[pos++] = (byte)(0xFF & (val) >>> 16);
            b[pos++] = (byte)(0xFF & (val) >>> 24);
            b[pos++] = (byte)(0xFF & (val) >>> 32);
            b[pos++] = (byte)(0xFF & (val) >>> 40);
            b[pos++] = (byte)(0xFF & (val) >>> 48);
            b[pos] = (byte)(0xFF & (val) >>> 56);
        }

        /** {@inheritDoc} */
        @Override protected double doReadDouble(byte[] b, int pos) {
            // A double travels as its IEEE 754 bit pattern, so it shares the long byte order.
            return Double.longBitsToDouble(doReadLong(b, pos));
        }

        /** {@inheritDoc} */
        @Override protected void doWriteDouble(byte[] b, int pos, double val) {
            // doubleToLongBits maps every NaN to one canonical bit pattern.
            doWriteLong(b, pos, Double.doubleToLongBits(val));
        }
    }
}
