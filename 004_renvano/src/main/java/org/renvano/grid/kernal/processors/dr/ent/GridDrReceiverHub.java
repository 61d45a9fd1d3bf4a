/*
 * Receives data center replication traffic from remote sender hubs over TCP and applies it to
 * local caches through one data loader per cache. onKernalStart registers an MBean, resolves the
 * inbound host and starts an NIO server; if the port is busy, a Binder worker retries every
 * REBIND_FREQ ms. The NioListener decodes each message. A handshake stores the data center ID and
 * ack flag as session metadata. A batch is prepared and handed to a loader, whose future
 * completion sends an ack when one was requested. A ping gets a fixed reply. A read-write lock
 * guards the stopped flag: start and stop take the write lock, while message handling, ack
 * callbacks and the binder take the read lock.
 */
package org.renvano.grid.kernal.processors.dr.ent;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.nio.ByteOrder;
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
import org.renvano.grid.kernal.processors.dr.GridDrUtils;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchResponse;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalHandshakeRequest;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalHandshakeResponse;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalPingRequest;
import org.renvano.grid.lang.GridInClosure;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridMarshaller;
import org.renvano.grid.spi.GridPortProtocol;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.thread.GridThreadFactory;
import org.renvano.grid.util.nio.GridBufferedParser;
import org.renvano.grid.util.nio.GridConnectionBytesVerifyFilter;
import org.renvano.grid.util.nio.GridNioAsyncNotifyFilter;
import org.renvano.grid.util.nio.GridNioCodecFilter;
import org.renvano.grid.util.nio.GridNioMessageTracker;
import org.renvano.grid.util.nio.GridNioServer;
import org.renvano.grid.util.nio.GridNioServerListener;
import org.renvano.grid.util.nio.GridNioSession;
import org.renvano.grid.util.nio.GridNioSessionMetaKey;
import org.renvano.grid.util.typedef.X;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.LT;
import org.renvano.grid.util.typedef.internal.U;
import org.renvano.grid.util.worker.GridWorker;
import org.jdk8.backport.ConcurrentHashMap8;
import org.jetbrains.annotations.Nullable;

/**
 * Data center replication receiver hub manager. Responsible for managing connection from remote hub to
 * local cluster. Manager is split onto two layers: network layer and logic layer. At network layer we bind TCP
 * server, otherwise retry binding in background. On logic layer we either instantiate data loader (for first time)
 * or re-use existing one. Then we forward update request to data loader.
 */
class GridDrReceiverHub<K, V> implements GridDrReceiverHubMBean {
    /** Session meta-key: data center ID. */
    public static final int META_DATA_CENTER_ID = GridNioSessionMetaKey.nextUniqueKey();

    /** Session meta-key: whether remote data center awaits acknowledge for processed requests. */
    public static final int META_AWAIT_ACK = GridNioSessionMetaKey.nextUniqueKey();

    /** Delay between port binding retries in milliseconds. */
    public static final long REBIND_FREQ = 3000;

    /** Session meta-key: message tracker for backpressure control. */
    private static final int TRACKER_META = GridNioSessionMetaKey.nextUniqueKey();

    /** Data center replication processor. */
    private final GridEntDrProcessor<K, V> proc;

    /** Receiver hub configuration. */
    private final GridDrReceiverHubConfiguration cfg;

    /** Logger. */
    private final GridLogger log;

    /** Marshaller. */
    private final GridMarshaller marsh;

    /** Data loaders map. */
    private final ConcurrentMap<String, GridDataLoader<K, V>> ldrs = new ConcurrentHashMap8<>();

    /** State lock. */
    private final ReadWriteLock stateLock = new ReentrantReadWriteLock();

    /** Bound NIO server. */
    private GridNioServer srvr;

    /** Executor service. */
    private ExecutorService execSvc;

    /** Binder thread. */
    private GridWorker binder;

    /** MBean. */
    private ObjectName rcvHubMBean;

