/* Stand-in for the grid kernel's NIO filter: one link of the chain between the network and the listener (kernel NIO server). */
package org.renvano.grid.util.nio;

import org.renvano.grid.GridException;

public abstract class GridNioFilter {
    /** Next filter toward the listener. */
    GridNioFilter next;

    /** Server whose listener ends the chain. */
    GridNioServer<?> srv;

    /** Received data (a ByteBuffer at the network end, messages above the codec). */
    public void onMessageReceived(GridNioSession ses, Object msg) throws GridException {
        proceedMessageReceived(ses, msg);
    }

    /** @return The message to write, transformed for the filters below (toward the network). */
    public Object onSessionWrite(GridNioSession ses, Object msg) throws GridException {
        return msg;
    }

    protected void proceedMessageReceived(GridNioSession ses, Object msg) throws GridException {
        if (next != null)
            next.onMessageReceived(ses, msg);
        else
            srv.notifyListener(ses, msg);
    }
}
