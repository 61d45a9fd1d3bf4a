/*
 * Serves the MongoDB wire protocol over TCP: start binds a server socket, afterStart launches an
 * acceptor thread, and each accepted connection gets its own session thread that parses requests,
 * passes them to the wire handler, waits for the reply and writes it back. Parsing goes through a
 * Message view that counts the bytes left in the current request, over a BufferedReader that
 * refills one direct little-endian buffer from the channel. Per-collection execution metrics live
 * in each session under its own lock; a closing session merges them into deadSessMetrics, and
 * drops move them into droppedMetrics keyed by database name. The server monitor guards the
 * session set, whose null value marks a server that is stopped or never bound.
 */
package org.renvano.grid.kernal.processors.mongo.server;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.bson.BasicBSONObject;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.kernal.processors.cache.GridCacheIndexUpdateException;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoManager;
import org.renvano.grid.kernal.processors.mongo.GridMongoRuntimeException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.server.wire.GridMongoCommandHandler;
import org.renvano.grid.kernal.processors.mongo.server.wire.GridMongoWireHandler;
import org.renvano.grid.kernal.processors.mongo.server.wire.GridMongoWireHandlerImpl;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoDeleteRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoGetMoreRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoInsertRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoKillCursorsRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoMessageAdapter;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoMessageHeader;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoQueryRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoResponse;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoUpdateRequest;
import org.renvano.grid.lang.GridPair;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.spi.GridPortProtocol;
import org.renvano.grid.typedef.X;
import org.renvano.grid.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Internal MongoDB network listener. <p> This class is a wrapper over open port.
 * @see GridMongoWireHandler
 */
public class GridMongoServer extends GridMongoManager {
    /** Logger. */
    private final GridLogger log;

    /** */
    private AcceptorThread acceptor;

    /** */
    private GridMongoWireHandler hnd;

    /** */
    private int port;

    /** */
    private int bufSize;

    /** */
    private long slowCmdTimeout;

    /** */
    private Set<SessionThread> sess;

    /** */
    private final Map<GridMongoByteBuffer, GridMongoExecutionMetricsAdapter> deadSessMetrics = new HashMap<>();

    /** */
    private final Map<GridMongoByteBuffer, GridMongoExecutionMetricsAdapter> droppedMetrics = new HashMap<>();

    /**
     * Constructs processor.
     * @param log Logger.
     */
    public GridMongoServer(GridLogger log) {
        assert log != null;

        this.log = log;
    }

    /** {@inheritDoc} */
    @Override public synchronized void start(GridMongoContext ctx) throws GridException {
        // A start is refused once an acceptor has been created; the method is synchronized, so two
        // concurrent starts cannot both pass this check. After a failed bind the acceptor stays
        // null.
        if (acceptor != null)
            throw new GridMongoException("RenvaNo Mongo server has already started.");

        super.start(ctx);

        bufSize = ctx.config().getServerBufferSize();

        port = ctx.config().getServerPort();

        // The reply header and the document count are written into the output buffer before any
        // flush, so the buffer must hold them whole; sizes below 64 are refused.
        if (bufSize < 64)
            throw new GridException("Buffer size cannot be less than 64 [bufSize=" + bufSize + ']');

        String addr = ctx.config().getServerAddress();

        // The handler is created even if the bind below fails, but nothing calls it then, because
        // no acceptor or session is ever created.
        hnd = new GridMongoWireHandlerImpl(new GridMongoCommandHandler(ctx), ctx);

        InetAddress inetAddr = null;

        // With no configured address inetAddr stays null, and an InetSocketAddress with a null
        // address binds to the wildcard address, that is, to every local interface.
        if (addr != null) {
            try {
                inetAddr = InetAddress.getByName(addr);
            }
            catch (UnknownHostException e) {
                throw new GridMongoException(e);
            }
        }

        slowCmdTimeout = ctx.config().getSlowCommandExecutionTimeout();

        ServerSocketChannel sock = null;

        try {
            sock = ServerSocketChannel.open();

            sock.bind(new InetSocketAddress(inetAddr, port));

            if (log.isInfoEnabled())
                log.info("Mongo network server successfully bound to TCP port [port=" + port +
                    ", locHost=" + sock.socket().getInetAddress() + ']');

            // The port is registered under this class, which is the key beforeStop uses to
            // deregister it.
            ctx.kernal().ports().registerPort(port, GridPortProtocol.TCP, GridMongoServer.class);
        }
        catch (IOException ignored) {
            // A bind failure is only logged: start returns normally with acceptor and sess left
            // null, so afterStart starts nothing, beforeStop returns at once and the metrics
            // methods see no sessions.
            U.warn(log, "Failed to bind server socket to port: " + port);
            U.closeQuiet(sock);
            return;
        }

        // A non-null session set marks the server as running; sessions add themselves to it from
        // their own threads.
        sess = new HashSet<>();
        acceptor = new AcceptorThread(sock);
    }

