/*
 * Represents a byte sequence over a Java array, created through the static wrap methods. Each
 * instance is either a whole-array wrapper or an offset/length window onto a shared array.
 * Multi-byte reads go through GridMongoPrimitives. contains, equals, compareTo and
 * compareToUnsigned compare eight bytes at a time with getLong and use single bytes for the
 * remaining tail. Ordering is lexicographic by byte, signed in compareTo and unsigned in
 * compareToUnsigned. On a common prefix the shorter buffer sorts first. writeTo and readFrom frame
 * the bytes with a four-byte length.
 */
package org.renvano.grid.kernal.processors.mongo.doc;

import com.google.common.primitives.UnsignedLongs;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.nio.ByteBuffer;

import org.renvano.grid.kernal.processors.mongo.GridMongoPrimitives;
import org.renvano.grid.typedef.internal.S;

public abstract class GridMongoByteBuffer implements Comparable<GridMongoByteBuffer> {
    /** Shifts of the upper seven bytes of a long, most significant first. */
    private static final int[] LONG_BYTES_SHIFT_BIG_ENDIAN = {
        7 * 8,
        6 * 8,
        5 * 8,
        4 * 8,
        3 * 8,
        2 * 8,
        8
    };

    /** Shifts of the upper seven bytes of a long, least significant first. */
    private static final int[] LONG_BYTES_SHIFT_LITTLE_ENDIAN = {
        8,
        2 * 8,
        3 * 8,
        4 * 8,
        5 * 8,
        6 * 8,
        7 * 8
    };

    /**
     * @return Size.
     */
    public abstract int size();

    /**
     * @param idx Index.
     * @return Byte.
     */
    public abstract byte get(int idx);

    /**
     * @param idx Index.
     * @return Integer.
     */
    public abstract int getInt(int idx);

    /**
     * @param idx Index.
     * @return Short.
     */
    public abstract short getShort(int idx);

    /**
     * @param idx Index.
     * @return Long.
     */
    public abstract long getLong(int idx);

    /**
     * @param idx Index.
     * @return Double.
     */
    public abstract double getDouble(int idx);

    /**
     * @return Array.
     */
    public abstract byte[] toArray();

    /**
     * @return Heap buffer over a copy of these bytes, positioned at 0.
     */
    public ByteBuffer toBuffer() {
        // For a whole-array wrapper toArray returns the backing array itself, so the ByteBuffer
        // shares it. For a window it gets a fresh copy.
        return ByteBuffer.wrap(toArray());
    }

    /**
     * @param off Offset.
     * @param len Length.
     * @return Wrapped buffer.
     */
    public abstract GridMongoByteBuffer sub(int off, int len);

    /**
     * @return Wrapped trimmed buffer.
     */
    public abstract GridMongoByteBuffer trim();

    /**
     * @param arr Target array.
     * @param off Offset in target array.
     */
    public abstract void copyTo(byte[] arr, int off);

    /**
     * @param other Other.
     * @param off Offset.
     * @return {@code True} if this buffer contains the other one at the given offset.
     */
    public boolean contains(GridMongoByteBuffer other, int off) {
        assert off >= 0;

        int size = other.size();

        // Returns false instead of reading past the end when other cannot fit. For example, size
        // 10, off 4 and other size 7 give 11 > 10.
        if (off + size > size())
            return false;

        // Compares whole 8-byte words first. For other of size 19: words is 2 and maxWord is 16,
        // so bytes 0-15 take two getLong calls and bytes 16-18 go through the byte loop. Testing
        // equality of words needs no byte order, because both sides are read the same way.
        int words = size / 8;

        int maxWord = words * 8;

        for (int i = 0; i < maxWord; i += 8) {
            long lw = getLong(off + i);
            long rw = other.getLong(i);

            if (lw != rw)
                return false;
        }

        for (int i = maxWord; i < size; i++) {
            if (get(off + i) != other.get(i))
                return false;
        }

        return true;
    }

    /**
     * @param out Output.
     * @throws IOException If failed.
     */
    public void writeTo(DataOutput out) throws IOException {
        // Writes the length prefix, then the raw bytes, which is the layout readFrom expects. The
        // window wrapper overrides this to write straight from the shared array.
        out.writeInt(size());

        out.write(toArray());
    }

    /**
     * @param in Input.
     * @return Wrapped buffer.
     * @throws IOException If failed.
     */
    public static GridMongoByteBuffer readFrom(DataInput in) throws IOException {
        // The length is used exactly as read. A negative value fails with
        // NegativeArraySizeException.
        int size = in.readInt();

        byte[] bytes = new byte[size];

        in.readFully(bytes);

        // The result wraps the freshly read array, so no other buffer shares its bytes.
        return GridMongoByteBuffer.wrap(bytes);
    }

