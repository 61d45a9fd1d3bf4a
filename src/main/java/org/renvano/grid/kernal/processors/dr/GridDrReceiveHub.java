/*
 * Receives replication traffic from remote data centers over a TCP NIO server and writes it into
 * local caches through data loaders. start resolves the bind address, marshals the ping reply once
 * and tries to bind; if the port is busy, a binder thread keeps retrying every REBIND_FREQ ms.
 * Each incoming byte message reaches NioListener, which enters the busy lock, unmarshals it and
 * dispatches on its type: a handshake records the sender's data center ID on the session, a batch
 * needs that ID and is loaded then answered, and a ping gets the cached reply. stop blocks the
 * busy lock so later messages are ignored, closes the loaders and shuts down the binder, server
 * and worker pool.
 */
package org.renvano.grid.kernal.processors.dr;

import java.io.IOException;
import java.io.Serializable;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.renvano.grid.GridDataLoader;
import org.renvano.grid.GridException;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.dr.GridDrReceiveHubConfiguration;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.dataload.GridDataLoaderEx;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchResponse;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalHandshakeRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalHandshakeResponse;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalPingRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalPingResponse;
import org.renvano.grid.lang.utils.GridConcurrentHashMap;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridMarshaller;
import org.renvano.grid.spi.GridPortProtocol;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.X;
import org.renvano.grid.typedef.internal.CU;
import org.renvano.grid.typedef.internal.LT;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.GridBusyLock;
import org.renvano.grid.util.nio.GridBufferedParser;
import org.renvano.grid.util.nio.GridConnectionBytesVerifyFilter;
import org.renvano.grid.util.nio.GridNioAsyncNotifyFilter;
import org.renvano.grid.util.nio.GridNioCodecFilter;
import org.renvano.grid.util.nio.GridNioMessageTracker;
import org.renvano.grid.util.nio.GridNioServer;
import org.renvano.grid.util.nio.GridNioServerListener;
import org.renvano.grid.util.nio.GridNioSession;
import org.renvano.grid.util.nio.GridNioSessionMetaKey;
import org.renvano.grid.util.worker.GridWorker;
import org.jetbrains.annotations.Nullable;

/**
 * Replication receive hub is responsible for handling incoming replication requests from other data centers.
 */
class GridDrReceiveHub<K, V> {
    /** NIO session meta key to save remote data center ID to. */
    public static final int META_DATA_CENTER_ID = GridNioSessionMetaKey.nextUniqueKey();

    /** How often to rebind. */
    public static final long REBIND_FREQ = 3000;

    /** NIO session meta key to save message tracker to. */
    private static final int TRACKER_META = GridNioSessionMetaKey.nextUniqueKey();

    /** Kernal context. */
    private final GridKernalContext ctx;

    /** Logger. */
    private final GridLogger log;

    /** Marshaller. */
    private GridMarshaller marsh;

    /** TCP server. */
    private GridNioServer srvr;

    /** Worker pool to process incoming requests. */
    private ExecutorService execSvc;

    /** Thread to rebind port. */
    private GridThread binder;

    /** Data loaders per local cache name. */
    private GridConcurrentHashMap<String, GridDataLoaderEx<K, Object>> ldrs;

    /** Ping response object to cache. */
    private final GridDrExternalPingResponse pingResp = new GridDrExternalPingResponse();

    /** Response for ping request to cache. */
    private byte[] pingRespData;

    /** Lock guarding message processing against stop. */
    private final GridBusyLock busyLock = new GridBusyLock();

    /** Configuration. */
    private GridDrReceiveHubConfiguration cfg;

    /**
     * Constructor.
     *
     * @param ctx Context.
     */
    GridDrReceiveHub(GridKernalContext ctx) {
        this.ctx = ctx;

        // The logger is taken from the context so output follows the grid's logging setup; log is
        // used by every other method.
        log = ctx.log(GridDrReceiveHub.class);
    }