    /** {@inheritDoc} */
    @Override public void afterStart() {
        // The acceptor thread is started only here, after startup, and only if start bound the
        // socket.
        if (acceptor != null)
            acceptor.start();
    }

    /** {@inheritDoc} */
    @Override public void beforeStop(boolean cancel, boolean wait) throws GridException {
        Collection<SessionThread> sessions;

        // Under the server lock the set is copied and then set to null, so any session thread that
        // starts later finds null and stops on its own.
        synchronized (this) {
            if (acceptor == null)
                return;

            ctx.kernal().ports().deregisterPorts(GridMongoServer.class);

            sessions = new ArrayList<>(sess);

            sess = null;
        }

        // Shutdown runs outside the lock: each session's finally block takes the server lock to
        // merge its metrics, so joining a session while holding the lock would block forever.
        try {
            // The acceptor is closed first, so no new connections arrive while the existing
            // sessions are interrupted.
            acceptor.shutdown(wait);

            for (SessionThread ses : sessions)
                ses.shutdown(wait);
        }
        catch (InterruptedException e) {
            throw new GridMongoException(e);
        }
    }

    /**
     * Returns metrics collected by this Mongo server.
     * @return Metrics.
     */
    public synchronized GridPair<Map<GridMongoByteBuffer, GridMongoExecutionMetricsAdapter>> metrics() {
        // Sums the metrics of live sessions and of already closed sessions into a fresh map per
        // collection name; the second element of the pair is the map of dropped-collection metrics
        // kept per database.
        Map<GridMongoByteBuffer, GridMongoExecutionMetricsAdapter> metrics = new HashMap<>();

        if (sess != null) {
            for (SessionThread ses : sess)
                ses.gatherMetrics(metrics);
        }

        mergeMetrics(deadSessMetrics, metrics);

        return new GridPair<>(metrics, droppedMetrics);
    }

    /**
     * Called when Mongo collection is dropped.
     * @param name Collection name.
     */
    public synchronized void onCollectionDropped(GridMongoByteBuffer name) {
        // The collection's metrics are removed from every live session and from the closed-session
        // totals and summed, so later metrics calls no longer list the collection while its counts
        // stay among the drops. For example, two sessions holding 3 and 5 inserts on it leave 8
        // inserts under its database entry.
        GridMongoExecutionMetricsAdapter dropped = new GridMongoExecutionMetricsAdapter();

        if (sess != null) {
            for (SessionThread ses : sess) {
                GridMongoExecutionMetricsAdapter m = ses.dropMetrics(name);

                if (m != null)
                    dropped.add(m);
            }
        }

        GridMongoExecutionMetricsAdapter m = deadSessMetrics.remove(name);

        if (m != null)
            dropped.add(m);

        // The key is the database part of the namespace as returned by GridMongoUtil.databaseName,
        // so drops of several collections of one database accumulate in one entry.
        GridMongoByteBuffer dbName = GridMongoByteBuffer.wrap(GridMongoUtil.databaseName(name.toArray()));

        GridMongoExecutionMetricsAdapter metrics = droppedMetrics.get(dbName);

        if (metrics == null)
            droppedMetrics.put(dbName, dropped);
        else
            metrics.add(dropped);
    }

    /**
     * Called when Mongo database is dropped.
     * @param name Database name.
     */
    public synchronized void onDatabaseDropped(GridMongoByteBuffer name) {
        // The entry is created if no collection of this database was dropped before; then only the
        // dropped flag is set, and counts merged by onCollectionDropped are kept.
        GridMongoExecutionMetricsAdapter metrics = droppedMetrics.get(name);

        if (metrics == null)
            droppedMetrics.put(name, metrics = new GridMongoExecutionMetricsAdapter());

        metrics.droppedDatabase(true);
    }

    /**
     * Resets accumulated metrics.
     */
    public synchronized void resetMetrics() {
        // Live session metrics are cleared under each session's own lock, and both server-side
        // maps are cleared under the server lock held by this method.
        if (sess != null) {
            for (SessionThread ses : sess)
                ses.resetMetrics();
        }

        deadSessMetrics.clear();
        droppedMetrics.clear();
    }

    /**
     * Creates Mongo error response.
     * @param th Error.
     * @return Error response.
     */
    static GridMongoResponse error(Throwable th) {
        // Builds a reply with the query-failed and await-capable flags and a single BSON document
        // whose errmsg is the exception class name and message joined by " : " and whose ok is
        // 0.0.
        return new GridMongoResponse(GridMongoResponse.FLAG_QUERY_FAILED | GridMongoResponse.FLAG_AWAIT_CAPABLE, 0L, 0)
            .add(GridMongoByteBuffer.wrap(GridMongoUtil.encodeObject(new BasicBSONObject(
                "errmsg",
                th.getClass().getName() + " : " + th.getMessage())
                    .append("ok", 0.0))));
    }

