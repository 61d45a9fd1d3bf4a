/* Stand-in for the grid kernel's codec filter: bytes to messages with a parser, and back (kernel NIO server). */
package org.renvano.grid.util.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import org.renvano.grid.GridException;
import org.renvano.grid.logger.GridLogger;

public class GridNioCodecFilter extends GridNioFilter {
    private final GridNioParser parser;

    public GridNioCodecFilter(GridNioParser parser, GridLogger log, boolean directMode) { this.parser = parser; }

    @Override public void onMessageReceived(GridNioSession ses, Object msg) throws GridException {
        ByteBuffer buf = (ByteBuffer)msg;
        try {
            while (buf.hasRemaining()) {
                Object res = parser.decode(ses, buf);
                if (res == null)
                    break;
                proceedMessageReceived(ses, res);
            }
        }
        catch (IOException e) {
            throw new GridException("Failed to decode message: " + ses, e);
        }
    }

    @Override public Object onSessionWrite(GridNioSession ses, Object msg) throws GridException {
        try {
            return parser.encode(ses, msg);
        }
        catch (IOException e) {
            throw new GridException("Failed to encode message: " + ses, e);
        }
    }
}