    /**
     * Starts the server if possible.
     *
     * @throws GridException If failed.
     */
    void start() throws GridException {
        // The receive hub configuration is required here; the assert below documents that start
        // must not be called without it.
        this.cfg = ctx.config().getReplicationReceiveHubConfiguration();

        assert cfg != null;

        if (log.isDebugEnabled())
            log.debug("Starting replication server.");

        int port = cfg.getLocalInboundPort();

        // Host precedence is the hub's inbound host, then the grid's common local host, then
        // U.getLocalHost() when both are null.
        String hostStr = cfg.getLocalInboundHost();

        if (hostStr == null)
            hostStr = ctx.config().getLocalHost(); // Use common local host.

        final InetAddress locHost;

        try {
            // An IOException during resolution is turned into a GridException, so start fails
            // before any server or loader map exists.
            locHost = hostStr != null ? InetAddress.getByName(hostStr) : U.getLocalHost();
        }
        catch (IOException e) {
            throw new GridException("Configuration parameter 'localHost' cannot be resolved to local address.", e);
        }

        // The map is created before binding so batch requests arriving as soon as the server
        // starts find it ready.
        ldrs = new GridConcurrentHashMap<>();

        marsh = ctx.config().getMarshaller();

        // The ping response never changes, so it is marshalled once here and every ping reply
        // reuses these bytes instead of marshalling anew.
        pingRespData = marsh.marshal(pingResp);

        // startServer returns false only on a bind failure; any other GridException propagates out
        // of start, and no binder thread is created.
        if (!startServer(locHost, port, cfg)) {
            U.warn(log, "Failed to start replication TCP server (retrying every " + REBIND_FREQ + " ms). " +
                "Another node on this host?" + " [locHost=" + locHost + ", port=" + port + ']');

            // The binder loop repeats until interrupted, an attempt succeeds, or startServer
            // throws a non-bind GridException, which is logged and ends the thread.
            binder = new GridThread(new GridWorker(ctx.gridName(), "grid-replication-binder", log) {
                @Override public void body() {
                    while (!Thread.currentThread().isInterrupted()) {
                        try {
                            U.sleep(REBIND_FREQ);
                        }
                        catch (GridInterruptedException ignore) {
                            // An interrupt surfacing as GridInterruptedException is how stop ends
                            // this thread, so it exits quietly at debug level.
                            if (log.isDebugEnabled())
                                log.debug("Binder thread was interrupted.");

                            break;
                        }

                        try {
                            // A false result means the port is still taken, so the loop goes round
                            // for another wait and attempt.
                            if (startServer(locHost, port, cfg))
                                break;
                        }
                        catch (GridException e) {
                            U.error(log, "Failed to start TCP replication server.", e);

                            break;
                        }
                    }
                }
            });

            // start returns without waiting for the binder, so the hub may run for a while with no
            // server bound.
            binder.start();
        }
    }

    /**
     * @param cancel Stop loaders with cancellation flag.
     * @param wait Wait for pending requests.
     */
    void stop(boolean cancel, boolean wait) {
        // With cancel, loaders are closed before new messages are refused, so requests already
        // running see their loader cancelled instead of being allowed to finish.
        if (cancel)
            stopLoaders(true);

        // Stop accepting new requests.
        busyLock.block();

        // Without cancel, loaders close only after busyLock.block, so onMessage can no longer
        // enter and create or use a loader once closing begins.
        if (!cancel)
            stopLoaders(false);

        // The binder is interrupted and joined before the server is read, so a late successful
        // bind by the binder is not missed by the stop below.
        U.interrupt(binder);
        U.join(binder, log);

        // srvr is read into a local once, and the null check covers the case where no bind ever
        // succeeded.
        GridNioServer srvr0 = srvr;

        if (srvr0 != null)
            srvr0.stop();

        U.shutdownNow(GridDrReceiveHub.class, execSvc, log);

        // Every port this class registered in startServer is released, whichever attempt
        // registered it.
        ctx.ports().deregisterPorts(getClass());
    }