    /**
     * Merges metrics from one collection to another.
     * @param from Source metrics.
     * @param to Destination metrics.
     */
    private static void mergeMetrics(Map<GridMongoByteBuffer, GridMongoExecutionMetricsAdapter> from,
        Map<GridMongoByteBuffer, GridMongoExecutionMetricsAdapter> to) {

        assert from != null;
        assert to != null;

        // Adds each source entry into the destination and creates an empty adapter for names the
        // destination lacks; the source map is not changed.
        for (Map.Entry<GridMongoByteBuffer, GridMongoExecutionMetricsAdapter> e : from.entrySet()) {
            GridMongoExecutionMetricsAdapter m = to.get(e.getKey());

            if (m == null)
                to.put(e.getKey(), m = new GridMongoExecutionMetricsAdapter());

            m.add(e.getValue());
        }
    }

    /**
     * Reads single message from internal buffer.
     * @param reader Reader.
     * @return Message.
     * @throws IOException In case of error.
     */
    private static GridMongoMessageAdapter readMessage0(BufferedReader reader) throws IOException {
        // The length prefix is read with limit -1, which turns off readInt's bounds check. The
        // prefix counts its own four bytes, so the body view gets msgSize - 4.
        int msgSize = reader.readInt(-1);

        Message body = new Message(reader, msgSize - 4);

        // The rest of the standard header follows: the request ID, the ID this message answers and
        // the op code.
        int reqId = body.readInt();
        int respId = body.readInt();
        int opCode = body.readInt();

        GridMongoMessageAdapter msg;

        switch (opCode) {
            case GridMongoMessageHeader.OP_INSERT:
                // An insert holds flags and the namespace as a C string, then documents until the
                // body is used up.
                int flags = body.readInt();

                byte[] colName = body.readCString();

                ArrayList<byte[]> docs = new ArrayList<>();

                // Recomputes the total length from what was read, so the assertion below checks
                // that the documents filled the message exactly. For example, a three-byte
                // namespace and one 16-byte document give 20 + 3 + 1 + 16 = 40.
                int size = 4/*msgSize*/ + 4/*reqId*/ + 4/*respId*/ + 4/*opCode*/ + 4/*flags*/ + 
                    colName.length/*name*/ + 1/*terminator*/;

                while (body.available() > 0) {
                    byte[] doc = body.readDocBytes();

                    size += doc.length;

                    docs.add(doc);
                }

                assert size == msgSize : size + " " + msgSize;

                msg = new GridMongoInsertRequest(colName, flags, docs);

                break;

            case GridMongoMessageHeader.OP_QUERY:
                flags = body.readInt();

                colName = body.readCString();

                int skip = body.readInt();
                
                int ret = body.readInt();

                // readDocBytes returns null once no bytes are left, so a query without a field
                // selector yields a null fldSelector.
                byte[] qry = body.readDocBytes();

                byte[] fldSelector = body.readDocBytes();

                msg = new GridMongoQueryRequest(colName, flags, skip, ret, qry, fldSelector);

                break;

            case GridMongoMessageHeader.OP_GET_MORE:
                // The wire protocol places a reserved four-byte integer before the namespace in
                // get-more, update and delete messages, and before the count in kill-cursors; it
                // is skipped in each case.
                body.skip(4);

                colName = body.readCString();

                ret = body.readInt();

                long cursor = body.readLong();

                msg = new GridMongoGetMoreRequest(colName, ret, cursor);

                break;

            case GridMongoMessageHeader.OP_UPDATE:
                body.skip(4);

                colName = body.readCString();
                
                flags = body.readInt();

                byte[] selector = body.readDocBytes();

                byte[] update = body.readDocBytes();

                msg = new GridMongoUpdateRequest(colName, flags, selector, update);

                break;

            case GridMongoMessageHeader.OP_DELETE:
                body.skip(4);

                colName = body.readCString();

                flags = body.readInt();

                selector = body.readDocBytes();

                msg = new GridMongoDeleteRequest(colName, flags, selector);

                break;

            case GridMongoMessageHeader.OP_KILL_CURSORS:
                body.skip(4);

                int numOfCursors = body.readInt();

                // Each cursor ID takes eight bytes, so a negative count or one larger than the
                // bytes left divided by 8 is refused before the array is allocated. With 16 bytes
                // left, at most 2 IDs are accepted.
                if (numOfCursors < 0 || numOfCursors > body.available() / 8)
                    throw new IOException("Invalid number of cursors [num=" + numOfCursors +
                        ", available=" + body.available() + ']');

                long[] ids = new long[numOfCursors];

                for (int i = 0; i < numOfCursors; i++)
                    ids[i] = body.readLong();

                msg = new GridMongoKillCursorsRequest(ids);

                break;

            default:
                // An unknown op code ends the session: the IOException reaches the IOException
                // catch in SessionThread.run, which logs it and closes the connection.
                throw new IOException("Unknown opCode: " + opCode);
        }

        // The parsed header values are copied onto the request object, so that reply building and
        // metrics can read the op code and request ID from it.
        GridMongoMessageHeader hdr = msg.header();

        hdr.messageLength(msgSize);
        hdr.requestId(reqId);
        hdr.responseTo(respId);
        hdr.opCode(opCode);

        return msg;
    }

