/* Stand-in for the grid kernel's byte array output stream that exposes its array and may reserve leading bytes (kernel API). */
package org.renvano.grid.util.io;

import java.io.ByteArrayOutputStream;

public class GridByteArrayOutputStream extends ByteArrayOutputStream {
    public GridByteArrayOutputStream(int cap) { super(cap); }

    /** @param reserved Leading bytes left free (counted in size()). */
    public GridByteArrayOutputStream(int cap, int reserved) {
        super(Math.max(cap, reserved));
        count = reserved;
    }

    /** @return The bytes written: the internal array when it is full, else a copy of its first size() bytes. */
    public byte[] internalArray() { return count == buf.length ? buf : toByteArray(); }
}
