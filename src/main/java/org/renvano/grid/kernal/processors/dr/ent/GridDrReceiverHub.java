/*
 * Runs the receiving side of data center replication. A TCP server accepts sessions from remote
 * sender hubs, decodes their byte messages and writes replicated entries into local caches through
 * one cached data loader per cache. onKernalStart registers a management bean and binds the
 * server; if the port is taken, a Binder thread retries every REBIND_FREQ ms. Each session must
 * open with a handshake decoded by the JDK marshaller, and only then are batches decoded with the
 * configured marshaller and acknowledged when the loader finishes. A read-write lock around the
 * stopped flag keeps message handling, acknowledgements and rebinds from overlapping with
 * onKernalStop.
 */
package org.renvano.grid.kernal.processors.dr.ent;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.JMException;
import javax.management.ObjectName;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.dataload.GridDataLoader;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubConfiguration;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubInMetrics;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubMBean;
import org.renvano.grid.dr.hub.receiver.GridDrReceiverHubOutMetrics;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.dr.GridDrDataLoadCacheUpdater;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchResponse;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalHandshakeRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalHandshakeResponse;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalPingRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalPingResponse;
import org.renvano.grid.lang.GridInClosure;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridMarshaller;
import org.renvano.grid.marshaller.jdk.GridJdkMarshaller;
import org.renvano.grid.spi.GridPortProtocol;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.thread.GridThreadFactory;
import org.renvano.grid.util.ConcurrentHashMap8;
import org.renvano.grid.util.nio.GridBufferedParser;
import org.renvano.grid.util.nio.GridConnectionBytesVerifyFilter;
import org.renvano.grid.util.nio.GridNioAsyncNotifyFilter;
import org.renvano.grid.util.nio.GridNioCodecFilter;
import org.renvano.grid.util.nio.GridNioMessageTracker;
import org.renvano.grid.util.nio.GridNioServer;
import org.renvano.grid.util.nio.GridNioServerListener;
import org.renvano.grid.util.nio.GridNioSession;
import org.renvano.grid.util.nio.GridNioSessionMetaKey;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.X;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.LT;
import org.renvano.grid.util.typedef.internal.U;
import org.renvano.grid.util.worker.GridWorker;
import org.jetbrains.annotations.Nullable;

/**
 * Receive hub implementation.
 */
@SuppressWarnings("FieldAccessedSynchronizedAndUnsynchronized")
class GridDrReceiverHub<K, V> implements GridDrReceiverHubMBean {
    /** Meta key for associated data center ID. */
    public static final int META_DATA_CENTER_ID = GridNioSessionMetaKey.nextUniqueKey();

    /** IO worker retry frequency. */
    public static final long REBIND_FREQ = 3000;

    /** Tracker meta key. */
    private static final int TRACKER_META = GridNioSessionMetaKey.nextUniqueKey();

    /** Enterprise DR processor. */
    private final GridEntDrProcessor<K, V> proc;

    /** Receive hub configuration. */
    private final GridDrReceiverHubConfiguration cfg;

    /** Logger. */
    private final GridLogger log;

    /** Marshaller. */
    private final GridMarshaller marsh;

    /** JDK marshaller. */
    private final GridJdkMarshaller jdkMarsh;

    /** Marshalled ping response. */
    private final byte[] pingRespData;

    /** Cached data loaders. */
    private final ConcurrentMap<String, GridDataLoader<K, V>> ldrs = new ConcurrentHashMap8<>();

    /** State lock. */
    private final ReadWriteLock stateLock = new ReentrantReadWriteLock();

    /** NIO server. */
    private GridNioServer srvr;

    /** Executor service that used to process DR requests. */
    private ExecutorService execSvc;

    /** Binder worker. */
    private GridWorker binder;

    /** MBean holder. */
    private ObjectName rcvHubMBean;

    /** Stopped flag. */
    private boolean stopped;

