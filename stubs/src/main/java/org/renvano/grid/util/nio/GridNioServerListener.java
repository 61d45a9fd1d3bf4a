/* Stand-in for the grid kernel's NIO server listener (kernel NIO server). */
package org.renvano.grid.util.nio;

public interface GridNioServerListener<T> {
    void onConnected(GridNioSession ses);

    void onDisconnected(GridNioSession ses, Exception e);

    void onMessage(GridNioSession ses, T msg);

    void onSessionWriteTimeout(GridNioSession ses);

    void onSessionIdleTimeout(GridNioSession ses);
}