    /**
     * Accepts client connections and starts a session thread for each.
     */
    private class AcceptorThread extends Thread {
        /** */
        private final ServerSocketChannel sock;

        /** */
        private volatile boolean stop;

        /**
         * @param sock Server socket.
         */
        private AcceptorThread(ServerSocketChannel sock) {
            super("GG-MongoDB-Server");

            this.sock = sock;
        }

        /** {@inheritDoc} */
        @Override public void run() {
            try {
                // Session IDs start at 1 and are only touched by this thread.
                int id = 0;

                while (!stop) {
                    // Blocks until a client connects. Closing the channel from shutdown makes this
                    // call throw, which ends the loop through the catch below.
                    SocketChannel s = sock.accept();

                    // The session adds itself to the session set from its own run method, not
                    // here.
                    new SessionThread(++id, s).start();
                }
            }
            catch (IOException ignored) {
                // No-op.
            }
            finally {
                if (log.isInfoEnabled())
                    log.info("Closing RenvaNo Mongo server socket.");

                U.closeQuiet(sock);
            }
        }

        /**
         * @param await Whether to await or not in order to complete shutdown.
         * @throws InterruptedException In case of interrupt.
         */
        public void shutdown(boolean await) throws InterruptedException {
            if (log.isInfoEnabled())
                log.info("Shutting down MongoDB network server on port: " + port);

            // The flag alone cannot wake a thread blocked in accept, hence the close right after
            // it.
            stop = true;

            U.closeQuiet(sock);

            if (await)
                join();
        }
    }

    /**
     * Serves a single client connection.
     */
    private class SessionThread extends Thread implements GridMongoSession {
        /** */
        private final SocketChannel sock;

        /** */
        private volatile boolean stop;

        /** */
        private Exception last;

        /** */
        private Exception prev;

        /** */
        private final int id;

        /** */
        private final Map<GridMongoByteBuffer, GridMongoExecutionMetricsAdapter> metrics = new HashMap<>();

        /** */
        private final Lock metricsLock = new ReentrantLock();

        /**
         * @param id Session id.
         * @param sock Socket.
         */
        private SessionThread(int id, SocketChannel sock) {
            super(
                "renvano-mongo-ses-#" + id + "%" +
                ctx.kernal().gridName() + "-" +
                sock.socket().getRemoteSocketAddress());

            this.sock = sock;
            this.id = id;
        }

        /** {@inheritDoc} */
        @Override public int id() {
            return id;
        }

        /** {@inheritDoc} */
        @Override public InetSocketAddress getClientAddress() {
            return (InetSocketAddress)sock.socket().getRemoteSocketAddress();
        }

        /** {@inheritDoc} */
        @Override public void setLastError(Exception last) {
            // last holds the error of the most recent request and is cleared by a successful one,
            // while prev keeps the latest non-null error until resetError clears both.
            this.last = last;

            if (last != null)
                prev = last;
        }

        /** {@inheritDoc} */
        @Override public Exception getLastError() {
            return last;
        }

        /** {@inheritDoc} */
        @Override public Exception getPreviousError() {
            return prev;
        }

        /** {@inheritDoc} */
        @Override public void resetError() {
            last = prev = null;
        }