    /**
     * Constructor.
     *
     * @param proc DR processor.
     * @throws GridException In case of error.
     */
    GridDrReceiverHub(GridEntDrProcessor<K, V> proc) throws GridException {
        // Only checked when assertions are enabled; the rest of the constructor dereferences proc
        // through proc.context().
        assert proc != null;

        this.proc = proc;

        GridKernalContext ctx = proc.context();

        log = ctx.log(GridDrReceiverHub.class);

        // The receiver hub configuration must already exist in the grid configuration; the
        // constructor asserts this and does not fall back to defaults.
        cfg = ctx.config().getDrReceiverHubConfiguration();

        assert cfg != null;

        marsh = ctx.config().getMarshaller();

        // jdkMarsh is used for handshake traffic, before the two sides have agreed on a
        // marshaller; it reuses the configured marshaller when that one is already a JDK
        // marshaller, otherwise it creates a separate instance.
        jdkMarsh = marsh instanceof GridJdkMarshaller ? (GridJdkMarshaller)marsh : new GridJdkMarshaller();

        // The ping response has no per-request content, so it is marshalled once here and the same
        // byte array is sent for every ping request.
        pingRespData = marsh.marshal(new GridDrExternalPingResponse());
    }

    /**
     * Starts receive hub.
     *
     * @throws GridException In case of error.
     */
    void start() throws GridException {
        // Do nothing.
    }

    /**
     * Kernal start callback.
     *
     * @throws GridException In case of error.
     */
    @SuppressWarnings("ConstantConditions")
    void onKernalStart() throws GridException {
        if (log.isDebugEnabled())
            log.debug("Starting DR receiver hub: " + cfg);

        GridKernalContext ctx = proc.context();

        // The write lock excludes onMessage, the batch acknowledgement callback and the Binder
        // loop, which all hold the read lock, so they never see a half-started hub.
        stateLock.writeLock().lock();

        try {
            // If onKernalStop has already run, nothing is registered or bound, so a late start
            // cannot leave a server, thread or bean behind.
            if (stopped)
                return;

            // Register receive hub MBean.
            try {
                // A registration failure is only logged; the hub keeps working without the bean,
                // and onKernalStop skips unregistering when rcvHubMBean stayed null.
                rcvHubMBean = U.registerMBean(ctx.config().getMBeanServer(), ctx.gridName(),
                    "Data center replication", "receiver hub", this, GridDrReceiverHubMBean.class);

                if (log.isDebugEnabled())
                    log.debug("Registered DR receiver hub MBean: " + rcvHubMBean);
            }
            catch (JMException e) {
                U.error(log, "Failed to register DR receiver hub MBean.", e);
            }

            // Start server.
            int port = cfg.getLocalInboundPort();
            // The host falls back to the grid's local host setting, and if that is also null,
            // U.getLocalHost() is used below.
            String hostStr = cfg.getLocalInboundHost();

            if (hostStr == null)
                hostStr = ctx.config().getLocalHost();

            // This logs the raw configured values, so the host may print as null even though a
            // fallback host is used.
            if (log.isDebugEnabled())
                log.debug("Starting DR receiver hub TCP server [host=" + cfg.getLocalInboundHost() +
                    ", port=" + cfg.getLocalInboundPort() + ']');

            InetAddress locHost;

            try {
                // Unlike a busy port, an unresolvable host is fatal and aborts the start with a
                // GridException.
                locHost = hostStr != null ? InetAddress.getByName(hostStr) : U.getLocalHost();
            }
            catch (IOException e) {
                throw new GridException("Failed to resolve DR receiver hub TCP server local inbound host: " + hostStr,
                    e);
            }

            // startServer returns false only for a bind failure, and in that case startup succeeds
            // without a server. Retries are handed to a Binder, which is created under the write
            // lock so onKernalStop is sure to see and cancel it.
            if (!startServer(locHost, port, cfg)) {
                U.warn(log,
                    "Failed to start DR receiver hub TCP server (retrying every " + REBIND_FREQ +
                        " ms). Another node on this host? [host=" + locHost + ", port=" + port + ']');

                binder = new Binder(ctx.gridName(), locHost, port);

                // The Binder sleeps before its first attempt, so with REBIND_FREQ of 3000 the
                // first retry happens about 3 seconds after this warning.
                new GridThread(binder).start();
            }
        }
        finally {
            // Released in finally so that a resolution or server error thrown above never leaves
            // the lock held.
            stateLock.writeLock().unlock();
        }
    }