    /**
     * @param cancel {@code True} to stop loaders with cancellation.
     */
    private void stopLoaders(boolean cancel) {
        // A loader that fails to close is skipped so the remaining loaders are still closed.
        for (GridDataLoader<K, Object> ldr : ldrs.values()) {
            try {
                ldr.close(cancel);
            }
            catch (GridException ignore) {
                // No-op.
            }
        }
    }

    /**
     * Starts the TCP_IP server and binds to given port.
     *
     * @param addr Local host address.
     * @param port Port to bind to.
     * @param cfg DR receive hub configuration.
     * @return Whether started.
     * @throws GridException If failed.
     */
    private boolean startServer(InetAddress addr, int port, GridDrReceiveHubConfiguration cfg)
        throws GridException {
        try {
            // Both the pool and the server are built on every attempt, so the pool size comes from
            // getWorkerThreads in the configuration passed in.
            execSvc = Executors.newFixedThreadPool(cfg.getWorkerThreads());

            // execSvc is given to the async notify filter, and the codec filter with
            // GridBufferedParser makes NioListener receive whole byte[] messages; parser and
            // server both use native byte order, so both ends must agree on it.
            srvr = GridNioServer.builder().
                address(addr).
                port(port).
                listener(new NioListener()).
                filters(
                    new GridNioAsyncNotifyFilter(ctx.gridName(), execSvc, log),
                    new GridNioCodecFilter(new GridBufferedParser(cfg.isDirectBuffer(), ByteOrder.nativeOrder()), log),
                    new GridConnectionBytesVerifyFilter(log)
                ).
                logger(log).
                selectorCount(cfg.getSelectorCount()).
                sendQueueLimit(cfg.getMessageQueueLimit()).
                gridName(ctx.gridName()).
                byteOrder(ByteOrder.nativeOrder()).
                tcpNoDelay(cfg.isTcpNodelay()).
                directBuffer(cfg.isDirectBuffer()).
                idleTimeout(cfg.getIdleTimeout()).
                writeTimeout(cfg.getWriteTimeout()).
                build();

            srvr.start();

            // The port is registered only after srvr.start succeeds, so a failed bind leaves
            // nothing registered.
            ctx.ports().registerPort(port, GridPortProtocol.TCP, getClass());

            if (log.isDebugEnabled())
                log.debug("Started replication server [addr=" + addr + ", port=" + port + ']');

            return true;
        }
        catch (GridException e) {
            // A BindException anywhere in the cause chain means the port is in use, reported as
            // false so the caller can retry; any other failure is rethrown.
            if (e.hasCause(BindException.class))
                return false;

            throw e;
        }
    }

    /**
     * Get or create data loader for the given cache name.
     *
     * @param rmtCacheName Remote cache name.
     * @return Data loader.
     */
    @SuppressWarnings("unchecked")
    private GridDataLoader<K, Object> dataLoader(String rmtCacheName) {
        // Loaders are keyed by the name CU.mask returns for the remote name, and CU.unmask of that
        // key is what is passed to the data load processor.
        String locCacheName = CU.mask(rmtCacheName);

        GridDataLoaderEx<K, Object> ldr = ldrs.get(locCacheName);

        // Check, create, then putIfAbsent: two threads may both build a loader, but only one ends
        // up in the map.
        if (ldr == null) {
            ldr = (GridDataLoaderEx<K, Object>)ctx.dataLoad().dataLoader(CU.unmask(locCacheName));

            // The job factory, parallelism and flush frequency are set before the loader is
            // published, so no other thread can use it half configured.
            ldr.jobFactory(new GridDrDataLoaderJobFactory<K, Object>());

            // Parallel load operations per node equal this JVM's processor count, e.g. 8 on an
            // 8-core host.
            ldr.perNodeParallelLoadOperations(Runtime.getRuntime().availableProcessors());

            ldr.autoFlushFrequency(cfg.getFlushFrequency());

            // If threads A and B both find no loader, A's putIfAbsent returns null and A keeps its
            // own; B gets A's loader back, closes its own with cancel and uses A's.
            GridDataLoaderEx<K, Object> oldLdr = ldrs.putIfAbsent(locCacheName, ldr);

            if (oldLdr != null) {
                try {
                    ldr.close(true);
                }
                catch (GridException ignore) {
                    // No-op.
                }

                ldr = oldLdr;
            }
        }

        return ldr;
    }

