/* Stand-in for the grid kernel's NIO message parser (kernel NIO server). */
package org.renvano.grid.util.nio;

import java.io.IOException;
import java.nio.ByteBuffer;
import org.renvano.grid.GridException;

public interface GridNioParser {
    /** @return A whole message, or {@code null} if the buffer holds only part of one. */
    Object decode(GridNioSession ses, ByteBuffer buf) throws IOException, GridException;

    ByteBuffer encode(GridNioSession ses, Object msg) throws IOException, GridException;
}