    /**
     * Kernal stop callback.
     *
     * @param cancel Cancel flag.
     */
    void onKernalStop(boolean cancel) {
        GridKernalContext ctx = proc.context();

        stateLock.writeLock().lock();

        try {
            // A second stop call returns here, so teardown runs at most once.
            if (stopped)
                return;

            if (log.isDebugEnabled())
                log.debug("Stopping DR receiver hub: " + cfg);

            // Taking the write lock waits for every current read-lock holder to finish, so once
            // the flag is set, no message, acknowledgement or bind attempt is in progress. Later
            // ones see the flag and bail out, which lets the teardown below run outside the lock.
            stopped = true;
        }
        finally {
            stateLock.writeLock().unlock();
        }

        // srvr stays null if no bind ever succeeded; ports were registered only after a successful
        // start, so deregistration is paired with it.
        if (srvr != null) {
            srvr.stop();

            ctx.ports().deregisterPorts(getClass());
        }

        // The executor exists once startServer has run, even when that attempt failed to bind,
        // because it is created before the server is built.
        if (execSvc != null)
            U.shutdownNow(GridDrReceiverHub.class, execSvc, log);

        // The Binder is cancelled and joined so that it cannot bind a server after stop; it also
        // checks the stopped flag under the read lock before each attempt.
        if (binder != null) {
            U.cancel(binder);

            U.join(binder, log);
        }

        // Every cached loader is closed with the caller's cancel flag, and a failure on one is
        // logged so that the remaining loaders still get closed.
        for (GridDataLoader<K, V> ldr : ldrs.values()) {
            try {
                ldr.close(cancel);
            }
            catch (GridException e) {
                U.error(log, "Failed to close DR data loader [cache=" + ldr.cacheName() + ']', e);
            }
        }

        // Unregister receive hub MBean.
        if (rcvHubMBean != null) {
            try {
                // Only reached when registration succeeded in onKernalStart; an unregister failure
                // is logged and does not stop shutdown.
                ctx.config().getMBeanServer().unregisterMBean(rcvHubMBean);

                if (log.isDebugEnabled())
                    log.debug("Unregistered DR receiver hub MBean: " + rcvHubMBean);
            }
            catch (JMException e) {
                U.error(log, "Failed to unregister DR receiver hub MBean: " + rcvHubMBean, e);
            }
        }
    }

    /**
     * Creates and starts new NIO server.
     *
     * @param addr Local address.
     * @param port Local port.
     * @param cfg Configuration.
     * @return {@code True} if server successfully started.
     * @throws GridException In case of fatal error.
     */
    private boolean startServer(InetAddress addr, int port, GridDrReceiverHubConfiguration cfg)
        throws GridException {
        GridKernalContext ctx = proc.context();

        try {
            // The pool is created once and reused across Binder retries, so repeated failed bind
            // attempts do not create new thread pools; its size is the configured worker thread
            // count.
            if (execSvc == null)
                execSvc = Executors.newFixedThreadPool(
                    cfg.getWorkerThreads(),
                    new GridThreadFactory(ctx.gridName(), "renvano-receive-hub")
                );

            // Filters are listed in order: an async notify filter that runs listener callbacks on
            // execSvc, a codec filter that frames raw bytes into byte[] messages in native byte
            // order, and a connection bytes verify filter. Queue limit, timeouts, selector count,
            // TCP_NODELAY and direct buffers all come from the hub configuration.
            srvr = GridNioServer.<byte[]>builder()
                .address(addr)
                .port(port)
                .listener(new NioListener())
                .filters(
                    new GridNioAsyncNotifyFilter(ctx.gridName(), execSvc, log),
                    new GridNioCodecFilter(new GridBufferedParser(cfg.isDirectBuffer(), ByteOrder.nativeOrder()), log, false),
                    new GridConnectionBytesVerifyFilter(log)
                )
                .logger(log)
                .selectorCount(cfg.getSelectorCount())
                .sendQueueLimit(cfg.getMessageQueueLimit())
                .gridName(ctx.gridName())
                .byteOrder(ByteOrder.nativeOrder())
                .tcpNoDelay(cfg.isTcpNodelay())
                .directBuffer(cfg.isDirectBuffer())
                .idleTimeout(cfg.getIdleTimeout())
                .writeTimeout(cfg.getWriteTimeout())
                .build();

            // Binding happens here; a busy port surfaces as a GridException whose cause chain
            // contains a BindException.
            srvr.start();

            // The port is registered only after a successful start and is deregistered by class in
            // onKernalStop.
            ctx.ports().registerPort(port, GridPortProtocol.TCP, getClass());

            if (log.isDebugEnabled()) {
                log.debug("Started DR receiver hub TCP server [addr=" + addr +
                    ", port=" + port + ']');
            }

            return true;
        }
        catch (GridException e) {
            // A bind failure returns false so that the caller schedules retries; any other failure
            // is rethrown and ends startup or the Binder loop.
            if (e.hasCause(BindException.class))
                return false;

            throw e;
        }
    }