    /** {@inheritDoc} */
    @Override public int compareTo(GridMongoByteBuffer o) {
        // Only the common prefix is compared byte by byte. If it matches, the size difference
        // decides, so bytes "ab" sort before "abc".
        int minLen = Math.min(size(), o.size());

        int minWords = minLen / 8;

        int iter = minWords * 8;

        // Words are only tested for equality here. Only on a mismatch are their bytes taken apart
        // to find the first one that differs in memory order.
        for (int i = 0; i < iter; i+=8) {
            long lw = getLong(i);
            long rw = o.getLong(i);

            if (lw != rw) {
                // When GridMongoPrimitives.LITTLE_ENDIAN is set, the first byte in memory is
                // treated as the lowest byte of the long. It is checked first with a plain cast,
                // then the bytes at shifts 8 through 56 follow in increasing order.
                if (GridMongoPrimitives.LITTLE_ENDIAN) {
                    byte b1 = (byte)lw;
                    byte b2 = (byte)rw;

                    // Subtracting bytes compares them as signed. For 0x7F against 0x80 the result
                    // is 127 - (-128) = 255, so 0x80 sorts before 0x7F.
                    if (b1 != b2)
                        return b1 - b2;

                    for (int j = 0; j < 7; j++) {
                        b1 = (byte)(lw >>> LONG_BYTES_SHIFT_LITTLE_ENDIAN[j]);
                        b2 = (byte)(rw >>> LONG_BYTES_SHIFT_LITTLE_ENDIAN[j]);

                        if (b1 != b2)
                            return b1 - b2;
                    }

                    // Reached only if lw != rw while all eight bytes matched, which cannot happen.
                    assert false;
                }
                else {
                    // In the big-endian case the first memory byte sits at shift 56. Shifts
                    // therefore run from 56 down to 8, and the lowest byte, the eighth in memory,
                    // is checked last.
                    for (int j = 0; j < 7; j++) {
                        byte b1 = (byte)(lw >>> LONG_BYTES_SHIFT_BIG_ENDIAN[j]);
                        byte b2 = (byte)(rw >>> LONG_BYTES_SHIFT_BIG_ENDIAN[j]);

                        if (b1 != b2)
                            return b1 - b2;
                    }

                    byte b1 = (byte)lw;
                    byte b2 = (byte)rw;

                    if (b1 != b2)
                        return b1 - b2;

                    assert false;
                }
            }
        }

        // Bytes after the last whole word, compared as signed values just as in the word path.
        for (int i = minWords * 8; i < minLen; i++) {
            int b1 = get(i);
            int b2 = o.get(i);

            if (b1 != b2)
                return b1 - b2;
        }

        return size() - o.size();
    }