    /** Stop flag. */
    private boolean stopped;

    /**
     * Constructor.
     *
     * @param proc Data center replication processor.
     */
    GridDrReceiverHub(GridEntDrProcessor<K, V> proc) throws GridException {
        // Only context, logger, configuration and marshaller are captured here; no server, pool or
        // thread exists until onKernalStart.
        assert proc != null;

        this.proc = proc;

        GridKernalContext ctx = proc.context();

        log = ctx.log(GridDrReceiverHub.class);
        // The receiver hub configuration must be present, as asserted below; every server setting
        // and every MBean getter reads from it.
        cfg = ctx.config().getDrReceiverHubConfiguration();

        assert cfg != null;

        // This marshaller unmarshals entry keys of incoming batches, and its class name is
        // compared against the sender's during the handshake.
        marsh = ctx.config().getMarshaller();
    }

    /**
     * Startup routine executed on grid node starting.
     *
     * @throws GridException Exception in case error occurs.
     */
    void start() throws GridException {
        // No-op.
    }

    /**
     * Startup routine executed onKernalStart().
     *
     * @throws GridException Exception in case error occurs.
     */
    void onKernalStart() throws GridException {
        if (log.isDebugEnabled())
            log.debug("Starting DR receiver hub: " + cfg);

        GridKernalContext ctx = proc.context();

        // The write lock excludes message handlers and the binder while the MBean and server are
        // set up, and makes this a no-op if onKernalStop already ran.
        stateLock.writeLock().lock();

        try {
            if (stopped)
                return;

            try {
                // A registration failure is logged but not fatal; rcvHubMBean then stays null, so
                // onKernalStop skips unregistering.
                rcvHubMBean = U.registerMBean(
                    ctx.config().getMBeanServer(),
                    ctx.gridName(),
                    "Data center replication",
                    "receiver hub",
                    this,
                    GridDrReceiverHubMBean.class);

                if (log.isDebugEnabled())
                    log.debug("Registered DR receiver hub MBean: " + rcvHubMBean);
            }
            catch (JMException e) {
                U.error(log, "Failed to register DR receiver hub MBean.", e);
            }

            int port = cfg.getLocalInboundPort();

            String hostStr = cfg.getLocalInboundHost();

            // Host fallback order: the configured inbound host, then the node's local host, then
            // U.getLocalHost() when both are null.
            if (hostStr == null)
                hostStr = ctx.config().getLocalHost();

            // This message prints the configured host and port, so the host shows null even when a
            // fallback host is actually used.
            if (log.isDebugEnabled())
                log.debug("Starting DR receiver hub TCP server [host=" + cfg.getLocalInboundHost() +
                    ", port=" + cfg.getLocalInboundPort() + ']');

            InetAddress locHost;

            try {
                // Unlike a busy port, a host that cannot be resolved aborts startup with a
                // GridException and is never retried.
                locHost = hostStr != null ? InetAddress.getByName(hostStr) : U.getLocalHost();
            }
            catch (IOException e) {
                throw new GridException("Failed to resolve DR receiver hub TCP server local inbound host: " +
                    hostStr, e);
            }

            // If the port is busy, keep retrying to bind in background.
            if (!startServer(locHost, port, cfg)) {
                // This branch is reached only when binding failed with a BindException; any other
                // server failure has already propagated out of startServer.
                U.warn(log, "Failed to start DR receiver hub TCP server (retrying every " + REBIND_FREQ +
                    " ms). Another node on this host? [host=" + locHost + ", port=" + port + ']');

                // The binder keeps the resolved address and port, so retries never re-resolve the
                // host.
                binder = new Binder(ctx.gridName(), locHost, port);

                new GridThread(binder).start();
            }
        }
        finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * Stop routine executed onKernalStop().
     *
     * @param cancel Cancellation flag.
     */
    void onKernalStop(boolean cancel) {
        GridKernalContext ctx = proc.context();

        // Only flipping the flag happens under the write lock. Acquiring it waits for in-flight
        // onMessage calls, ack callbacks and binder attempts, which hold the read lock. After
        // release, each of them sees stopped and returns.
        stateLock.writeLock().lock();

        try {
            if (stopped)
                return;

            if (log.isDebugEnabled())
                log.debug("Stopping DR receiver hub: " + cfg);

            // The flag is set once; a second call returns early above, so resources below are
            // released at most once.
            stopped = true;
        }
        finally {
            stateLock.writeLock().unlock();
        }

        // srvr is null when no bind has succeeded yet, for example while the binder was still
        // retrying.
        if (srvr != null) {
            srvr.stop();

            // This deregisters the port that startServer registered under this class after a
            // successful start.
            ctx.ports().deregisterPorts(getClass());
        }

        // shutdownNow interrupts the worker pool; messages still queued for processing are not
        // handled.
        if (execSvc != null)
            U.shutdownNow(GridDrReceiverHub.class, execSvc, log);

        // Cancelling interrupts the binder's sleep, and joining waits for it to exit; a binder
        // that wakes after the flag is set returns without binding.
        if (binder != null) {
            U.cancel(binder);
            U.join(binder, log);
        }

        // Each loader is closed with the caller's cancel flag; a failure on one is logged and the
        // remaining loaders are still closed.
        for (GridDataLoader<K, V> ldr : ldrs.values()) {
            try {
                ldr.close(cancel);
            }
            catch (GridException e) {
                U.error(log, "Failed to close DR data loader [cache=" + ldr.cacheName() + ']', e);
            }
        }

        if (rcvHubMBean != null) {
            try {
                // Runs only when registration in onKernalStart succeeded.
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
     * Start TCP server.
     *
     * @param addr Address to start server on.
     * @param port Port to start server on.
     * @param cfg Receive hub configuration.
     * @return {@code True} if server was started by this method call, {@code false} if address is already in use.
     * @throws GridException If server failed to start by other reason.
     */
    private boolean startServer(InetAddress addr, int port, GridDrReceiverHubConfiguration cfg)
        throws GridException {
        GridKernalContext ctx = proc.context();

        try {
            // The pool is created once and reused on later binder retries, so failed bind attempts
            // do not create new pools; its fixed size is the configured worker thread count.
            if (execSvc == null)
                execSvc = Executors.newFixedThreadPool(cfg.getWorkerThreads(),
                    new GridThreadFactory(ctx.gridName(), "renvano-receive-hub"));

            // Filters are applied in the listed order. The first filter is handed execSvc, the
            // same pool whose queue size printMemoryStats reports as pending messages. The
            // listener receives byte[] messages and decodes them itself.
            srvr = GridNioServer.builder()
                .address(addr)
                .port(port)
                .listener(new NioListener())
                .filters(
                    new GridNioAsyncNotifyFilter(ctx.gridName(), execSvc, log),
                    new GridNioCodecFilter(new GridBufferedParser(cfg.isDirectBuffer(),
                        ByteOrder.nativeOrder()), log, false),
                    new GridConnectionBytesVerifyFilter(log))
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

            // A port already in use surfaces here as a GridException whose cause chain holds a
            // BindException, which the catch below turns into false.
            srvr.start();

            // The port is registered only after a successful start, matching the deregistration in
            // onKernalStop.
            ctx.ports().registerPort(port, GridPortProtocol.TCP, getClass());

            if (log.isDebugEnabled())
                log.debug("Started DR receiver hub TCP server [addr=" + addr + ", port=" + port + ']');

            return true;
        }
        catch (GridException e) {
            // A BindException anywhere in the cause chain means the port is busy, so the caller
            // may retry. Any other error is rethrown and ends startup or the binder.
            if (e.hasCause(BindException.class))
                return false;
            else
                throw e;
        }
    }

    /**
     * Prints memory stats.
     */
    @SuppressWarnings("ConstantConditions")
    void printMemoryStats() {
        X.println(">>>");
        X.println(">>> DR receiver hub memory stats [grid=" + proc.context().gridName() + ']');
        X.println(">>>   dataLoadersSize: " + ldrs.size());
        // The cast holds because execSvc comes from Executors.newFixedThreadPool; the queue size
        // counts tasks waiting for a free worker.
        X.println(">>>   pendingMessagesCount: " + ((ThreadPoolExecutor)execSvc).getQueue().size());
    }

    /**
     * Get loader for particular cache. Loader will be created and initialized if this is the first usage.
     *
     * @param cacheName Cache name.
     * @return Data loader.
     */
    private GridDataLoader<K, V> loader(String cacheName) {
        // The map is keyed by the masked name, while the raw name is passed to the data load
        // processor when a loader is created.
        String cacheName0 = CU.mask(cacheName);

        // Fast path: a loader already exists for this cache.
        GridDataLoader<K, V> ldr = ldrs.get(cacheName0);

        if (ldr == null) {
            // Two handlers may reach this point concurrently for the same cache and each build a
            // loader; putIfAbsent below picks one.
            ldr = proc.context().dataLoad().dataLoader(cacheName);

            ldr.perNodeBufferSize(cfg.getPerNodeBufferSize());
            ldr.updater(new GridDrDataLoadCacheUpdater<K, V>());
            ldr.perNodeParallelLoadOperations(cfg.getPerNodeParallelLoadOperations());

            // Auto-flush is set only for a positive frequency; zero or a negative value leaves the
            // loader's own setting.
            if (cfg.getFlushFrequency() > 0)
                ldr.autoFlushFrequency(cfg.getFlushFrequency());

            // The first insert wins. A losing thread closes its unused loader and adopts the
            // stored one, so each masked name maps to a single loader until the hub stops.
            GridDataLoader<K, V> old = ldrs.putIfAbsent(cacheName0, ldr);

            if (old != null) {
                try {
                    ldr.close();
                }
                catch (GridException e) {
                    // The assertion records that closing a loader that never received data is not
                    // expected to fail.
                    assert false : "Exception should not be thrown on empty data loader closing: " + e;
                }

                ldr = old;
            }
        }

        return ldr;
    }

    /** {@inheritDoc} */
    @Override public String metricsFormatted() {
        GridDrHubMetricsAdapter m = proc.metrics();

        GridDrReceiverHubInMetrics in = m.receiverHubInMetrics();
        GridDrReceiverHubOutMetrics out = m.receiverHubOutMetrics();

        assert in != null;
        assert out != null;

        // Yields a string of the form "Metrics [<in>, <out>]", built from the two metrics objects'
        // toString output.
        return "Metrics [" + in + ", " + out + ']';
    }

    /** {@inheritDoc} */
    @Override public String getLocalInboundHost() {
        // This getter and the ones below return configuration values as given; they do not reflect
        // live server state.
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
     * NIO listener.
     */
    private class NioListener implements GridNioServerListener<byte[]> {
        /** {@inheritDoc} */
        @Override public void onConnected(GridNioSession ses) {
            if (log.isDebugEnabled())
                log.debug("Remote DR sender hub connected [remoteAddr=" + ses.remoteAddress() + "]");

            // A tracker is installed only when the queue limit is positive; zero or a negative
            // limit disables tracking for the session.
            if (cfg.getMessageQueueLimit() > 0) {
                GridNioMessageTracker tracker = ses.meta(TRACKER_META);

                if (tracker == null) {
                    GridNioMessageTracker old = ses.addMeta(TRACKER_META,
                        new GridNioMessageTracker(ses, cfg.getMessageQueueLimit()));

                    // onConnected is expected once per session, so no tracker may already be
                    // attached.
                    assert old == null;
                }
            }
        }

        /** {@inheritDoc} */
        @Override public void onDisconnected(GridNioSession ses, @Nullable Exception e) {
            if (log.isDebugEnabled()) {
                // The data center ID prints as null if the session never completed a successful
                // handshake.
                log.debug("Remote DR sender hub disconnected [remoteAddr=" + ses.remoteAddress() +
                    ", dataCenterId=" + ses.meta(GridDrReceiverHub.META_DATA_CENTER_ID) +
                    ", e=" + e + ']');
            }
        }

        /** {@inheritDoc} */
        @Override public void onMessage(GridNioSession ses, byte[] msg) {
            // The read lock lets many handlers run at once while keeping onKernalStop from setting
            // the flag mid-message.
            stateLock.readLock().lock();

            try {
                if (stopped) {
                    if (log.isDebugEnabled())
                        log.debug("Ignoring DR message (grid is stopping): " + ses);

                    return;
                }

                GridNioMessageTracker tracker = ses.meta(TRACKER_META);

                // onMessageReceived is called before processing, and run() is called in a finally
                // after it, so every counted message is matched even when onMessage0 throws.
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
         * @param ses NIO session.
         * @param msg Message.
         */
        @SuppressWarnings({"unchecked", "TypeMayBeWeakened"})
        private void onMessage0(final GridNioSession ses, byte[] msg) {
            // Null until a handshake on this session passed both checks.
            final Byte dataCenterId = (Byte)ses.meta(META_DATA_CENTER_ID);

            Object msg0;

            try {
                // A message that cannot be unmarshalled is logged and dropped; no response goes
                // back to the sender.
                msg0 = GridDrUtils.unmarshal(msg);
            }
            catch (GridException e) {
                U.error(log, "Failed to unmarshal DR sender hub message with default class loader [remoteAddr=" +
                    ses.remoteAddress() + ']', e);

                return;
            }

            if (msg0 instanceof GridDrExternalBatchRequest) {
                // Batches are expected only after a successful handshake has stored the data
                // center ID.
                assert dataCenterId != null;

                final GridDrExternalBatchRequest<K, V> req = (GridDrExternalBatchRequest<K, V>)msg0;

                if (log.isDebugEnabled()) {
                    log.debug("Incoming DR sender hub batch request [remoteAddr=" + ses.remoteAddress() +
                        ", dataCenterId=" + dataCenterId +
                        ", reqId=" + req.requestId() +
                        ", cacheName=" + req.cacheName() +
                        ", entryCount=" + req.entryCount() +
                        ", dataSize=" + req.dataSize() + ']');
                }

                try {
                    // Only keys are unmarshalled here, using the local marshaller; a failure on
                    // any entry rejects the whole batch.
                    req.prepare();

                    for (GridDrRawEntry<K, V> entry : req.data())
                        entry.unmarshalKey(marsh);
                }
                catch (GridException e) {
                    U.error(log, "Failed to prepare DR sender hub batch request [remoteAddr=" + ses.remoteAddress() +
                        ", dataCenterId=" + dataCenterId + ", reqId=" + req.requestId() + ']', e);

                    try {
                        // The error response carries the request ID and the failure text, and is
                        // sent whether or not the sender asked for acks.
                        byte[] resp = GridDrUtils.marshal(new GridDrExternalBatchResponse(req.requestId(),
                            "Failed to prepare DR sender hub batch request: " + e.getMessage()));

                        ses.send(resp);
                    }
                    catch (GridException e0) {
                        U.error(log, e0);
                    }

                    return;
                }

                // Increment incoming metrics after successful preparation.
                proc.metrics0().onReceiverHubBatchReceived(dataCenterId, req.cacheName(), req.entryCount(),
                    req.dataSize());

                // Pass data to the loader.
                GridDataLoader<K, V> ldr = loader(req.cacheName());

                // Taken before addData, so the callback measures the time until the loader's
                // future completes. Dividing by 1_000_000 turns nanoseconds into whole
                // milliseconds, e.g. 2_500_000 ns gives 2 ms.
                final long sndTime = System.nanoTime();

                // The handler does not wait on this future. The ack, if any, is sent from the
                // listener once it completes.
                GridFuture<?> f = ldr.addData(req.data());

                f.listenAsync(new GridInClosure<GridFuture<?>>() {
                    @Override public void apply(GridFuture<?> t) {
                        // The callback takes the read lock and returns silently once stopped is
                        // set, so no ack or metric is recorded after stop.
                        stateLock.readLock().lock();

                        try {
                            if (stopped)
                                return;

                            String errMsg = null;

                            try {
                                // get() rethrows a loader failure. On success errMsg stays null,
                                // which the response uses to report success.
                                t.get();

                                long spentTime = System.nanoTime() - sndTime;

                                proc.metrics0().onReceiverHubBatchAcked(req.cacheName(), req.entryCount(),
                                    req.dataSize(), spentTime / 1_000_000);
                            }
                            catch (GridException e) {
                                U.error(log, "Failed to process DR sender hub batch request [remoteAddr=" +
                                    ses.remoteAddress() + ", reqId=" + req.requestId() + ']', e);

                                errMsg = e.getMessage();
                            }
                            finally {
                                // The ack flag is set together with the data center ID at
                                // handshake, so it must be present for any batch that got this
                                // far.
                                Boolean awaitAck = ses.meta(META_AWAIT_ACK);

                                assert awaitAck != null;

                                // When acks are requested, one is sent for both success and
                                // failure; otherwise the sender receives nothing for this batch.
                                if (awaitAck) {
                                    try {
                                        byte[] resp = GridDrUtils.marshal(
                                            new GridDrExternalBatchResponse(req.requestId(), errMsg));

                                        ses.send(resp);
                                    }
                                    catch (GridException e) {
                                        U.error(log, e);
                                    }
                                }
                            }
                        }
                        finally {
                            stateLock.readLock().unlock();
                        }
                    }
                });

                // Counted as soon as the data is handed to the loader, before its future
                // completes.
                proc.metrics0().onReceiverHubBatchSent(req.cacheName(), req.entryCount(), req.dataSize());
            }
            else if (msg0 instanceof GridDrExternalHandshakeRequest) {
                GridDrExternalHandshakeRequest req = (GridDrExternalHandshakeRequest)msg0;

                if (log.isDebugEnabled()) {
                    log.debug("Incoming DR sender hub handshake request [remoteAddr=" + ses.remoteAddress() +
                        ", dataCenterId=" + dataCenterId + "]");
                }

                String errMsg = null;

                // The sender's protocol version must equal this fixed string exactly. Only when it
                // matches is the marshaller class name compared, since batch keys are unmarshalled
                // with the local marshaller.
                if (!"1.0-20140117".equals(req.protocolVersion())) {
                    errMsg = "DR handshake failed because of different protocol versions [addr=" +
                        ses.remoteAddress() + ", sndDataCenterId=" + dataCenterId +
                        ", sndProtoVer=" + req.protocolVersion() + ", rcvProtocolVer=" + "1.0-20140117" + ']';
                }
                else if (!marsh.getClass().getName().equals(req.marshallerClassName())) {
                    errMsg = "DR handshake failed because of different marshaller implementations " +
                        "(please fix configuration and restart) [addr=" +
                        ses.remoteAddress() + ", sndDataCenterId=" + dataCenterId +
                        ", sndMarsh=" + req.marshallerClassName() + ", rcvMarsh=" +marsh.getClass().getName() + ']';
                }
                else {
                    // The metadata is stored only when both checks pass, so a rejected handshake
                    // leaves the session without a data center ID or ack flag.
                    ses.addMeta(META_DATA_CENTER_ID, req.dataCenterId());
                    ses.addMeta(META_AWAIT_ACK, req.awaitAcknowledge());
                }

                if (errMsg != null)
                    LT.error(log, null, errMsg);

                try {
                    // A response is sent in every case; a null error message means the handshake
                    // was accepted.
                    byte[] resp = GridDrUtils.marshal(new GridDrExternalHandshakeResponse(errMsg));

                    ses.send(resp);
                }
                catch (GridException e) {
                    U.error(log, e);
                }
            }
            else if (msg0 instanceof GridDrExternalPingRequest) {
                if (log.isTraceEnabled()) {
                    log.trace("Incoming DR sender hub ping request [remoteAddr=" + ses.remoteAddress() +
                        ", dataCenterId=" + dataCenterId + "]");
                }

                // Pings are answered with prebuilt bytes, so nothing is marshalled per ping, and
                // no handshake is required first.
                ses.send(GridDrUtils.PING_RESP_BYTES);
            }
        }

        /** {@inheritDoc} */
        @Override public void onSessionWriteTimeout(GridNioSession ses) {
            // Null when the session never completed a successful handshake.
            Byte dataCenterId = ses.meta(META_DATA_CENTER_ID);

            LT.warn(log, null, "DR sender hub session write timed out (consider increasing 'writeTimeout' " +
                "configuration property) [remoteAddr=" + ses.remoteAddress() + ", dataCenterId=" + dataCenterId +
                ", writeTimeout=" + cfg.getWriteTimeout() + ']');

            if (log.isDebugEnabled()) {
                log.debug("Closing DR sender hub session on write timeout [remoteAddr=" + ses.remoteAddress() +
                    ", dataCenterId=" + dataCenterId + ", writeTimeout=" + cfg.getWriteTimeout() + ']');
            }

            // Closing drops the session's metadata, including data center ID, ack flag and
            // tracker; a new connection starts without them.
            ses.close();
        }

        /** {@inheritDoc} */
        @Override public void onSessionIdleTimeout(GridNioSession ses) {
            if (log.isDebugEnabled()) {
                log.debug("Closing DR sender hub session on idle timeout [remoteAddr=" + ses.remoteAddress() +
                    ", dataCenterId=" + ses.meta(META_DATA_CENTER_ID) + ", idleTimeout=" + cfg.getIdleTimeout() + ']');
            }

            // Idle sessions are closed the same way; the idle timeout comes from the
            // configuration.
            ses.close();
        }
    }

    /**
     * TCP port binder.
     */
    private class Binder extends GridWorker {
        /** Host to start server on. */
        private final InetAddress host;

        /** Port to start server on. */
        private final int port;

        /**
         * Constructor.
         *
         * @param gridName Grid name.
         * @param host Node host.
         * @param port Port to start server on.
         */
        private Binder(String gridName, InetAddress host, int port) {
            // The worker runs under the name "rcv-hub-binder" and logs through the hub's logger.
            super(gridName, "rcv-hub-binder", log);

            this.host = host;
            this.port = port;
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // It sleeps first because the bind attempt in onKernalStart has just failed, then
            // retries until cancelled or done.
            while (!isCancelled()) {
                try {
                    U.sleep(REBIND_FREQ);
                }
                catch (GridInterruptedException ignore) {
                    if (log.isDebugEnabled())
                        log.debug("DR receiver hub TCP server binder thread was interrupted.");

                    return;
                }

                // Holding the read lock means a bind here finishes before onKernalStop can set the
                // flag and then read srvr; once stopped is set, no further bind is attempted.
                stateLock.readLock().lock();

                try {
                    if (stopped)
                        return;

                    try {
                        // Success ends the worker. False means the port is still busy, so the loop
                        // sleeps and tries again.
                        if (startServer(host, port, cfg))
                            return;
                    }
                    catch (GridException e) {
                        // Any failure other than a busy port ends retries for good, and the hub
                        // stays without a server.
                        U.error(log, "Failed to start DR receiver hub TCP server.", e);

                        return;
                    }
                }
                finally {
                    stateLock.readLock().unlock();
                }
            }
        }
    }
}