    /**
     * Prints memory statistics.
     */
    @SuppressWarnings("ConstantConditions")
    void printMemoryStats() {
        X.println(">>>");
        X.println(">>> DR receiver hub memory stats [grid=" + proc.context().gridName() + ']');
        X.println(">>>   dataLoadersSize: " + ldrs.size());
        // The cast holds because execSvc comes from Executors.newFixedThreadPool; the printed
        // count is the number of received messages still queued for a worker thread.
        X.println(">>>   pendingMessagesCount: " + ((ThreadPoolExecutor)execSvc).getQueue().size());
    }

    /**
     * Retrieves cached loader for cache name.
     *
     * @param cacheName Cache name.
     * @return Loader.
     */
    @SuppressWarnings("ConstantConditions")
    private GridDataLoader<K, V> loader(String cacheName) {
        // Loaders are looked up by the result of CU.mask, but a new loader is requested below with
        // the unmasked cache name.
        String cacheName0 = CU.mask(cacheName);

        GridDataLoader<K, V> ldr = ldrs.get(cacheName0);

        // Two threads can miss the cache at the same time and both build a loader; putIfAbsent
        // below keeps exactly one of them.
        if (ldr == null) {
            ldr = proc.context().dataLoad().<K, V>dataLoader(cacheName);

            ldr.perNodeBufferSize(cfg.getPerNodeBufferSize());

            ldr.updater(new GridDrDataLoadCacheUpdater<K, V>());

            ldr.perNodeParallelLoadOperations(cfg.getPerNodeParallelLoadOperations());

            // A flush frequency of zero or less leaves the loader's own auto-flush setting
            // unchanged.
            if (cfg.getFlushFrequency() > 0)
                ldr.autoFlushFrequency(cfg.getFlushFrequency());

            GridDataLoader<K, V> old = ldrs.putIfAbsent(cacheName0, ldr);

            // The thread that lost the race closes its own loader, which never received data, and
            // continues with the loader already stored.
            if (old != null) {
                try {
                    ldr.close(); // Safely close data loader without canceling futures.
                }
                catch (GridException e) {
                    // Closing a loader that has received no data is expected not to fail, so this
                    // case is only asserted.
                    assert false : "Exception should not be thrown on empty data loader closing: " + e;
                }

                ldr = old;
            }
        }

        return ldr;
    }