        /** {@inheritDoc} */
        @Override public void run() {
            Set<SessionThread> sessions;

            synchronized (GridMongoServer.this) {
                // Registration happens under the server lock. If beforeStop has already cleared
                // the set, the loop below never runs and the finally block skips the metrics
                // merge.
                sessions = sess;

                if (sessions == null)
                    stop = true;
                else
                    sessions.add(this);

            }

            // Each session owns two direct buffers of the configured size; the wire protocol is
            // little-endian, so both buffers are switched to that byte order.
            ByteBuffer inBuf = ByteBuffer.allocateDirect(bufSize);

            inBuf.order(ByteOrder.LITTLE_ENDIAN);

            ByteBuffer outBuf = ByteBuffer.allocateDirect(bufSize);

            outBuf.order(ByteOrder.LITTLE_ENDIAN);

            try {
                // Constructing the reader blocks until the client sends its first bytes.
                BufferedReader reader = new BufferedReader(sock, inBuf);

                if (log.isInfoEnabled())
                    log.info("Accepted RenvaNo Mongo connection from: " + getClientAddress());

                sock.socket().setTcpNoDelay(ctx.config().isTcpNoDelay());

                // Replies are numbered per session starting at 1; the counter advances only when a
                // reply is actually sent.
                int msgId = 0;

                while (!stop) {
                    GridMongoMessageAdapter msg = readMessage0(reader);

                    assert msg != null;

                    if (log.isDebugEnabled())
                        log.debug("Processing message: " + msg);

                    GridMongoResponse res = null;

                    // Only GridException and GridMongoRuntimeException are handled per request;
                    // any other exception from the handler leaves the loop and closes the
                    // connection.
                    try {
                        long start = U.currentTimeMillis();

                        // The handler returns null for requests that get no reply; otherwise the
                        // thread waits on the future, so a session handles one request at a time.
                        GridFuture<GridMongoResponse> fut = hnd.onMessage(this, msg);

                        res = fut == null ? null : fut.get();

                        // The time covers handling and waiting, not parsing or writing the reply;
                        // anything longer than slowCmdTimeout milliseconds is logged as a warning.
                        long time = U.currentTimeMillis() - start;

                        if (time > slowCmdTimeout)
                            U.warn(log, "Command execution is too long (" + time + "ms): " + msg);

                        updateMetrics(msg, false, time);

                        // A successful request clears the last error unless its reply asks to keep
                        // it; prev is not touched here.
                        if (res == null || !res.keepLastError())
                            setLastError(null);
                    }
                    catch (GridException | GridMongoRuntimeException ex) {
                        // Failures are counted without a duration.
                        updateMetrics(msg, true, 0);

                        setLastError(ex);

                        String msgStr;

                        // toString on the request can itself throw, so a fixed text is logged in
                        // its place.
                        try {
                            msgStr = msg.toString();
                        }
                        catch (Exception e) {
                            msgStr = "Failed to parse Mongo message.";

                            U.error(log, msgStr, e);
                        }

                        // Failures with GridCacheIndexUpdateException anywhere in the cause chain,
                        // which the log text calls unique key violations, go to debug only; all
                        // others are logged as errors.
                        if (!X.hasCause(ex, GridCacheIndexUpdateException.class))
                            U.error(log, "Failed to process Mongo message: " + msgStr, ex);
                        else {
                            if (log.isDebugEnabled())
                                log.debug("Failed to process Mongo message (unique key violation) [msg="
                                    + msgStr + ", err=" + ex.getMessage() + ']');
                        }

                        // For other op codes res stays null, so nothing is written back and the
                        // error is kept only as the session's last error.
                        int opCode = msg.header().opCode();

                        // Only query and get-more requests are answered with an error reply.
                        if (opCode == GridMongoMessageHeader.OP_QUERY || opCode == GridMongoMessageHeader.OP_GET_MORE)
                            res = GridMongoServer.error(ex);
                    }

                    if (res != null) {
                        if (log.isDebugEnabled())
                            log.debug("Sending response: " + res);

                        GridMongoMessageHeader hdr = res.header();

                        // The reply points to the request's ID and gets its own increasing ID.
                        hdr.responseTo(msg.header().requestId());

                        msgId++;

                        hdr.requestId(msgId);

                        // The whole reply goes through outBuf: header and document count first,
                        // then each document, flushing to the socket whenever the buffer fills.
                        outBuf.clear();

                        res.writeHeaderTo(outBuf);

                        Collection<GridMongoByteBuffer> docs = res.documents();

                        if (docs != null) {
                            outBuf.putInt(docs.size());

                            for (GridMongoByteBuffer doc : docs) {
                                // The previous document may have filled the buffer exactly, so it
                                // is flushed before the next one starts.
                                if (!outBuf.hasRemaining()) {
                                    outBuf.flip();

                                    // Accepted channels are in blocking mode by default, and a
                                    // blocking write sends every remaining byte, which the
                                    // assertion after it relies on.
                                    sock.write(outBuf);

                                    assert !outBuf.hasRemaining();

                                    outBuf.clear();
                                }

                                ByteBuffer buf = doc.toBuffer();

                                // A document that fits is copied whole; otherwise it goes in
                                // chunks of whatever space is left, with a flush between chunks.
                                // With 10 bytes free and a 30-byte document, 10 bytes leave with
                                // the current buffer and the other 20 start the next one.
                                if (outBuf.remaining() >= buf.remaining())
                                    outBuf.put(buf);
                                else {
                                    int cnt = 0;

                                    while (cnt < buf.limit()) {
                                        if (!outBuf.hasRemaining()) {
                                            outBuf.flip();

                                            sock.write(outBuf);

                                            assert !outBuf.hasRemaining();

                                            outBuf.clear();
                                        }

                                        assert outBuf.hasRemaining();

                                        // cnt counts the document's bytes already copied; the copy
                                        // reads the buffer's backing array directly, starting from
                                        // its array offset.
                                        int toCp = Math.min(buf.limit() - cnt, outBuf.remaining());

                                        outBuf.put(buf.array(), buf.arrayOffset() + cnt, toCp);

                                        cnt += toCp;
                                    }
                                }
                            }
                        }
                        else
                            outBuf.putInt(0);

                        // Flushes whatever is left of the reply.
                        outBuf.flip();

                        if (outBuf.hasRemaining())
                            sock.write(outBuf);

                        assert !outBuf.hasRemaining();
                    }
                }
            }
            catch (EOFException | ClosedByInterruptException e) {
                // EOF means the client closed the connection, and ClosedByInterruptException comes
                // from shutdown interrupting a blocked read; both are expected and only logged at
                // debug level.
                if (log.isDebugEnabled())
                    log.debug("Connection has been closed: " + e);
            }
            catch (SocketException ignored) {
                // Other socket failures, such as an abrupt disconnect, are warnings; any remaining
                // I/O error, including a malformed or unknown request, is logged as an error.
                U.warn(log, "Mongo client unexpectedly disconnected: " + getClientAddress());
            }
            catch (IOException e) {
                U.error(log, "Failed to communicate with Mongo client: " + getClientAddress(), e);
            }
            catch (Exception e) {
                U.error(log, "Unexpected exception.", e);
            }
            catch (Error e) {
                U.error(log, "Failed to communicate with Mongo client: " + getClientAddress(), e);

                // Errors are logged and rethrown; the finally block still closes the socket and
                // merges the metrics.
                throw e;
            }
            finally {
                if (log.isInfoEnabled())
                    log.info("Closing RenvaNo Mongo connection from: " + getClientAddress());

                U.closeQuiet(sock);

                // Only a registered session merges its metrics into deadSessMetrics, so its totals
                // outlive the connection, and leaves the set it joined. This runs under the server
                // lock that metrics and the drop callbacks also take, and no further updates can
                // come from this thread at that point.
                if (sessions != null) {
                    synchronized (GridMongoServer.this) {
                        mergeMetrics(metrics, deadSessMetrics);

                        sessions.remove(this);
                    }
                }
            }
        }

