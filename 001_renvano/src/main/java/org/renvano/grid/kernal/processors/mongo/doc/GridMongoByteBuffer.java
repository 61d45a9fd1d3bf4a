package org.renvano.grid.kernal.processors.mongo.doc;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.renvano.grid.kernal.processors.mongo.GridMongoPrimitives;
import org.renvano.grid.typedef.internal.S;

/**
 * Byte buffer.
 */
public abstract class GridMongoByteBuffer implements Comparable<GridMongoByteBuffer> {
    /** Initial chunk size used when reading from a stream. */
    private static final int READ_CHUNK_SIZE = 8192;

    /**
     * @return Our length.
     */
    public abstract int size();

    /**
     * @param idx Index.
     * @return One single byte.
     */
    public abstract byte get(int idx);

    /**
     * Get 4 bytes as integer.
     *
     * @param idx Index.
     * @return Integer.
     */
    public abstract int getInt(int idx);

    /**
     * Get 8 bytes as long.
     *
     * @param idx Index.
     * @return Long.
     */
    public abstract long getLong(int idx);

    /**
     * Get 8 bytes as double.
     *
     * @param idx Index.
     * @return Double.
     */
    public abstract double getDouble(int idx);

    /**
     * @return Byte array.
     */
    public abstract byte[] toArray();

    /**
     * @param off Start.
     * @param len Length.
     * @return Sub-buffer.
     */
    public abstract GridMongoByteBuffer sub(int off, int len);

    /**
     * @return Trimmed optimized buffer.
     */
    public abstract GridMongoByteBuffer trim();

    /**
     * Copies this buffer into the provided array.
     *
     * @param arr Array.
     * @param off Offset.
     */
    public abstract void copyTo(byte[] arr, int off);

    /**
     * Checks whether the given bytes occur in this buffer at the given offset.
     *
     * @param bytes Other bytes.
     * @param off Off.
     * @return {@code True} if we have a sub-sequence.
     */
    public boolean contains(GridMongoByteBuffer bytes, int off) {
        assert off >= 0;

        // A match that would run past the end returns false rather than failing on an index. Empty
        // bytes match at any off up to size().
        if (off + bytes.size() > size())
            return false;

        for (int i = 0; i < bytes.size(); i++) {
            if (get(off + i) != bytes.get(i))
                return false;
        }

        return true;
    }

    /**
     * @param out Output.
     * @throws IOException If failed.
     */
    public void writeTo(DataOutput out) throws IOException {
        // Length prefix, then the bytes; readFrom expects this layout.
        out.writeInt(size());
        out.write(toArray());
    }

    /**
     * @param in Input.
     * @return Buffer.
     * @throws IOException If failed.
     */
    public static GridMongoByteBuffer readFrom(DataInput in) throws IOException {
        int size = in.readInt();

        if (size < 0)
            throw new IOException("Invalid buffer size: " + size);

        // The array starts at no more than 8192 bytes and doubles only after each chunk is fully
        // read. A bogus large size therefore hits end of stream before that much is allocated.
        // Example: size 20000 reads 8192, then grows to 16384, then to 20000.
        byte[] bytes = new byte[Math.min(size, READ_CHUNK_SIZE)];

        int read = 0;

        while (true) {
            in.readFully(bytes, read, bytes.length - read);

            read = bytes.length;

            // A size of 0 leaves an empty array and ends on the first pass.
            if (read == size)
                break;

            // Doubling in long keeps 2 * read from overflowing int near Integer.MAX_VALUE.
            bytes = Arrays.copyOf(bytes, (int)Math.min(size, 2L * read));
        }

        return wrap(bytes);
    }

    /** {@inheritDoc} */
    @Override public int compareTo(GridMongoByteBuffer o) {
        int len = Math.min(size(), o.size());

        for (int i = 0; i < len; i++) {
            // Bytes compare signed here, so 0x80 sorts before 0x00. When the prefix is equal, the
            // shorter buffer sorts first.
            int b1 = get(i);
            int b2 = o.get(i);
            if (b1 != b2)
                return b1 - b2;
        }

        return size() - o.size();
    }

    /**
     * Version with unsigned byte comparison.
     *
     * @param o Other.
     * @return Comparison result.
     */
    public int compareToUnsigned(GridMongoByteBuffer o) {
        int len = Math.min(size(), o.size());

        for (int i = 0; i < len; i++) {
            // Masking gives 0..255, so 0x80 (128) sorts after 0x7F (127), unlike compareTo.
            int b1 = (int)get(i) & 0xFF;
            int b2 = (int)o.get(i) & 0xFF;

            if (b1 != b2)
                return b1 - b2;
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

        if (o.size() != size)
            return false;

        for (int i = 0; i < size; i++) {
            if (get(i) != o.get(i))
                return false;
        }

        return true;
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // Uses the same formula as Arrays.hashCode(byte[]) over the visible bytes only. Equal
        // buffers therefore hash alike whatever their backing array or offset.
        int res = 1;
        int size = size();

        for (int i = 0; i < size; i++)
            res = 31 * res + get(i);

        return res;
    }

    /**
     * @param bytes Bytes.
     * @param off Start offset.
     * @param len Length.
     * @return Byte buffer.
     */
    public static GridMongoByteBuffer wrap(final byte[] bytes, final int off, final int len) {
        assert off >= 0 && off + len <= bytes.length;

        // A window over the whole array uses the plain wrapper, whose toArray returns the array
        // itself.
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
                return GridMongoPrimitives.readInt(bytes, off + idx);
            }

            @Override public long getLong(int idx) {
                return GridMongoPrimitives.readLong(bytes, off + idx);
            }

            @Override public double getDouble(int idx) {
                return GridMongoPrimitives.readDouble(bytes, off + idx);
            }

            // Copies, because the window is only part of the backing array.
            @Override public byte[] toArray() {
                byte[] res = new byte[len];

                System.arraycopy(bytes, off, res, 0, len);

                return res;
            }

            @Override public GridMongoByteBuffer sub(int off0, int len0) {
                assert off0 >= 0 && off0 + len0 <= len;

                return wrap(bytes, off + off0, len0);
            }

            // Copies the window out so the result no longer refers to the larger backing array.
            @Override public GridMongoByteBuffer trim() {
                return wrap(toArray());
            }

            @Override public void copyTo(byte[] arr, int off0) {
                System.arraycopy(bytes, off, arr, off0, len);
            }

            // Writes straight from the backing array, skipping the copy toArray would make.
            @Override public void writeTo(DataOutput out) throws IOException {
                out.writeInt(len);
                out.write(bytes, off, len);
            }
        };
    }

    /**
     * @param bytes Bytes.
     * @return Byte buffer.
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

            @Override public long getLong(int idx) {
                return GridMongoPrimitives.readLong(bytes, idx);
            }

            @Override public double getDouble(int idx) {
                return GridMongoPrimitives.readDouble(bytes, idx);
            }

            @Override public byte[] toArray() {
                // Returns the wrapped array itself; writes to it show through this buffer.
                return bytes;
            }

            @Override public GridMongoByteBuffer sub(int off, int len) {
                assert off >= 0 && off + len <= bytes.length;

                return GridMongoByteBuffer.wrap(bytes, off, len);
            }

            @Override public GridMongoByteBuffer trim() {
                // Already exactly sized, so nothing is copied.
                return this;
            }

            @Override public void copyTo(byte[] arr, int off) {
                System.arraycopy(bytes, 0, arr, off, bytes.length);
            }
        };
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoByteBuffer.class, this, "clsName", getClass().getName(), "size", size());
    }
}