    /** {@inheritDoc} */
    @Override public String metricsFormatted() {
        // Combines the aggregated inbound and outbound metrics with per-data-center inbound
        // metrics into a single line for the management bean.
        GridDrHubMetricsAdapter m = proc.metrics();

        // Aggregated metrics.
        GridDrReceiverHubInMetrics inAggr = m.receiverHubAggregatedInMetrics();
        GridDrReceiverHubOutMetrics outMetrics = m.receiverHubAggregatedOutMetrics();

        assert inAggr != null;
        assert outMetrics != null;

        // Metrics for particular data centers of remote grids.
        Map<Byte, GridDrReceiverHubInMetrics> rmtMetrics = m.receiverHubInMetrics();

        // With no per-data-center metrics, only the two aggregates are printed and the
        // RemoteDataCenters section is left out.
        if (F.isEmpty(rmtMetrics))
            return "Metrics [" + inAggr + ", " + outMetrics + ']';

        StringBuilder rmt = new StringBuilder("RemoteDataCenters [");

        // Each entry is followed by ", ", and the trailing one is cut afterwards; data centers 1
        // and 2 give "RemoteDataCenters [1: a, 2: b" before the closing bracket.
        for (Map.Entry<Byte, GridDrReceiverHubInMetrics> entry : rmtMetrics.entrySet())
            rmt.append(entry.getKey()).append(": ").append(entry.getValue()).append(", ");

        // Remove ", " at the end.
        rmt.setLength(rmt.length() - 2);

        rmt.append(']');

        return "Metrics [" + inAggr + ", " + outMetrics + ", " + rmt + ']';
    }

    /** {@inheritDoc} */
    @Override public String getLocalInboundHost() {
        // These getters, down to the end of the class body, return configured values and not
        // runtime state; for example, the host may be null while the server is bound to a fallback
        // host.
        return cfg.getLocalInboundHost();
    }

    /** {@inheritDoc} */
    @Override public int getLocalInboundPort() {
        return cfg.getLocalInboundPort();
    }

    /** {@inheritDoc} */
    @Override public int getSelectorCount() {
        return cfg.getSelectorCount();
    }

    /** {@inheritDoc} */
    @Override public int getWorkerThreads() {
        return cfg.getWorkerThreads();
    }

    /** {@inheritDoc} */
    @Override public int getMessageQueueLimit() {
        return cfg.getMessageQueueLimit();
    }

    /** {@inheritDoc} */
    @Override public boolean isTcpNodelay() {
        return cfg.isTcpNodelay();
    }

    /** {@inheritDoc} */
    @Override public boolean isDirectBuffer() {
        return cfg.isDirectBuffer();
    }

    /** {@inheritDoc} */
    @Override public long getIdleTimeout() {
        return cfg.getIdleTimeout();
    }

    /** {@inheritDoc} */
    @Override public long getWriteTimeout() {
        return cfg.getWriteTimeout();
    }

    /** {@inheritDoc} */
    @Override public long getFlushFrequency() {
        return cfg.getFlushFrequency();
    }

    /** {@inheritDoc} */
    @Override public int getPerNodeBufferSize() {
        return cfg.getPerNodeBufferSize();
    }

    /** {@inheritDoc} */
    @Override public int getPerNodeParallelLoadOperations() {
        return cfg.getPerNodeParallelLoadOperations();
    }

    /**
     * NIO server listener handling messages from remote sender hubs.
     */
    private class NioListener implements GridNioServerListener<byte[]> {
        /** {@inheritDoc} */
            @Override public void onConnected(GridNioSession ses) {
                if (log.isDebugEnabled())
                    log.debug("Remote DR sender hub connected [remoteAddr=" + ses.remoteAddress() + "]");

                // A tracker is attached only when the queue limit is positive, and at most one per
                // session; onMessage uses it only if present.
                if (cfg.getMessageQueueLimit() > 0) {
                    GridNioMessageTracker tracker = ses.meta(TRACKER_META);

                    if (tracker == null) {
                        // Tracker not found, create a new one.
                        GridNioMessageTracker old = ses.addMeta(TRACKER_META,
                            new GridNioMessageTracker(ses, cfg.getMessageQueueLimit()));

                        assert old == null;
                    }
                }
            }