    /**
     * Prints out memory stats to standard out.
     * <p>
     * USE ONLY FOR MEMORY PROFILING DURING DEVELOPMENT.
     */
    void printMemoryStats() {
        X.println(">>>");
        X.println(">>> DR receive hub memory stats [grid=" + ctx.gridName() + ']');
        X.println(">>>   dataLoadersSize: " + ldrs.size());
        // The cast holds because Executors.newFixedThreadPool returns a ThreadPoolExecutor; the
        // queue size counts tasks submitted but not yet started.
        X.println(">>>   pendingMessagesCount: " + ((ThreadPoolExecutor)execSvc).getQueue().size());
    }

    /**
     * NIO server listener.
     */
    private class NioListener implements GridNioServerListener<byte[]> {
        /** {@inheritDoc} */
        @Override public void onConnected(GridNioSession ses) {
            if (log.isDebugEnabled())
                log.debug("Replication send hub connected [remoteAddr=" + ses.remoteAddress() + "]");

            // A tracker is attached only when a positive queue limit is configured; with 0 or
            // less, onMessage skips tracking entirely.
            if (cfg.getMessageQueueLimit() > 0) {
                GridNioMessageTracker tracker = ses.meta(TRACKER_META);

                if (tracker == null) {
                    GridNioMessageTracker old = ses.addMeta(
                        TRACKER_META, new GridNioMessageTracker(ses, cfg.getMessageQueueLimit())
                    );

                    assert old == null;
                }
            }
        }

        /** {@inheritDoc} */
        @Override public void onDisconnected(GridNioSession ses, @Nullable Exception e) {
            if (log.isDebugEnabled())
                log.debug("Replication send hub disconnected [remoteAddr=" + ses.remoteAddress() +
                    ", dataCenterId=" + ses.meta(META_DATA_CENTER_ID) + ", e=" + e + ']');
        }

        /** {@inheritDoc} */
        @SuppressWarnings("unchecked")
        @Override public void onMessage(GridNioSession ses, byte[] msg) {
            // Once stop has blocked the lock, messages are dropped with no response, so the sender
            // gets no reply for them.
            if (!busyLock.enterBusy()) {
                // No sync calls should take place after client stop.
                if (log.isDebugEnabled())
                    log.debug("Ignoring message (grid is stopping): " + ses);

                return;
            }

            GridNioMessageTracker tracker = ses.meta(TRACKER_META);

            // onMessageReceived and the apply in finally are paired per message, so apply runs
            // even when processing throws.
            if (tracker != null)
                tracker.onMessageReceived();

            try {
                onMessage0(ses, msg);
            }
            finally {
                if (tracker != null)
                    tracker.apply();

                busyLock.leaveBusy();
            }
        }