        /**
         * Gathers metrics.
         * @param res Resulting metrics.
         */
        public void gatherMetrics(Map<GridMongoByteBuffer, GridMongoExecutionMetricsAdapter> res) {
            assert res != null;

            // The session lock keeps updateMetrics on the session thread from changing the map
            // while it is read.
            metricsLock.lock();

            try {
                mergeMetrics(metrics, res);
            }
            finally {
                metricsLock.unlock();
            }
        }

        /**
         * @param name Collection name to drop.
         * @return Removed metrics.
         */
        public GridMongoExecutionMetricsAdapter dropMetrics(GridMongoByteBuffer name) {
            assert name != null;

            metricsLock.lock();

            try {
                // Returns null when this session never recorded anything for the collection.
                return metrics.remove(name);
            }
            finally {
                metricsLock.unlock();
            }
        }

        /**
         * Resets metrics.
         */
        public void resetMetrics() {
            metricsLock.lock();

            try {
                metrics.clear();
            }
            finally {
                metricsLock.unlock();
            }
        }

        /**
         * Shutdown session.
         * @param await Whether to await or not in order to complete shutdown.
         * @throws InterruptedException If thread was interrupted.
         */
        public void shutdown(boolean await) throws InterruptedException {
            // Setting stop would not wake a thread blocked in a channel read. Interrupting it
            // closes the channel and makes the read throw ClosedByInterruptException, which run
            // treats as a normal close.
            stop = true;

            interrupt();

            if (await)
                join();
        }

