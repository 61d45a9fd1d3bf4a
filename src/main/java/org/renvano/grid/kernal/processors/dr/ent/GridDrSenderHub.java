/*
 * Accepts replication batches from local nodes, turns each batch entry into a serialized external
 * request, and puts it into a sender hub store tagged with the remote data centers that should
 * receive it. A separate NIO thread then serves the remote data centers through one selector. The
 * lifecycle runs from the constructor to start(), which starts the store, then onKernalStart(),
 * which builds the remote data centers, threads and system caches, and finally onKernalStop(). A
 * read/write lock guards the shared state: lifecycle changes and stopOnError take the write lock,
 * while request handling takes the read lock, so many batches can be processed at once. Batches
 * that arrive while starting are queued and replayed by a worker once the hub is started, and a
 * store failure moves the hub to ERROR, after which every batch is answered with the recorded
 * error.
 */
package org.renvano.grid.kernal.processors.dr.ent;

import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.spi.SelectorProvider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.management.JMException;
import javax.management.ObjectName;

import org.renvano.grid.GridException;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridUuid;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubConnectionConfiguration;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubInMetrics;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubMBean;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubOutMetrics;
import org.renvano.grid.dr.hub.sender.store.GridDrSenderHubStore;
import org.renvano.grid.dr.hub.sender.store.GridDrSenderHubStoreOverflowException;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.cache.dr.ent.GridDrSenderHubStopInfo;
import org.renvano.grid.kernal.processors.cache.dr.ent.GridDrSenderHubStopKey;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchRequest;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalRequest;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalRequestEntry;
import org.renvano.grid.lang.GridBiTuple;
import org.renvano.grid.lang.GridClosure;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridMarshaller;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.util.ConcurrentLinkedDeque8;
import org.renvano.grid.util.io.GridByteArrayOutputStream;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.X;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.LT;
import org.renvano.grid.util.typedef.internal.U;
import org.renvano.grid.util.worker.GridWorker;
import org.jetbrains.annotations.Nullable;

/**
 * Sender hub.
 */
class GridDrSenderHub<K, V> implements GridDrSenderHubMBean {
    /** Kernal context. */
    private final GridKernalContext ctx;

    /** DR processor. */
    private final GridEntDrProcessor<K, V> proc;

    /** Configuration. */
    private final GridDrSenderHubConfiguration cfg;

    /** Logger. */
    private final GridLogger log;

    /** Marshaller. */
    private final GridMarshaller marsh;

    /** Remote data centers with which we are replicating. */
    private final Collection<GridDrSenderRemoteDataCenter<K, V>> rmtDataCenters = new HashSet<>();

    /** Store. */
    private GridDrSenderHubStore store;

    /** Mutex. */
    private final ReadWriteLock stateLock = new ReentrantReadWriteLock();

    /** Pending requests received in {@code STARTING} state. */
    private final Queue<GridBiTuple<UUID, GridDrInternalRequest>> pendingReqs =
        new ConcurrentLinkedDeque8<>();

    /** System caches to write error info. */
    private Collection<GridCache<Object, Object>> sysCaches;

    /** Error occurred. */
    private Throwable err;

    /** NIO client. */
    private GridWorker nioClient;

    /** Worker to process pending requests. */
    private GridWorker pendingClient;

    /** Selector. */
    private Selector selector;

    /** Sender hub MBean name. */
    private ObjectName sndHubMBean;

    /** State. */
    private SenderHubState state = SenderHubState.STARTING;

    /**
     * Constructor.
     *
     * @param proc Processor.
     */
    GridDrSenderHub(GridEntDrProcessor<K, V> proc) {
        // The processor supplies the context, configuration, logger and marshaller. The store must
        // already be configured, because every accepted batch is written to it.
        assert proc != null;

        this.proc = proc;

        ctx = proc.context();

        cfg = ctx.config().getDrSenderHubConfiguration();

        log = ctx.log(GridDrSenderHub.class);

        marsh = ctx.config().getMarshaller();

        store = cfg.getStore();

        assert store != null;
    }