        /** {@inheritDoc} */
        @Override public void onSessionWriteTimeout(GridNioSession ses) {
            // Get data center ID.
            Byte dataCenterId = ses.<Byte>meta(META_DATA_CENTER_ID);

            // The warning includes the data center ID, which is still null if the session never
            // completed a handshake.
            LT.warn(log, null,
                "DR sender hub session write timed out (consider increasing 'writeTimeout' configuration " +
                    "property) [remoteAddr=" + ses.remoteAddress() + ", dataCenterId=" + dataCenterId +
                    ", writeTimeout=" + cfg.getWriteTimeout() + ']');

            if (log.isDebugEnabled()) {
                log.debug("Closing DR sender hub session on write timeout [remoteAddr=" + ses.remoteAddress() +
                    ", dataCenterId=" + dataCenterId + ", writeTimeout=" + cfg.getWriteTimeout() + ']');
            }

            // The session is closed after a write timeout; nothing else in this listener reopens
            // it.
            ses.close();
        }

        /** {@inheritDoc} */
        @Override public void onSessionIdleTimeout(GridNioSession ses) {
            if (log.isDebugEnabled()) {
                log.debug("Closing DR sender hub session on idle timeout [remoteAddr=" + ses.remoteAddress() +
                    ", dataCenterId=" + ses.meta(META_DATA_CENTER_ID) + ", idleTimeout=" + cfg.getIdleTimeout() + ']');
            }

            // Idle sessions are closed the same way, with no warning, only a debug message.
            ses.close();
        }

        /** {@inheritDoc} */
            @Override public void onDisconnected(GridNioSession ses, @Nullable Exception e) {
                if (log.isDebugEnabled()) {
                    log.debug("Remote DR sender hub disconnected [remoteAddr=" + ses.remoteAddress() +
                        ", dataCenterId=" + ses.meta(META_DATA_CENTER_ID) + ", e=" + e + ']');
                }
            }

            /** {@inheritDoc} */
            @Override public void onMessage(final GridNioSession ses, byte[] msg) {
                // The read lock lets many messages be handled in parallel while still keeping them
                // out of the window in which onKernalStop sets the stopped flag.
                stateLock.readLock().lock();

                try {
                    if (stopped) {
                        if (log.isDebugEnabled()) {
                            log.debug("Ignoring DR message (grid is stopping): " + ses);
                        }

                        return;
                    }

                    // The tracker is told before processing, and tracker.run is called in finally,
                    // so each message is bracketed even if onMessage0 throws.
                    GridNioMessageTracker tracker = ses.meta(TRACKER_META);

                    if (tracker != null)
                        tracker.onMessageReceived();

                    try {
                        onMessage0(ses, msg);
                    }
                    finally {
                        if (tracker != null)
                            tracker.run();
                    }
                }
                finally {
                    stateLock.readLock().unlock();
                }
            }