        /**
         * Updates metrics.
         * @param msg Message.
         * @param failed Failed flag.
         * @param time Execution time in milliseconds.
         */
        private void updateMetrics(GridMongoMessageAdapter msg,
            boolean failed,
            long time) {
            // Only update, insert, query and delete carry a namespace here; get-more and
            // kill-cursors leave name null and are not counted.
            int op = msg.header().opCode();

            byte[] name = null;

            switch (op) {
                case GridMongoMessageHeader.OP_UPDATE:
                    name = ((GridMongoUpdateRequest)msg).fullCollectionName();

                    break;

                case GridMongoMessageHeader.OP_INSERT:
                    name = ((GridMongoInsertRequest)msg).fullCollectionName();

                    break;

                case GridMongoMessageHeader.OP_QUERY:
                    name = ((GridMongoQueryRequest)msg).fullCollectionName();

                    break;

                case GridMongoMessageHeader.OP_DELETE:
                    name = ((GridMongoDeleteRequest)msg).fullCollectionName();

                    break;
            }

            // Names that GridMongoUtil reports as command or system-index namespaces are not
            // counted either.
            if (name == null || GridMongoUtil.endsWithCmd(name) || GridMongoUtil.endsWithSystemIndexes(name))
                return;

            GridMongoByteBuffer wrappedName = GridMongoByteBuffer.wrap(name);

            metricsLock.lock();

            try {
                // An adapter is created on the first use of a collection name. Failures are
                // counted without timing, and successes are counted by operation kind with their
                // time.
                GridMongoExecutionMetricsAdapter m = metrics.get(wrappedName);

                if (m == null)
                    metrics.put(wrappedName, m = new GridMongoExecutionMetricsAdapter());

                if (failed)
                    m.onFailure();
                else {
                    switch (op) {
                        case GridMongoMessageHeader.OP_UPDATE:
                            m.onUpdate(time);

                            break;

                        case GridMongoMessageHeader.OP_INSERT:
                            m.onInsert(time);

                            break;

                        case GridMongoMessageHeader.OP_QUERY:
                            m.onQuery(time);

                            break;

                        case GridMongoMessageHeader.OP_DELETE:
                            m.onRemove(time);

                            break;
                    }
                }
            }
            finally {
                metricsLock.unlock();
            }
        }
    }

    /**
     * Reads fields of a single message while tracking the bytes left in it.
     */
    private static class Message {
        /** */
        private final BufferedReader reader;

        /** */
        private int limit;

        /**
         * @param reader Reader.
         * @param limit Msg size.
         */
        Message(BufferedReader reader, int limit) {
            this.reader = reader;
            // limit is the number of message bytes not yet read; each reader call gets it as its
            // bound, and the bytes consumed are then subtracted.
            this.limit = limit;
        }

        /**
         * @return As C String.
         * @throws IOException In case of error.
         */
        byte[] readCString() throws IOException {
            byte[] str = reader.readCString(limit);

            // The terminator counts too, so a two-byte name consumes three bytes.
            limit -= str.length + 1;

            return str;
        }

        /**
         * @return Int.
         * @throws IOException In case of error.
         */
        int readInt() throws IOException {
            int i = reader.readInt(limit);

            limit -= 4;

            return i;
        }

        /**
         * @return Long.
         * @throws IOException In case of error.
         */
        long readLong() throws IOException {
            long i = reader.readLong(limit);

            limit -= 8;

            return i;
        }

        /**
         * @return Mongo document.
         * @throws IOException In case of error.
         */
        byte[] readDocBytes() throws IOException {
            // A used-up message gives null rather than an error, so a trailing optional document
            // may be absent.
            if (available() == 0)
                return null;

            byte[] res = reader.readDocBytes(limit);

            limit -= res.length;

            return res;
        }

        /**
         * @param num Number of bytes to skip.
         * @throws IOException In case of error.
         */
        void skip(int num) throws IOException {
            reader.skip(num, limit);

            limit -= num;
        }

        /**
         * @return Available bytes number.
         */
        int available() {
            return limit;
        }
    }

    /**
     * Buffered reader over a socket channel.
     */
    private static class BufferedReader {
        /** */
        private static final byte[] EMPTY = new byte[] {};

        /** */
        private final SocketChannel sock;

        /** */
        private final ByteBuffer buf;

        /**
         * @param sock Socket channel.
         * @param buf Initial input data buffer.
         * @throws IOException In case of error.
         */
        BufferedReader(SocketChannel sock, ByteBuffer buf) throws IOException {
            this.sock = sock;
            this.buf = buf;

            // buf is kept in read mode, with the unread data between position and limit. The first
            // fill needs at least one byte and so blocks until the client writes.
            read(1);
        }