        /**
         * Message callback itself.
         *
         * @param ses NIO session.
         * @param msg Message bytes.
         */
        private void onMessage0(GridNioSession ses, byte[] msg) {
            Serializable msg0;

            try {
                // A message that cannot be unmarshalled is logged and dropped without any
                // response.
                msg0 = marsh.unmarshal(msg, null);
            }
            catch (GridException e) {
                U.error(log, "Failed to unmarshall message with default class loader.", e);

                return;
            }

            if (log.isDebugEnabled())
                log.debug("Incoming message: " + msg0);

            // Message types other than batch, handshake and ping fall through every branch and are
            // ignored.
            if (msg0 instanceof GridDrExternalBatchRequest) {
                GridDrExternalBatchRequest<K, V> req = (GridDrExternalBatchRequest<K, V>) msg0;

                Throwable err = null;

                try {
                    // The data center ID exists only after a handshake on this same session;
                    // without it the batch fails and the error goes back in the response.
                    Byte dataCenterId = ses.meta(META_DATA_CENTER_ID);

                    if (dataCenterId == null)
                        throw new GridException("Cannot determine data center ID.");

                    GridDataLoader<K, Object> ldr = dataLoader(req.cacheName());

                    assert ldr != null;

                    // The request is prepared with the marshaller before its entries are read, and
                    // each entry is unmarshalled just before it is added.
                    req.prepare(marsh);

                    for (GridDrEntryInfo<K, V> dataEntry : req.data()) {
                        dataEntry.unmarshall(marsh);

                        // Value and version are passed together through F.t as the loader's value,
                        // keyed by the entry key.
                        ldr.addData(dataEntry.key(), F.t(dataEntry.value(), dataEntry.version()));
                    }

                    // Flushing here means the response below is sent after the loader's flush
                    // returns, not only after queuing.
                    ldr.flush();
                }
                catch (Throwable e) {
                    U.error(log, "Failed to process replication request.", e);

                    err = e;
                }
                finally {
                    // The response is sent in finally, carrying the request ID and a null error on
                    // success, so every unmarshalled batch gets exactly one reply.
                    sendResponse(ses, req, new GridDrExternalBatchResponse(req.requestId(), err));
                }
            }
            else if (msg0 instanceof GridDrExternalHandshakeRequest) {
                GridDrExternalHandshakeRequest req = (GridDrExternalHandshakeRequest)msg0;

                if (log.isDebugEnabled())
                    log.debug("Received sender hub handshake request [remoteAddr=" + ses.remoteAddress() +
                        ", dataCenterId=" + req.dataCenterId() + "]");

                // The ID stays on the session, so later batches on this connection use it; a
                // repeated handshake overwrites it.
                ses.addMeta(META_DATA_CENTER_ID, req.dataCenterId());

                GridDrExternalHandshakeResponse res = new GridDrExternalHandshakeResponse();

                sendResponse(ses, req, res);
            }
            else if (msg0 instanceof GridDrExternalPingRequest)
                sendPreparedResponse(ses, msg0, pingResp, pingRespData);
        }

        /**
         * Send response.
         *
         * @param ses Session.
         * @param req Request.
         * @param res Response.
         */
        private <R, S> void sendResponse(GridNioSession ses, R req, S res) {
            try {
                // A failure to marshal the response is logged, and no reply is sent for that
                // request.
                sendPreparedResponse(ses, req, res, marsh.marshal(res));
            }
            catch (GridException e) {
                U.error(log, "Failed to send response for request: " + req, e);
            }
        }

        /**
         * Send prepared response.
         *
         * @param ses Session.
         * @param req Request.
         * @param res Response object.
         * @param resData Response data.
         */
        private <R, S> void sendPreparedResponse(GridNioSession ses, R req, S res, byte[] resData) {
            // The send result is not waited on, so the debug line below is written when the bytes
            // are handed to the session, not when delivered.
            ses.send(resData);

            if (log.isDebugEnabled())
                log.debug("Response has been sent [req=" + req + ", res=" + res + ']');
        }

        /** {@inheritDoc} */
        @Override public void onSessionWriteTimeout(GridNioSession ses) {
            // The warning shows the configured write timeout, after which the session is closed
            // and the sender must reconnect and handshake again.
            LT.warn(log, null, "NIO session write timed out (consider increasing 'writeTimeout' " +
                "configuration property) [writeTimeout=" + cfg.getWriteTimeout() + "]");

            if (log.isDebugEnabled())
                log.debug("Closing NIO session on write timeout: " + ses);

            ses.close();
        }

        /** {@inheritDoc} */
        @Override public void onSessionIdleTimeout(GridNioSession ses) {
            if (log.isDebugEnabled())
                log.debug("Closing idle NIO session: " + ses);

            // Idle sessions are closed, which also discards their data center ID and tracker
            // metadata.
            ses.close();
        }
    }
}