            /**
             * @param ses Session.
             * @param msg Data center replication message.
             */
            @SuppressWarnings("unchecked")
            private void onMessage0(final GridNioSession ses, byte[] msg) {
                // The presence of the data center ID meta marks a session whose handshake has
                // succeeded.
                Byte dataCenterId = ses.meta(META_DATA_CENTER_ID);

                final Object msg0;

                try {
                    // After the handshake the configured marshaller is used. Before it, only a
                    // JDK-decoded handshake request is accepted; any other first message is logged
                    // and dropped. The session stays open without meta, so the next message is
                    // checked again.
                    if (dataCenterId != null)
                        msg0 = marsh.unmarshal(msg, null);
                    else {
                        msg0 = jdkMarsh.unmarshal(msg, null);

                        // Handshake request must be first in session, reject session if it is not.
                        if (!(msg0 instanceof GridDrExternalHandshakeRequest)) {
                            U.error(log, "First message from DR sender hub was not handshake message [remoteAddr=" +
                                ses.remoteAddress() + ", message=" + msg0 + ']');

                            return;
                        }
                    }
                }
                catch (GridException e) {
                    // An undecodable message is logged and dropped, and no response is sent.
                    U.error(log, "Failed to unmarshal DR sender hub message with default class loader [remoteAddr=" +
                        ses.remoteAddress() + ']', e);

                    return;
                }

                if (msg0 instanceof GridDrExternalBatchRequest) {
                    final GridDrExternalBatchRequest<K, V> req = (GridDrExternalBatchRequest<K, V>)msg0;

                    if (log.isDebugEnabled()) {
                        log.debug("Incoming DR sender hub batch request [remoteAddr=" + ses.remoteAddress() +
                            ", dataCenterId=" + dataCenterId + ", reqId=" + req.requestId() + ", cacheName=" +
                            req.cacheName() + ", entryCount=" + req.entryCount() + ", dataSize=" + req.dataSize() +
                            ']');
                    }

                    // Unmarshall keys.
                    try {
                        // The request is prepared and each entry's key is unmarshalled before the
                        // data reaches the loader; values are not unmarshalled here.
                        req.prepare(marsh);

                        for (GridDrRawEntry<K, V> entry : req.data())
                            entry.unmarshalKey(marsh);
                    }
                    catch (GridException e) {
                        U.error(log, "Failed to prepare DR sender hub batch request [remoteAddr=" +
                            ses.remoteAddress() + ", dataCenterId=" + dataCenterId + ", reqId=" + req.requestId() +
                            ']', e);

                        // A prepare failure is answered at once with an error response carrying
                        // the request ID; the batch never reaches the loader, and the
                        // received-metrics callback is skipped.
                        sendResponse(ses, req,
                            new GridDrExternalBatchResponse(req.requestId(),
                                new GridException("Failed to prepare DR sender hub batch request.", e)), marsh);

                        return;
                    }

                    // Callback to metrics.
                    proc.metrics0().onReceiverHubBatchReceived(req.dataCenterId(), req.entryCount(), req.dataSize());

                    // Write data.
                    GridDataLoader<K, V> ldr = loader(req.cacheName());

                    // The start time is taken before addData, so the acknowledged latency includes
                    // loading. For example, 2,500,000 ns elapsed becomes 2 ms after the integer
                    // division below.
                    final long sndTime = System.nanoTime();

                    // The returned future completes once the loader has processed the entries, and
                    // the response is sent from the listener below, not from this thread.
                    GridFuture<?> f = ldr.addData(req.data());

                    // The callback may run on another thread. It takes the read lock and sends
                    // nothing if the hub has stopped meanwhile.
                    f.listenAsync(new GridInClosure<GridFuture<?>>() {
                        @Override public void apply(GridFuture<?> t) {
                            stateLock.readLock().lock();

                            try {
                                if (stopped)
                                    return;

                                Throwable err = null;

                                try {
                                    // get rethrows a load failure as a GridException. The finally
                                    // block sends a response in both cases, with err null on
                                    // success or the failure on error.
                                    t.get();

                                    long spentTime = System.nanoTime() - sndTime;

                                    // Callback to metrics.
                                    proc.metrics0().onReceiverHubBatchAcked(req.entryCount(), req.dataSize(),
                                        spentTime / 1000000);
                                }
                                catch (GridException e) {
                                    U.error(log, "Failed to process DR sender hub batch request [remoteAddr=" +
                                        ses.remoteAddress() + ", reqId=" + req.requestId() + ']', e);

                                    err = e;
                                }
                                finally {
                                    sendResponse(ses, req, new GridDrExternalBatchResponse(req.requestId(), err),
                                        marsh);
                                }
                            }
                            finally {
                                stateLock.readLock().unlock();
                            }
                        }
                    });

                    // Assuming batch is added to data loader. Acknowledgement from metrics perspective is not
                    // expected.
                    proc.metrics0().onReceiverHubBatchSent(req.dataCenterId(), req.entryCount(), req.dataSize());
                }
                else if (msg0 instanceof GridDrExternalHandshakeRequest) {
                    GridDrExternalHandshakeRequest req = (GridDrExternalHandshakeRequest)msg0;

                    if (log.isDebugEnabled())
                        log.debug("Incoming DR sender hub handshake request [remoteAddr=" + ses.remoteAddress() +
                            ", dataCenterId=" + dataCenterId + "]");

                    GridDrExternalHandshakeResponse res;
                    // err stays null on success; the response is always sent, with err set when
                    // the version or the marshaller differs.
                    String err = null;

                    // The version must match the fixed string exactly, and it is checked before
                    // the marshaller class; on a mismatch, err is set inside the logging call.
                    if (!"1.0-20140117".equals(req.protocolVersion()))
                        LT.error(log, null, err = "DR handshake failed because of different protocol versions [remoteAddr=" +
                            ses.remoteAddress() + ", dataCenterId=" + dataCenterId + ", sndProtoVer=" +
                            req.protocolVersion() + ", rcvProtocolVer=" + "1.0-20140117" + ']');
                    else {
                        // Validate marshalled class names are equal.
                        if (!marsh.getClass().getName().equals(req.marshallerClassName()))
                            LT.error(log, null, err = "DR handshake failed because of different marshaller implementations " +
                                "(please fix configuration and restart) [remoteAddr=" + ses.remoteAddress() +
                                ", dataCenterId=" + dataCenterId + ", sndMarsh=" + req.marshallerClassName() +
                                ", rcvMarsh=" + marsh.getClass().getName() + ']');
                        else {
                            // Register data center ID for session.
                            ses.addMeta(META_DATA_CENTER_ID, req.dataCenterId());
                        }
                    }

                    // The response always reports the local protocol version and marshaller class
                    // name, so the sender can tell which side differs.
                    res = new GridDrExternalHandshakeResponse("1.0-20140117",
                        marsh.getClass().getName(), err);

                    // The response goes out through jdkMarsh because, on failure, the sender's
                    // marshaller does not match the configured one.
                    sendResponse(ses, req, res, jdkMarsh);
                }
                else if (msg0 instanceof GridDrExternalPingRequest) {
                    if (log.isTraceEnabled())
                        log.trace("Incoming DR sender hub ping request [remoteAddr=" + ses.remoteAddress() +
                            ", dataCenterId=" + dataCenterId + "]");

                    // The ping reply reuses the bytes marshalled in the constructor.
                    ses.send(pingRespData);
                }
            }

