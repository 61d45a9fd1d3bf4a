/* Stand-in for the grid kernel's NIO TCP server: a selector thread over real sockets, a filter chain, a listener (kernel NIO server). */
package org.renvano.grid.util.nio;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import org.renvano.grid.GridException;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.util.typedef.internal.U;

public class GridNioServer<T> {
    private final GridNioServerListener<T> lsnr;
    private final GridNioFilter[] filters;
    private final GridLogger log;
    private final String gridName;
    private final long idleTimeout;
    private final boolean tcpNoDelay;
    private final Selector selector;
    private final ServerSocketChannel srvCh;
    private final Collection<GridNioSession> sessions = ConcurrentHashMap.newKeySet();
    private volatile boolean stopped;
    private Thread thread;

    public static <T> Builder<T> builder() { return new Builder<>(); }

    private GridNioServer(Builder<T> b) throws GridException {
        lsnr = b.lsnr;
        filters = b.filters;
        log = b.log;
        gridName = b.gridName;
        idleTimeout = b.idleTimeout;
        tcpNoDelay = b.tcpNoDelay;
        // filters[0] is next to the listener, the last one next to the network.
        for (int i = 0; i < filters.length; i++) {
            filters[i].srv = this;
            filters[i].next = i > 0 ? filters[i - 1] : null;
        }
        try {
            selector = Selector.open();
            srvCh = ServerSocketChannel.open();
            srvCh.configureBlocking(false);
            srvCh.bind(new InetSocketAddress(b.addr, b.port));
            srvCh.register(selector, SelectionKey.OP_ACCEPT);
        }
        catch (IOException e) {
            throw new GridException("Failed to bind to address [addr=" + b.addr + ", port=" + b.port + ']', e);
        }
    }

    public void start() {
        thread = new GridThread(gridName, "nio-acceptor", new Runnable() {
            @Override public void run() {
                loop();
            }
        });
        thread.start();
    }

    public void stop() {
        stopped = true;
        selector.wakeup();
        U.join(thread, log);
        for (GridNioSession ses : sessions)
            close(ses, null);
        U.closeQuiet(selector);
        U.closeQuiet(srvCh);
    }

    GridLogger log() { return log; }

    void wakeup() { selector.wakeup(); }

    Object encode(GridNioSession ses, Object msg) throws GridException {
        for (GridNioFilter f : filters)
            msg = f.onSessionWrite(ses, msg);
        return msg;
    }

    @SuppressWarnings("unchecked")
    void notifyListener(GridNioSession ses, Object msg) {
        lsnr.onMessage(ses, (T)msg);
    }

    void close(GridNioSession ses, Exception e) {
        if (ses.closed)
            return;
        ses.closed = true;
        sessions.remove(ses);
        ses.key.cancel();
        U.closeQuiet(ses.ch);
        lsnr.onDisconnected(ses, e);
    }

    private void loop() {
        ByteBuffer readBuf = ByteBuffer.allocate(8192);
        while (!stopped) {
            try {
                for (GridNioSession ses : sessions) {
                    if (!ses.key.isValid())
                        continue;
                    boolean write;
                    synchronized (ses.writeQueue) {
                        write = !ses.writeQueue.isEmpty();
                    }
                    ses.key.interestOps((ses.readsPaused ? 0 : SelectionKey.OP_READ) | (write ? SelectionKey.OP_WRITE : 0));
                    if (idleTimeout > 0 && U.currentTimeMillis() - ses.lastActivity > idleTimeout) {
                        ses.lastActivity = U.currentTimeMillis();
                        lsnr.onSessionIdleTimeout(ses);
                    }
                }
                selector.select(1000);
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    it.remove();
                    if (!key.isValid())
                        continue;
                    if (key.isAcceptable()) {
                        SocketChannel ch = srvCh.accept();
                        if (ch == null)
                            continue;
                        ch.configureBlocking(false);
                        ch.socket().setTcpNoDelay(tcpNoDelay);
                        SelectionKey sesKey = ch.register(selector, SelectionKey.OP_READ);
                        GridNioSession ses = new GridNioSession(this, ch, sesKey);
                        sesKey.attach(ses);
                        sessions.add(ses);
                        lsnr.onConnected(ses);
                        continue;
                    }
                    GridNioSession ses = (GridNioSession)key.attachment();
                    try {
                        if (key.isReadable()) {
                            readBuf.clear();
                            int n = ses.ch.read(readBuf);
                            if (n < 0) {
                                close(ses, null);
                                continue;
                            }
                            ses.lastActivity = U.currentTimeMillis();
                            readBuf.flip();
                            filters[filters.length - 1].onMessageReceived(ses, readBuf);
                        }
                        if (key.isValid() && key.isWritable()) {
                            synchronized (ses.writeQueue) {
                                while (!ses.writeQueue.isEmpty()) {
                                    ByteBuffer buf = ses.writeQueue.peek();
                                    ses.ch.write(buf);
                                    if (buf.hasRemaining())
                                        break;
                                    ses.writeQueue.poll();
                                }
                            }
                        }
                    }
                    catch (IOException | GridException e) {
                        close(ses, e instanceof IOException ? (IOException)e : new IOException(e));
                    }
                }
            }
            catch (IOException | RuntimeException e) {
                if (!stopped)
                    U.error(log, "NIO server loop failed.", e);
            }
        }
    }

    public static class Builder<T> {
        private InetAddress addr;
        private int port;
        private GridNioServerListener<T> lsnr;
        private GridNioFilter[] filters = new GridNioFilter[0];
        private GridLogger log;
        private String gridName;
        private long idleTimeout;
        private boolean tcpNoDelay = true;

        public Builder<T> address(InetAddress addr) { this.addr = addr; return this; }
        public Builder<T> port(int port) { this.port = port; return this; }
        public Builder<T> listener(GridNioServerListener<T> lsnr) { this.lsnr = lsnr; return this; }
        public Builder<T> filters(GridNioFilter... filters) { this.filters = filters; return this; }
        public Builder<T> logger(GridLogger log) { this.log = log; return this; }
        /**
         * In this stub, selectorCount, sendQueueLimit, byteOrder, directBuffer and writeTimeout
         * ignore their arguments. One selector thread serves every session, the write queue has no
         * limit, and onSessionWriteTimeout is never called, whereas the kernel server applies
         * these settings.
         */
        public Builder<T> selectorCount(int cnt) { return this; }
        public Builder<T> sendQueueLimit(int lim) { return this; }
        public Builder<T> gridName(String gridName) { this.gridName = gridName; return this; }
        public Builder<T> byteOrder(ByteOrder order) { return this; }
        public Builder<T> tcpNoDelay(boolean tcpNoDelay) { this.tcpNoDelay = tcpNoDelay; return this; }
        public Builder<T> directBuffer(boolean direct) { return this; }
        public Builder<T> idleTimeout(long timeout) { this.idleTimeout = timeout; return this; }
        public Builder<T> writeTimeout(long timeout) { return this; }

        public GridNioServer<T> build() throws GridException { return new GridNioServer<>(this); }
    }
}
