/* Stand-in for the grid kernel's NIO frame buffer: collects one length-prefixed frame (4-byte big-endian length) (kernel NIO server). */
package org.renvano.grid.util.nio;

import java.nio.ByteBuffer;

public class GridNioServerBuffer {
    private final byte[] hdr = new byte[4];
    private int hdrCnt;
    private byte[] data;
    private int cnt;

    public void reset() {
        hdrCnt = 0;
        data = null;
        cnt = 0;
    }

    /** @return The frame's bytes once whole, else {@code null} (all of the buffer was consumed). */
    public byte[] read(ByteBuffer buf) {
        while (hdrCnt < 4 && buf.hasRemaining())
            hdr[hdrCnt++] = buf.get();
        if (hdrCnt < 4)
            return null;
        if (data == null)
            data = new byte[((hdr[0] & 0xFF) << 24) | ((hdr[1] & 0xFF) << 16) | ((hdr[2] & 0xFF) << 8) | (hdr[3] & 0xFF)];
        int n = Math.min(buf.remaining(), data.length - cnt);
        buf.get(data, cnt, n);
        cnt += n;
        if (cnt < data.length)
            return null;
        byte[] res = data;
        reset();
        return res;
    }
}