            /**
             * @param ses Session.
             * @param req Request.
             * @param res Response.
             * @param marsh Marshaller.
             */
            private <R, S> void sendResponse(GridNioSession ses, R req, S res, GridMarshaller marsh) {
                try {
                    // A marshalling failure is logged and the response is not retried.
                    ses.send(marsh.marshal(res));
                }
                catch (GridException e) {
                    U.error(log, "Failed to send response to DR sender hub [remoteAddr=" + ses.remoteAddress() +
                        ", dataCenterId=" + ses.meta(META_DATA_CENTER_ID) + ", request=" + req + ']', e);
                }
            }
        }

    /**
     * Binder worker.
     */
    private class Binder extends GridWorker {
        /** Local host. */
        private final InetAddress host;

        /** Local port. */
        private final int port;

        /**
         * Constructor.
         *
         * @param gridName Grid name.
         * @param host Local host.
         * @param port Local port.
         */
        private Binder(String gridName, InetAddress host, int port) {
            // The worker is named "rcv-hub-binder" and logs through the hub's logger.
            super(gridName, "rcv-hub-binder", log);

            this.host = host;
            this.port = port;
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // Each round sleeps first and then tries to bind, so attempts are spaced by
            // REBIND_FREQ, 3000 ms.
            while (!isCancelled()) {
                try {
                    // An interrupt during the sleep ends the loop without another bind attempt.
                    U.sleep(REBIND_FREQ);
                }
                catch (GridInterruptedException ignore) {
                    if (log.isDebugEnabled())
                        log.debug("DR receiver hub TCP server binder thread was interrupted.");

                    break;
                }

                // The bind attempt runs under the read lock, so onKernalStop's write lock waits
                // for it to finish and then sees any srvr it set.
                stateLock.readLock().lock();

                try {
                    if (stopped)
                        break;

                    boolean bound;

                    try {
                        // A failure other than a bind error is logged and ends retrying for good;
                        // the hub then runs without a server.
                        bound = startServer(host, port, cfg);
                    }
                    catch (GridException e) {
                        U.error(log, "Failed to start DR receiver hub TCP server.", e);

                        break;
                    }

                    // Success ends the loop; a false result from another bind failure leads to
                    // another sleep and retry.
                    if (bound)
                        break;
                }
                finally {
                    stateLock.readLock().unlock();
                }
            }
        }
    }
}