    /**
     * Start hub.
     *
     * @throws GridException If failed.
     */
    void start() throws GridException {
        // The write lock keeps request handling and stopping out while startup runs. The state
        // check makes this a no-op if onKernalStop has already set STOPPED.
        stateLock.writeLock().lock();

        try {
            // No-op in case node is being concurrently stopped.
            if (state == SenderHubState.STARTING) {
                if (log.isDebugEnabled())
                    log.debug("Starting DR sender hub: " + cfg);

                // The hub is still STARTING here, so any batch that reaches it is queued in
                // pendingReqs rather than processed.
                proc.registerSenderHub(this);

                ctx.resource().injectGeneric(store);

                U.startLifecycleAware(Collections.singleton(store));
            }
        }
        finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * On kernal start callback.
     *
     * @throws GridException If failed.
     */
    @SuppressWarnings("unchecked")
    void onKernalStart() throws GridException {
        // This takes the same write lock as start(). Request threads stay blocked on the read lock
        // until the state below has become STARTED.
        stateLock.writeLock().lock();

        try {
            // No-op in case node is being concurrently stopped.
            if (state == SenderHubState.STARTING) {
                try {
                    // A failed MBean registration is only logged. sndHubMBean then stays null, and
                    // onKernalStop skips unregistering it.
                    sndHubMBean = U.registerMBean(ctx.config().getMBeanServer(),
                        ctx.gridName(),
                        "Data center replication",
                        "Sender hub",
                        this,
                        GridDrSenderHubMBean.class);

                    if (log.isDebugEnabled())
                        log.debug("Registered DR sender hub MBean: " + sndHubMBean);
                }
                catch (JMException e) {
                    U.error(log, "Failed to register DR sender hub MBean.", e);
                }

                // Each connection configuration becomes one remote data center. rmtDataCenters is
                // filled only here and is read afterwards by storeIfNeeded, the NIO thread and
                // onKernalStop.
                GridDrSenderHubConnectionConfiguration[] connCfgs = cfg.getConnectionConfiguration();

                // Initialize remote data centers with whom we are working.
                for (GridDrSenderHubConnectionConfiguration connCfg : connCfgs)
                    rmtDataCenters.add(new GridDrSenderRemoteDataCenter<>(proc, connCfg));

                if (log.isDebugEnabled())
                    log.debug("Starting DR sender hub TCP client [dataCenterId=" + ctx.config().getDataCenterId() + "]");

                // The NIO thread opens the selector itself. Until it does, selector is null and
                // storeIfNeeded skips the wakeup.
                nioClient = new SenderHubClient();

                new GridThread(nioClient).start();

                // Resolve system caches.
                sysCaches = new ArrayList<>(cfg.getCacheNames().length);

                // One system cache is resolved per configured cache name, and stopOnError later
                // writes the stop entry into each of them.
                for (String cacheName : cfg.getCacheNames()) {
                    GridCache<Object, Object> sysCache = ctx.cache().internalCache(
                        CU.cacheNameForReplicationSystemCache(cacheName));

                    // A missing system cache aborts startup with an exception before the state is
                    // set to STARTED.
                    if (sysCache == null)
                        throw new GridException("DR system cache is not configured for cache " + cacheName);

                    sysCaches.add(sysCache);
                }

                // The replay worker is started only if batches were queued. Its calls to
                // onReplicationRequest block on the read lock until this method releases the write
                // lock, and by then the state is STARTED, so the batches are processed instead of
                // being queued again.
                if (!pendingReqs.isEmpty()) {
                    pendingClient = new PendingRequestsClient();

                    new GridThread(pendingClient).start();
                }

                state = SenderHubState.STARTED;
            }
        }
        finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * Stop hub.
     *
     * @param cancel Cancel execution flag.
     */
    void onKernalStop(boolean cancel) {
        // The state is changed under the lock, but the lock is released before the threads are
        // cancelled and joined, so those waits do not block other lock users. From now on, request
        // handling drops batches silently.
        stateLock.writeLock().lock();

        try {
            // Repeated stop calls return here without doing anything.
            if (state == SenderHubState.STOPPED)
                return;

            if (log.isDebugEnabled())
                log.debug("Stopping DR sender hub ...");

            state = SenderHubState.STOPPED;
        }
        finally {
            stateLock.writeLock().unlock();
        }

        // Unregister MBean.
        if (sndHubMBean != null) {
            try {
                ctx.config().getMBeanServer().unregisterMBean(sndHubMBean);

                if (log.isDebugEnabled())
                    log.debug("Unregistered DR sender hub MBean: " + sndHubMBean);
            }
            catch (JMException e) {
                U.error(log, "Failed to unregister DR sender hub MBean: " + sndHubMBean, e);
            }
        }

        // Stop NIO thread.
        if (nioClient != null) {
            // Cancelling ends the NIO loop, which calls disconnectAll before it exits. Joining
            // waits for that before the remote data centers are stopped below.
            U.cancel(nioClient);

            U.join(nioClient, log);
        }

        // Stop pending requests processor.
        if (pendingClient != null) {
            // Batches still left in pendingReqs after cancellation are not processed.
            U.cancel(pendingClient);

            U.join(pendingClient, log);
        }

        // Close remote connections.
        for (GridDrSenderRemoteDataCenter replica : rmtDataCenters)
            replica.stop();

        // The store is stopped only after both worker threads have been joined.
        U.stopLifecycleAware(log, Collections.singleton(store));

        ctx.io().removeMessageListener(CU.replicationTopicSend());
    }

    /**
     * @param nodeId Node ID.
     * @param req Request.
     */
    @SuppressWarnings({"unchecked", "RedundantCast"})
    void onReplicationRequest(UUID nodeId, GridDrInternalRequest req) {
        // A store failure is only recorded while the read lock is held. stopOnError needs the
        // write lock, and a ReentrantReadWriteLock cannot upgrade a held read lock to a write
        // lock.
        Throwable storeErr = null;

        stateLock.readLock().lock();

        try {
            switch (state) {
                case STARTING: {
                    // The sender node ID is kept with the batch so that the PendingRequestsClient
                    // can replay it later and send the response then. No response is sent now.
                    pendingReqs.add(F.t(nodeId, req));

                    return;
                }

                case STARTED: {
                    proc.metrics0().onSenderHubBatchReceived(req.cacheName(), req.entries(), req.entryCount());

                    // The request ID combines the sender node ID with the node-local request ID,
                    // so IDs from different nodes do not collide.
                    GridUuid reqId = new GridUuid(nodeId, req.id());

                    Throwable err = null;

                    // A marshalling failure leaves the whole loop through the outer catch. A store
                    // failure is caught per entry, so the remaining entries are still stored. Only
                    // the last error reaches the response.
                    try {
                        for (GridDrInternalRequestEntry entry : req.entries()) {
                            byte[] extReq = prepareExternalRequest(reqId, req.cacheName(), entry.dataCenterId(),
                                entry.entryCount(), entry.dataBytes());

                            try {
                                storeIfNeeded(entry.dataCenterId(), req.dataCenterIds(), extReq);
                            }
                            catch (GridDrSenderHubStoreOverflowException e) {
                                // An overflow is reported back to the sender but leaves the hub
                                // STARTED. Any other store failure also sets storeErr, which moves
                                // the hub to ERROR once the lock is released.
                                LT.warn(log, null, "DR sender hub is store is overflown.");

                                err = e;
                            }
                            catch (GridException e) {
                                err = e;

                                storeErr = e;
                            }
                        }
                    }
                    catch (GridException e) {
                        err = e;
                    }
                    finally {
                        // The finally block sends exactly one response per processed batch, with a
                        // null error on success.
                        proc.sendReplicationResponse(nodeId, req.cacheName(), req.id(), err);
                    }

                    break;
                }

                case ERROR: {
                    // In ERROR state nothing is stored, and the batch is answered at once with the
                    // error recorded by stopOnError.
                    proc.sendReplicationResponse(nodeId, req.cacheName(), req.id(), this.err);

                    break;
                }

                default: {
                    // In STOPPED state the batch is dropped and no response is sent.
                    assert state == SenderHubState.STOPPED;

                    break;
                }
            }
        }
        finally {
            stateLock.readLock().unlock();
        }

        // This runs outside the read lock so that stopOnError can take the write lock.
        if (storeErr != null)
            stopOnError(storeErr);
    }

    /**
     * Print memory stats.
     */
    void printMemoryStats() {
        X.println(">>>");
        X.println(">>> DR sender hub memory stats [grid=" + ctx.gridName() + ']');

        for (GridDrSenderRemoteDataCenter replica : rmtDataCenters)
            replica.printMemoryStats();
    }

    /**
     * @param srcDataCenterId Source data center ID.
     * @param destDataCenterIds Destination data center IDs.
     * @param extReq External request.
     * @throws GridDrSenderHubStoreOverflowException If store is overflown.
     * @throws GridException If failed for another reason.
     */
    private void storeIfNeeded(byte srcDataCenterId, @Nullable Collection<Byte> destDataCenterIds, byte[] extReq)
        throws GridDrSenderHubStoreOverflowException, GridException {
        // A remote data center is a target if the destination list is null or empty, or contains
        // its ID, and its ignore list does not contain the source. For example, with remotes 2 and
        // 3, destinations {3}, source 1, and remote 3 ignoring 1, there are no targets.
        List<Byte> targets = new ArrayList<>(rmtDataCenters.size());

        // Check whether there are target data centers which do not participate in ignore list.
        for (GridDrSenderRemoteDataCenter replica : rmtDataCenters) {
            if ((F.isEmpty(destDataCenterIds) || destDataCenterIds.contains(replica.id())) &&
                !replica.ignoreList().contains(srcDataCenterId))
                targets.add(replica.id());
        }

        // With no targets nothing is stored and no error is raised, so the batch is still
        // acknowledged as a success.
        if (!F.isEmpty(targets)) {
            byte[] targetArr = new byte[targets.size()];

            for (int i = 0; i < targets.size(); i++)
                targetArr[i] = targets.get(i);

            // Store the request.
            store.store(targetArr, extReq);

            // Waking the selector makes the NIO thread's select return early instead of waiting
            // out the health check timeout.
            if (selector != null)
                // Notify NIO thread that there is some data to be sent.
                selector.wakeup();
        }
    }

    /**
     * Prepare external batch request.
     *
     * @param reqId Request ID.
     * @param cacheName Cache name.
     * @param dataCenterId Data center ID.
     * @param entryCnt Entries count.
     * @param dataBytes Data bytes.
     * @return Prepared request bytes.
     * @throws GridException If failed.
     */
    private byte[] prepareExternalRequest(GridUuid reqId, String cacheName, byte dataCenterId, int entryCnt,
        byte[] dataBytes) throws GridException {
        GridDrExternalBatchRequest<K, V> extReq = new GridDrExternalBatchRequest<>(reqId, cacheName, dataCenterId,
            entryCnt, dataBytes);

        // The first 4 bytes of the stream are reserved for the length header written below. The
        // marshalled request starts at offset 4, which is why out.size() minus 4 is its length.
        GridByteArrayOutputStream out = new GridByteArrayOutputStream(1024, 4);

        marsh.marshal(extReq, out);

        int size = out.size() - 4;

        byte[] arr = out.internalArray();

        U.intToBytes(size, arr, 0);

        // The 32-byte trailer holds the entry count (4 bytes), the data length (4 bytes) and 24
        // bytes for the GridUuid. For example, a 100-byte marshalled body gives out.size() 104, a
        // header of 100, a trailer at offsets 104 to 135, and an array of at least 136 bytes.
        int newSize = out.size() + 4 + 4 + 24;

        // The buffer grows only if the stream's internal array is too short for the trailer.
        if (arr.length < newSize)
            arr = Arrays.copyOf(arr, newSize);

        U.intToBytes(entryCnt, arr, out.size());
        U.intToBytes(dataBytes.length, arr, out.size() + 4);
        U.gridUuidToBytes(reqId, arr, out.size() + 8);

        // This is the stream's internal array, so it can be longer than the written bytes. Only
        // the header's length plus 36 bytes are filled.
        return arr;
    }

    /**
     * Store.
     *
     * @return Store.
     */
    GridDrSenderHubStore store() {
        return store;
    }

    /**
     * Stop on error.
     *
     * @param e Error.
     */
    void stopOnError(Throwable e) {
        // The assert holds because requests are only processed after STARTED. Only the first error
        // is kept, since an ERROR or STOPPED hub skips the block below.
        stateLock.writeLock().lock();

        try {
            assert state != SenderHubState.STARTING;

            if (state == SenderHubState.STARTED) {
                err = e;

                // A stop entry keyed by the local node ID is written into each system cache. A
                // failed put is only logged, and the hub still moves to ERROR.
                for (GridCache<Object, Object> cache : sysCaches) {
                    try {
                        cache.putx(new GridDrSenderHubStopKey(ctx.localNodeId()),
                            new GridDrSenderHubStopInfo(err));
                    }
                    catch (GridException putErr) {
                        U.warn(log, "Failed to create DR sender hub stop entry [cache=" + cache.name() +
                            ", err=" + putErr + ']');
                    }
                }

                state = SenderHubState.ERROR;
            }
        }
        finally {
            stateLock.writeLock().unlock();
        }
    }

    /** {@inheritDoc} */
    @Override public String metricsFormatted() {
        // Builds one text line from the aggregated in and out metrics, the per-cache in metrics
        // and the per-remote-data-center out metrics.
        GridDrHubMetricsAdapter m = proc.metrics();

        GridDrSenderHubInMetrics inAggr = m.senderHubAggregatedInMetrics();
        GridDrSenderHubOutMetrics outAggr = m.senderHubAggregatedOutMetrics();

        assert inAggr != null;
        assert outAggr != null;

        Map<String ,GridDrSenderHubInMetrics> cacheMetrics = m.senderHubInMetrics();

        StringBuilder cache = new StringBuilder("CacheData [");

        for (Map.Entry<String, GridDrSenderHubInMetrics> entry : cacheMetrics.entrySet())
            cache.append('"').append(entry.getKey()).append("\": ").append(entry.getValue()).append(", ");

        // Removes the trailing ", " left by the last entry.
        cache.setLength(cache.length() - 2);
        cache.append(']');

        Map<Byte, GridDrSenderHubOutMetrics> rmtMetrics = m.senderHubOutMetrics();

        StringBuilder rmt = new StringBuilder("RemoteDataCenters [");

        for (Map.Entry<Byte, GridDrSenderHubOutMetrics> entry : rmtMetrics.entrySet())
            rmt.append(entry.getKey()).append(": ").append(entry.getValue()).append(", ");

        rmt.setLength(rmt.length() - 2);
        rmt.append(']');

        return "Metrics [" + inAggr + ", " + outAggr + ", " + cache + ", " + rmt + ']';
    }

    /** {@inheritDoc} */
    @Override public int getMaxQueueSize() {
        return cfg.getMaxQueueSize();
    }

    /** {@inheritDoc} */
    @Override public long getHealthCheckFrequency() {
        return cfg.getHealthCheckFrequency();
    }

    /** {@inheritDoc} */
    @Override public long getSystemRequestTimeout() {
        return cfg.getSystemRequestTimeout();
    }

    /** {@inheritDoc} */
    @Override public long getReadTimeout() {
        return cfg.getReadTimeout();
    }

    /** {@inheritDoc} */
    @Override public int getMaxFailedConnectAttempts() {
        return cfg.getMaxFailedConnectAttempts();
    }

    /** {@inheritDoc} */
    @Override public int getMaxErrors() {
        return cfg.getMaxErrors();
    }

    /** {@inheritDoc} */
    @Override public long getReconnectOnFailureTimeout() {
        return cfg.getReconnectOnFailureTimeout();
    }

    /** {@inheritDoc} */
    @Override public String getCacheNames() {
        return "Cache names [" + F.concat(Arrays.asList(cfg.getCacheNames()), ", ") + ']';
    }

    /** {@inheritDoc} */
    @Override public String remoteDataCentersFormatted() {
        // The read-only view maps each connection configuration to its string form for the joined
        // output.
        Collection<String> rmtDataCenters0 = F.viewReadOnly(
            Arrays.asList(cfg.getConnectionConfiguration()),
            new GridClosure<GridDrSenderHubConnectionConfiguration, String>() {
                @Override public String apply(GridDrSenderHubConnectionConfiguration e) {
                    return e.toString();
                }
            }
        );

        return "Remote data centers [" + F.concat(rmtDataCenters0, ", ") + ']';
    }

    /**
     * NIO client.
     */
    private class SenderHubClient extends GridWorker {
        /**
         * Constructor.
         */
        private SenderHubClient() {
            super(ctx.gridName(), "dr-nio-client", log);
        }

        /** {@inheritDoc} */
        @SuppressWarnings({"ConstantConditions", "unchecked"})
        @Override public void body() {
            // Each pass opens a selector if needed, lets every remote data center and every
            // attached node refresh against it, then waits up to the health check frequency for
            // events.
            while (!isCancelled()) {
                try {
                    // A selector closed by disconnectAll after a failure is replaced here on the
                    // next pass.
                    if (selector == null || !selector.isOpen())
                        selector = SelectorProvider.provider().openSelector();

                    for (GridDrSenderRemoteDataCenter replica : rmtDataCenters)
                        replica.refresh(selector);

                    for (SelectionKey key : selector.keys()) {
                        if (key.isValid()) {
                            GridDrSenderRemoteDataCenterNode node =
                                (GridDrSenderRemoteDataCenterNode)key.attachment();

                            assert node != null;

                            node.refreshAfterReplica(key);
                        }
                    }

                    // A timeout or a wakeup from storeIfNeeded usually returns zero keys, which
                    // restarts the loop so the refresh calls run again.
                    if (selector.select(cfg.getHealthCheckFrequency()) == 0)
                        continue;

                    Iterator selectedKeys = selector.selectedKeys().iterator();

                    while (selectedKeys.hasNext()) {
                        SelectionKey key = (SelectionKey)selectedKeys.next();

                        // The selector never removes handled keys from its selected set itself.
                        // Without this removal, the same key would be reported again.
                        selectedKeys.remove();

                        if (!key.isValid())
                            continue;

                        GridDrSenderRemoteDataCenterNode node =
                            (GridDrSenderRemoteDataCenterNode)key.attachment();

                        assert node != null;

                        // Connect handling sits outside the inner try, so a failure there reaches
                        // the outer catch and disconnects every remote data center.
                        if (key.isConnectable()) {
                            node.onConnect(key);

                            continue;
                        }

                        try {
                            // Reading takes priority. A key that is both readable and writable is
                            // written on a later pass.
                            if (key.isReadable()) {
                                node.onRead(key);

                                continue;
                            }

                            if (key.isWritable())
                                node.onWrite(key);
                        }
                        catch (Exception e) {
                            // An I/O failure on one key disconnects only the node attached to that
                            // key.
                            U.error(log, "An exception during IO operation on remote data center, will disconnect " +
                                "[remoteDataCenter=" + node + ']', e);

                            node.disconnect(key);
                        }
                    }
                }
                catch (Exception e) {
                    // Any other failure disconnects everything and closes the selector. The loop
                    // keeps running unless it has been cancelled.
                    U.error(log, "DR sender hub TCP client exception, all remote data centers will be disconnected.", e);

                    disconnectAll();
                }
            }

            // After cancellation, the remaining connections are closed before the thread exits.
            disconnectAll();
        }

        /**
         * Disconnect all connection.
         */
        @SuppressWarnings({"ConstantConditions", "unchecked"})
        private void disconnectAll() {
            // Each key's attached node disconnects its own key before the selector is closed.
            if (selector != null && selector.isOpen()) {
                for (SelectionKey key : selector.keys()) {
                    GridDrSenderRemoteDataCenterNode node = (GridDrSenderRemoteDataCenterNode)key.attachment();

                    assert node != null;

                    node.disconnect(key);
                }

                U.closeQuiet(selector);
            }
        }
    }

    /**
     * Pending requests client.
     */
    private class PendingRequestsClient extends GridWorker {
        /**
         * Constructor.
         */
        private PendingRequestsClient() {
            super(ctx.gridName(), "dr-pending-requests-client", log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // The worker drains the queue once and exits on the first empty poll. The hub is
            // STARTED by then, so no new batches are queued while it runs.
            while (!isCancelled()) {
                GridBiTuple<UUID, GridDrInternalRequest> req = pendingReqs.poll();

                if (req == null)
                    break;

                onReplicationRequest(req.get1(), req.get2());
            }
        }
    }

    /**
     * State.
     */
    private enum SenderHubState {
        /** Starting. */
        STARTING,

        /** Started. */
        STARTED,

        /** Error occurred. */
        ERROR,

        /** Stopped. */
        STOPPED
    }
}
