/* Stand-in for the grid kernel's NIO session: one accepted connection with its metadata and write queue (kernel NIO server). */
package org.renvano.grid.util.nio;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayDeque;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import org.renvano.grid.GridException;
import org.renvano.grid.util.typedef.internal.U;

public class GridNioSession {
    private final GridNioServer<?> srv;
    final SocketChannel ch;
    final SelectionKey key;
    private final InetSocketAddress rmtAddr;
    private final Map<Integer, Object> meta = new ConcurrentHashMap<>();
    final Queue<ByteBuffer> writeQueue = new ArrayDeque<>();
    volatile boolean readsPaused;
    volatile long lastActivity = U.currentTimeMillis();
    volatile boolean closed;

    GridNioSession(GridNioServer<?> srv, SocketChannel ch, SelectionKey key) {
        this.srv = srv;
        this.ch = ch;
        this.key = key;
        rmtAddr = (InetSocketAddress)ch.socket().getRemoteSocketAddress();
    }

    public InetSocketAddress remoteAddress() { return rmtAddr; }

    @SuppressWarnings("unchecked")
    public <T> T meta(int key) { return (T)meta.get(key); }

    /** @return The previous value. */
    @SuppressWarnings("unchecked")
    public <T> T addMeta(int key, T val) { return (T)meta.put(key, val); }

    /** Queues a message; it is encoded by the filters and written by the server thread. */
    public void send(Object msg) {
        if (closed)
            return;
        try {
            ByteBuffer buf = (ByteBuffer)srv.encode(this, msg);
            synchronized (writeQueue) {
                writeQueue.add(buf);
            }
            srv.wakeup();
        }
        catch (GridException e) {
            srv.log().error("Failed to send message: " + this, e);
        }
    }

    public void close() { srv.close(this, null); }

    void pauseReads(boolean pause) {
        if (readsPaused != pause) {
            readsPaused = pause;
            srv.wakeup();
        }
    }

    @Override public String toString() { return "GridNioSession [rmtAddr=" + rmtAddr + ", closed=" + closed + ']'; }
}