    /**
     * @param o Other.
     * @return Compare result.
     */
    public int compareToUnsigned(GridMongoByteBuffer o) {
        int minLen = Math.min(size(), o.size());

        int minWords = minLen / 8;

        int maxWord = minWords * 8;

        for (int i = 0; i < maxWord; i += 8) {
            long lw = getLong(i);
            long rw = o.getLong(i);

            if (lw != rw) {
                if (GridMongoPrimitives.LITTLE_ENDIAN) {
                    // XOR marks the differing bits. The trailing-zero count finds the lowest
                    // differing bit, and & ~7 rounds it down to that byte's shift. For example, lw
                    // ^ rw = 0x1200 has 9 trailing zeros, so n = 8 and the second byte in memory
                    // decides.
                    int n = Long.numberOfTrailingZeros(lw ^ rw) & ~0x7;

                    // Both bytes are masked to 0..255, so the difference is unsigned and lies
                    // between -255 and 255.
                    return (int)((lw >>> n & 0xFFL) - (rw >>> n & 0xFFL));
                }

                // In big-endian order the first memory byte is the most significant. An unsigned
                // comparison of the whole longs therefore follows the first differing byte.
                return UnsignedLongs.compare(lw, rw);
            }
        }

        for (int i = maxWord; i < minLen; ++i) {
            // Masking to 0..255 makes 0x80 sort after 0x7F here, the opposite of compareTo.
            int b1 = get(i) & 0xFF;
            int b2 = o.get(i) & 0xFF;

            if (b1 != b2)
                return (b1 - b2);
        }

        return size() - o.size();
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof GridMongoByteBuffer))
            return false;

        GridMongoByteBuffer o = (GridMongoByteBuffer)obj;

        int size = size();

        // Buffers of different sizes are never equal. After this check, the loops below can read
        // both sides at the same offsets.
        if (o.size() != size)
            return false;

        int words = size / 8;

        int maxWord = words * 8;

        for (int i = 0; i < maxWord; i += 8) {
            long lw = getLong(i);
            long rw = o.getLong(i);

            if (lw != rw)
                return false;
        }

        for (int i = maxWord; i < size; i++) {
            if (get(i) != o.get(i))
                return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // Folds in every byte as a signed value using multiplier 31, so equal contents give equal
        // hashes whichever wrapper holds them. For example, bytes {1, 2} give (1*31+1)*31+2 = 994.
        int res = 1;

        int size = size();

        for (int i = 0; i < size; i++)
            res = res * 31 + get(i);

        return res;
    }

    /**
     * @param bytes Byte array.
     * @param off Offset.
     * @param len Length.
     * @return Wrapped buffer.
     */
    public static GridMongoByteBuffer wrap(final byte[] bytes, final int off, final int len) {
        // Checked only when assertions are enabled.
        assert off >= 0 && off + len <= bytes.length;

        // A window covering the whole array collapses to the simpler whole-array wrapper.
        if (off == 0 && len == bytes.length)
            return wrap(bytes);

        return new GridMongoByteBuffer() {
            @Override public int size() {
                return len;
            }

            @Override public byte get(int idx) {
                assert idx >= 0 && idx < len;

                return bytes[off + idx];
            }

            @Override public int getInt(int idx) {
                // Indices are relative to off. For example, with off 10, getInt(4) reads array
                // bytes 14 to 17.
                return GridMongoPrimitives.readInt(bytes, off + idx);
            }

            @Override public short getShort(int idx) {
                return GridMongoPrimitives.readShort(bytes, off + idx);
            }

            @Override public long getLong(int idx) {
                return GridMongoPrimitives.readLong(bytes, off + idx);
            }

            @Override public double getDouble(int idx) {
                return GridMongoPrimitives.readDouble(bytes, off + idx);
            }

            @Override public byte[] toArray() {
                // A fresh array holding just the window's bytes.
                byte[] res = new byte[len];

                System.arraycopy(bytes, off, res, 0, len);

                return res;
            }

            @Override public GridMongoByteBuffer sub(int off0, int len0) {
                assert off0 >= 0 && off0 + len0 <= len;

                // Offsets compose. A sub(3, 5) of a window at off 10 views array bytes 13 to 17.
                return wrap(bytes, off + off0, len0);
            }

            @Override public GridMongoByteBuffer trim() {
                // Copies the window into an array of its own, breaking the link to the shared
                // array.
                return wrap(toArray());
            }

            @Override public void copyTo(byte[] arr, int off0) {
                System.arraycopy(bytes, off, arr, off0, len);
            }

            @Override public void writeTo(DataOutput out) throws IOException {
                // Same length-prefixed layout as the base writeTo, but written straight from the
                // shared array without a copy.
                out.writeInt(len);

                out.write(bytes, off, len);
            }
        };
    }

    /**
     * @param bytes Bytes.
     * @return Wrapped buffer.
     */
    public static GridMongoByteBuffer wrap(final byte[] bytes) {
        assert bytes != null;

        return new GridMongoByteBuffer() {
            @Override public int size() {
                return bytes.length;
            }

            @Override public byte get(int idx) {
                return bytes[idx];
            }

            @Override public int getInt(int idx) {
                return GridMongoPrimitives.readInt(bytes, idx);
            }

            @Override public short getShort(int idx) {
                return GridMongoPrimitives.readShort(bytes, idx);
            }

            @Override public long getLong(int idx) {
                return GridMongoPrimitives.readLong(bytes, idx);
            }

            @Override public double getDouble(int idx) {
                return GridMongoPrimitives.readDouble(bytes, idx);
            }

            @Override public byte[] toArray() {
                // Returns the backing array itself, so any changes the caller makes to it show
                // through this buffer.
                return bytes;
            }

            @Override public GridMongoByteBuffer sub(int off, int len) {
                assert off >= 0 && off + len <= bytes.length;

                // A sub at offset 0 with the full length collapses back to a whole-array wrapper.
                return wrap(bytes, off, len);
            }

            @Override public GridMongoByteBuffer trim() {
                // The array already has the exact size, so trim returns this wrapper unchanged.
                return this;
            }

            @Override public void copyTo(byte[] arr, int off) {
                System.arraycopy(bytes, 0, arr, off, bytes.length);
            }
        };
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        // Shows only the class name and size, not the bytes.
        return S.toString(GridMongoByteBuffer.class, this,
            "clsName", getClass().getName(), "size", size());
    }
}
