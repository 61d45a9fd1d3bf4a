/* Stand-in for the grid kernel's length-prefixed byte[] parser (kernel NIO server); the prefix is big-endian like GridNioServerBuffer's. */
package org.renvano.grid.util.nio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GridBufferedParser implements GridNioParser {
    private static final int BUF_META = GridNioSessionMetaKey.nextUniqueKey();

    private final boolean directBuf;

    /**
     * This stub ignores order and always writes a big-endian prefix, while the kernel parser uses
     * the given order.
     */
    public GridBufferedParser(boolean directBuf, ByteOrder order) {
        this.directBuf = directBuf;
    }

    @Override public byte[] decode(GridNioSession ses, ByteBuffer buf) {
        GridNioServerBuffer nioBuf = ses.meta(BUF_META);
        if (nioBuf == null)
            ses.addMeta(BUF_META, nioBuf = new GridNioServerBuffer());
        return nioBuf.read(buf);
    }

    @Override public ByteBuffer encode(GridNioSession ses, Object msg) {
        byte[] arr = (byte[])msg;
        ByteBuffer res = directBuf ? ByteBuffer.allocateDirect(arr.length + 4) : ByteBuffer.allocate(arr.length + 4);
        res.putInt(arr.length).put(arr).flip();
        return res;
    }
}
