/* Stand-in for the grid kernel's filter that checks a connection starts with the grid header bytes (kernel NIO server). */
package org.renvano.grid.util.nio;

import java.nio.ByteBuffer;
import org.renvano.grid.GridException;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.util.typedef.internal.U;

public class GridConnectionBytesVerifyFilter extends GridNioFilter {
    private static final int CNT_META = GridNioSessionMetaKey.nextUniqueKey();

    private final GridLogger log;

    public GridConnectionBytesVerifyFilter(GridLogger log) { this.log = log; }

    @Override public void onMessageReceived(GridNioSession ses, Object msg) throws GridException {
        ByteBuffer buf = (ByteBuffer)msg;
        Integer cnt = ses.meta(CNT_META);
        int i = cnt == null ? 0 : cnt;
        while (i < U.GG_HEADER.length && buf.hasRemaining()) {
            if (buf.get() != U.GG_HEADER[i++]) {
                U.warn(log, "Unknown connection detected (is some other software connecting to this port?) " +
                    "[rmtAddr=" + ses.remoteAddress() + ']');
                ses.close();
                return;
            }
        }
        ses.addMeta(CNT_META, i);
        if (buf.hasRemaining())
            proceedMessageReceived(ses, buf);
    }
}