        /**
         * @param limit Limit.
         * @return String.
         * @throws IOException In case of error.
         */
        byte[] readCString(int limit) throws IOException {
            // Scans the buffered bytes for the zero terminator and counts each other byte against
            // limit, so a name cannot run past the end of the message.
            int pos0 = buf.position();

            boolean found = false;

            while (buf.hasRemaining()) {
                if (buf.get() == 0) {
                    found = true;

                    break;
                }

                if (--limit == 0)
                    throw new IOException();
            }

            // The name crosses the end of the buffered data: compaction moves it to the front,
            // more bytes are read, and scanning resumes at cp, right after the bytes already
            // checked.
            if (!found) {
                buf.position(pos0);
                buf.compact();

                int cp = buf.position();

                pos0 = 0;

                read(1);

                buf.position(cp);
                
                for (;;) {
                    while (buf.hasRemaining()) {
                        if (buf.get() == 0) {
                            found = true;

                            break;
                        }

                        if (--limit == 0)
                            throw new IOException();
                    }

                    if (found)
                        break;
                    else {
                        // When the buffer is already full of name bytes with no terminator, there
                        // is no room to read more, so the name is refused.
                        if (buf.limit() == buf.capacity())
                            throw new IOException("Failed to read CString from buffer: " + buf.capacity());

                        cp = buf.position();

                        // Opening the limit up to the capacity lets read append after the data
                        // already in the buffer.
                        buf.limit(buf.capacity());

                        read(1);

                        buf.position(cp);
                    }
                }
            }

            // len leaves out the terminator. The bytes are then copied from pos0, and the
            // terminator is consumed; a zero-length name returns the shared empty array.
            int len = buf.position() - pos0 - 1;

            if (len == 0)
                return EMPTY;

            byte[] res = new byte[len];

            buf.position(pos0);
            buf.get(res, 0, len);
            buf.get();

            return res;
        }

        /**
         * @param limit Limit.
         * @return Int.
         * @throws IOException In case of error.
         */
        int readInt(int limit) throws IOException {
            // A positive limit below four cannot hold an int; the length prefix passes -1 to skip
            // this check.
            if (limit > 0 && limit < 4)
                throw new IOException();

            int cnt = buf.remaining();

            // With fewer than four bytes buffered, compaction keeps them at the front and read
            // fetches at least the missing ones. With two left, they move to offsets 0 and 1 and
            // at least two more bytes are read.
            if (cnt < 4) {
                buf.compact();

                read(4 - cnt);
            }

            return buf.getInt();
        }

        /**
         * @param limit Limit.
         * @return Long.
         * @throws IOException In case of error.
         */
        long readLong(int limit) throws IOException {
            if (limit > 0 && limit < 4)
                throw new IOException();

            int cnt = buf.remaining();

            // The same refill as in readInt, for eight bytes.
            if (cnt < 8) {
                buf.compact();

                read(8 - cnt);
            }

            return buf.getLong();
        }

        /**
         * @param limit Limit.
         * @return Byte array.
         * @throws IOException In case of error.
         */
        @Nullable byte[] readDocBytes(int limit) throws IOException {
            if (limit == 0)
                return null;

            // A BSON document starts with its total length as an int32 that includes these four
            // bytes, so the position is stepped back and the returned array holds the whole
            // document, prefix included.
            int len = readInt(limit);

            buf.position(buf.position() - 4);

            // A negative length, or one past the end of the message, is refused before the array
            // is allocated.
            if (len < 0 || len > limit)
                throw new IOException("No bytes to read [len=" + len + ", limit=" + limit + ']');

            byte[] res = new byte[len];

            int read = 0;

            // Copies from the buffer and refills it from the start whenever it runs dry: a
            // 100-byte document with 30 bytes buffered takes those 30, then reads again for the
            // other 70.
            while (read < len) {
                if (buf.remaining() == 0) {
                    buf.clear();

                    read(1);
                }

                int remaining = Math.min(buf.remaining(), len - read);

                buf.get(res, read, remaining);

                read += remaining;
            }

            return res;
        }

        /**
         * @param num Number to skip.
         * @param limit Limit.
         * @throws IOException In case of error.
         */
        void skip(int num, int limit) throws IOException {
            // Only the four-byte reserved field is ever skipped, as the assertion states.
            assert num == 4;

            if (num > limit)
                throw new IOException();

            int remaining = buf.remaining();

            // If the field straddles the end of the buffered data, the buffered part is dropped,
            // at least the rest is read, and the position moves past it. With one byte buffered,
            // three more are read and the position is set to 3.
            if (remaining < num) {
                buf.clear();

                int toSkip = num - remaining;

                read(toSkip);

                buf.position(toSkip);
            }
            else
                buf.position(buf.position() + num);
        }

        /**
         * @param min Min bytes to read.
         * @throws IOException In case of error.
         */
        private void read(int min) throws IOException {
            // buf must be in write mode here, with room for min more bytes after its position,
            // where sock.read appends.
            assert buf.capacity() - buf.position() >= min;

            int totalRead = 0;

            while (totalRead < min) {
                int read = sock.read(buf);

                // End of stream, even in the middle of a message, ends the session through
                // EOFException.
                if (read == -1)
                    throw new EOFException();

                totalRead += read;
            }

            // Flipping returns the buffer to read mode, with position 0 and limit at the end of
            // all buffered data.
            buf.flip();
        }
    }
}
