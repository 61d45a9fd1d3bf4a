/*
 * Buffers, stores and forwards replication batches from the local cluster to remote data centers.
 * Calls go constructor, start(), onKernalStart(), then onKernalStop(). start() registers the hub
 * with the processor and starts the store but leaves the state at STARTING. onKernalStart() builds
 * one remote data center object per connection configuration, launches the NIO client thread,
 * resolves the DR system caches and switches to STARTED. A read-write lock guards the state:
 * requests queue while STARTING, are marshalled, stored and acknowledged while STARTED, are
 * answered with the recorded error in ERROR, and get no reply once STOPPED.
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
import org.renvano.grid.kernal.processors.dr.GridDrUtils;
import org.renvano.grid.kernal.processors.dr.messages.external.GridDrExternalBatchRequest;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalRequest;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalRequestEntry;
import org.renvano.grid.lang.GridBiTuple;
import org.renvano.grid.lang.GridClosure;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.X;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.LT;
import org.renvano.grid.util.typedef.internal.U;
import org.renvano.grid.util.worker.GridWorker;
import org.jdk8.backport.ConcurrentLinkedDeque8;
import org.jetbrains.annotations.Nullable;

/**
 * Sender hub.
 */
@SuppressWarnings("TooBroadScope")
class GridDrSenderHub<K, V> implements GridDrSenderHubMBean {
    /** Context. */
    private final GridKernalContext ctx;

    /** Data replication processor. */
    private final GridEntDrProcessor<K, V> proc;

    /** Configuration. */
    private final GridDrSenderHubConfiguration cfg;

    /** Logger. */
    private final GridLogger log;

    /** Remote data centers. */
    private final Collection<GridDrSenderRemoteDataCenter<K, V>> rmtDataCenters = new HashSet<>();

    /** Store. */
    private GridDrSenderHubStore store;

    /** State lock. */
    private final ReadWriteLock stateLock = new ReentrantReadWriteLock();

    /** Cached requests (temporal storage before sender hub is started). */
    private final Queue<GridBiTuple<UUID, GridDrInternalRequest>> pendingReqs
        = new ConcurrentLinkedDeque8<>();

    /** System caches. */
    private Collection<GridCache<Object, Object>> sysCaches;

    /** Sender hub error. */
    private Throwable err;

    /** Client. */
    private GridWorker nioClient;

    /** Pending requests client. */
    private GridWorker pendingClient;

    /** Selector. */
    private Selector selector;

    /** MBean. */
    private ObjectName sndHubMBean;

    /** State. */
    private SenderHubState state = SenderHubState.STARTING;

    /** State */
    private enum SenderHubState {
        /** */
        STARTING,

        /** */
        STARTED,

        /** */
        ERROR,

        /** */
        STOPPED
    }

    /**
     * @param proc Data replication processor.
     */
    GridDrSenderHub(GridEntDrProcessor<K, V> proc) {
        // The processor supplies the kernal context, and the sender hub configuration must be
        // present in it, so a node without that configuration cannot build this hub.
        assert proc != null;

        this.proc = proc;
        this.ctx = proc.context();
        this.cfg = ctx.config().getDrSenderHubConfiguration();

        assert cfg != null;

        this.log = ctx.log(GridDrSenderHub.class);

        // The store comes from configuration rather than being created here; resources are
        // injected and it is started in start(), and it is stopped in onKernalStop().
        store = cfg.getStore();

        assert store != null;
    }

    /**
     * @throws GridException If failed.
     */
    void start() throws GridException {
        // The write lock keeps this step exclusive with onReplicationRequest readers; the state is
        // left at STARTING so any request arriving now is queued rather than stored before the
        // store is running.
        stateLock.writeLock().lock();

        try {
            if (state == SenderHubState.STARTING) {
                if (log.isDebugEnabled())
                    log.debug("Starting DR sender hub: " + cfg);

                proc.registerSenderHub(this);

                // Resources are injected before the lifecycle start so the store already has them
                // when its start callback runs.
                ctx.resource().injectGeneric(store);

                U.startLifecycleAware(Collections.singleton(store));
            }
        }
        finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * @throws GridException If failed.
     */
    void onKernalStart() throws GridException {
        stateLock.writeLock().lock();

        try {
            if (state == SenderHubState.STARTING) {
                try {
                    // A failed MBean registration is only logged and startup continues;
                    // sndHubMBean then stays null and onKernalStop skips unregistering.
                    sndHubMBean = U.registerMBean(ctx.config().getMBeanServer(), ctx.gridName(),
                        "Data center replication", "Sender hub", this, GridDrSenderHubMBean.class);

                    if (log.isDebugEnabled())
                        log.debug("Registered DR sender hub MBean: " + sndHubMBean);
                }
                catch (JMException e) {
                    U.error(log, "Failed to register DR sender hub MBean.", e);
                }

                // Initialize remote data center replicas.
                GridDrSenderHubConnectionConfiguration[] connCfgs = cfg.getConnectionConfiguration();

                // Each connection configuration yields one remote data center object; the NIO
                // thread refreshes these and storeIfNeeded uses them to pick batch targets.
                for (GridDrSenderHubConnectionConfiguration connCfg : connCfgs)
                    rmtDataCenters.add(new GridDrSenderRemoteDataCenter<>(proc, connCfg));

                if (log.isDebugEnabled())
                    log.debug("Starting DR sender hub TCP client [dataCenterId=" + ctx.config().getDataCenterId() + "]");

                // The NIO client runs its select loop on its own thread, sharing rmtDataCenters
                // and the selector field with this object.
                nioClient = new SenderHubClient();

                new GridThread(nioClient).start();

                // Sized to the number of configured cache names, since each name must resolve to
                // exactly one DR system cache.
                sysCaches = new ArrayList<>(cfg.getCacheNames().length);

                // Initialize DR system caches.
                for (String cacheName : cfg.getCacheNames()) {
                    GridCache<Object, Object> sysCache =
                        ctx.cache().internalCache(CU.cacheNameForDrSystemCache(cacheName));

                    // A missing system cache throws before the state is set to STARTED.
                    if (sysCache == null)
                        throw new GridException("DR system cache is not configured for cache " + cacheName);

                    sysCaches.add(sysCache);
                }

                // The replay thread is started while this method still holds the write lock, so
                // its onReplicationRequest calls block on the read lock until the state is STARTED
                // and then process the queued requests instead of queueing them again.
                if (!pendingReqs.isEmpty()) {
                    pendingClient = new PendingRequestsClient();

                    new GridThread(pendingClient).start();
                }

                // From here on onReplicationRequest stores batches directly instead of queueing
                // them.
                state = SenderHubState.STARTED;
            }
        }
        finally {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * @param cancel Cancel flag.
     */
    void onKernalStop(boolean cancel) {
        // After STOPPED is set under the lock, later requests fall into the default branch and are
        // dropped without a response.
        stateLock.writeLock().lock();

        try {
            // A second stop call returns at once, so cleanup below runs only once.
            if (state == SenderHubState.STOPPED)
                return;

            if (log.isDebugEnabled())
                log.debug("Stopping DR sender hub ...");

            state = SenderHubState.STOPPED;
        }
        finally {
            stateLock.writeLock().unlock();
        }

        // Cleanup runs after releasing the write lock: joining the pending-requests thread while
        // holding it would deadlock, because that thread calls onReplicationRequest, which waits
        // for the read lock.
        if (sndHubMBean != null) {
            try {
                ctx.config().getMBeanServer().unregisterMBean(sndHubMBean);

                if (log.isDebugEnabled()) {
                    log.debug("Unregistered DR sender hub MBean: " + sndHubMBean);
                }
            }
            catch (JMException e) {
                U.error(log, "Failed to unregister DR sender hub MBean: " + sndHubMBean, e);
            }
        }

        // Cancel signals the worker loop, and join waits for it, so its final disconnectAll has
        // closed the selector before replicas are stopped.
        if (nioClient != null) {
            U.cancel(nioClient);

            U.join(nioClient, log);
        }

        if (pendingClient != null) {
            U.cancel(pendingClient);

            U.join(pendingClient, log);
        }

        // Replicas are stopped only after both worker threads have finished, so no refresh or
        // replay runs concurrently with the stop.
        for (GridDrSenderRemoteDataCenter replica : rmtDataCenters)
            replica.stop();

        U.stopLifecycleAware(log, Collections.singleton(store));

        // Removes the listener on the replication send topic so no more messages are delivered to
        // this node for it.
        ctx.io().removeMessageListener(CU.replicationTopicSend());
    }

    /**
     * Callback invoked when new replication request is received from primary cluster.
     *
     * @param nodeId Node initiated request.
     * @param req Request.
     */
    void onReplicationRequest(UUID nodeId, GridDrInternalRequest req) {
        // A store failure is kept here and handled after the read lock is released, because
        // stopOnError takes the write lock and a ReentrantReadWriteLock cannot upgrade a held read
        // lock.
        Throwable storeErr = null;

        // The read lock lets many requests run concurrently while excluding state transitions,
        // which need the write lock.
        stateLock.readLock().lock();

        try {
            switch (state) {
                case STARTING:
                    // The sender node ID is kept with the request so the later replay can reply to
                    // the right node.
                    pendingReqs.add(F.t(nodeId, req));

                    break;

                case STARTED:
                    // Add metrics.
                    int byteCnt = 0;

                    // Metrics count payload bytes, not entries: two entries of 100 and 250 bytes
                    // record 350 bytes for the batch.
                    for (GridDrInternalRequestEntry reqEntry : req.entries())
                        byteCnt += reqEntry.dataLength();

                    proc.metrics0().onSenderHubBatchReceived(req.cacheName(), req.entryCount(), byteCnt);

                    // The external request ID is built from the sending node ID and that node's
                    // request ID.
                    GridUuid reqId = new GridUuid(nodeId, req.id());

                    Throwable err = null;

                    // Each entry is marshalled and stored on its own, yet the sender gets exactly
                    // one response for the whole request.
                    try {
                        for (GridDrInternalRequestEntry entry : req.entries()) {
                            byte[] extReq = prepareExternalRequest(
                                reqId,
                                req.cacheName(),
                                entry.dataCenterId(),
                                entry.entryCount(),
                                entry.dataBytes());

                            // An overflow only warns and is reported to the sender, leaving the
                            // hub running; any other store error also sets storeErr, which moves
                            // the hub to ERROR after the lock is released. The loop continues with
                            // later entries, and err keeps the last error.
                            try {
                                storeIfNeeded(entry.dataCenterId(), req.dataCenterIds(), extReq);
                            }
                            catch (GridDrSenderHubStoreOverflowException e) {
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
                        // A marshalling failure skips the remaining entries and is reported to the
                        // sender without changing the hub state.
                        err = e;
                    }
                    finally {
                        // The finally block sends the response on every path; err is null when all
                        // entries were stored.
                        proc.sendReplicationResponse(nodeId, req.cacheName(), req.id(), err);
                    }

                    break;

                case ERROR:
                    // In ERROR the store is not touched; the sender receives the error that
                    // stopped the hub.
                    proc.sendReplicationResponse(nodeId, req.cacheName(), req.id(), this.err);

                    break;

                default:
                    // A stopped hub sends no response for the request.
                    assert state == SenderHubState.STOPPED;
            }
        }
        finally {
            stateLock.readLock().unlock();
        }

        // Stop on error outside the lock.
        if (storeErr != null)
            stopOnError(storeErr);
    }

    /**
     *
     */
    void printMemoryStats() {
        // Prints a header naming the grid, followed by each remote data center's own memory
        // statistics.
        X.println(">>>");
        X.println(">>> DR sender hub memory stats [grid=" + ctx.gridName() + ']');

        for (GridDrSenderRemoteDataCenter replica : rmtDataCenters)
            replica.printMemoryStats();
    }

    /**
     * Stores request if needed.
     *
     * @param srcDataCenterId Source data center ID.
     * @param destDataCenterIds Optional ID of data centers which data should be replicated to.
     * @param extReq Batch request.
     * @throws GridDrSenderHubStoreOverflowException If store is overflown and cannot accept this request.
     * @throws GridException In case of other error.
     */
    private void storeIfNeeded(byte srcDataCenterId, @Nullable Collection<Byte> destDataCenterIds, byte[] extReq)
        throws GridDrSenderHubStoreOverflowException, GridException {
        // Collects the IDs of remote data centers that should receive this batch; the store gets
        // them as one byte array.
        List<Byte> targets = new ArrayList<>(rmtDataCenters.size());

        // First, check whether request should be stored at all.
        for (GridDrSenderRemoteDataCenter replica : rmtDataCenters) {
            // A null or empty destination list makes every replica eligible; with destinations {2}
            // and replicas 1, 2 and 3, only 2 stays.
            if (!F.isEmpty(destDataCenterIds) && !destDataCenterIds.contains(replica.id()))
                continue;

            // A replica whose ignore list contains the source data center is skipped: replica 3
            // ignoring source 1 never receives batches originating from 1.
            if (replica.ignoreList().contains(srcDataCenterId))
                continue;

            targets.add(replica.id());
        }

        // With no targets nothing is stored and the selector is not woken, yet the caller still
        // reports success.
        if (!F.isEmpty(targets)) {
            byte[] targetArr = new byte[targets.size()];

            for (int i = 0; i < targets.size(); i++)
                targetArr[i] = targets.get(i);

            // A single store call records the batch together with all its targets.
            store.store(targetArr, extReq);

            // Wakes the NIO thread out of select so it picks up the new batch now instead of after
            // the health-check timeout; the selector is null until that thread first opens it.
            if (selector != null)
                selector.wakeup();
        }
    }

    /**
     * Prepares request before storage.
     *
     * @param reqId Request ID.
     * @param cacheName Cache name.
     * @param srcDataCenterId Source data center ID.
     * @param entryCnt Number of entries.
     * @param data Data.
     * @return Prepared request.
     * @throws GridException If failed.
     */
    private byte[] prepareExternalRequest(
        GridUuid reqId,
        String cacheName,
        byte srcDataCenterId,
        int entryCnt,
        byte[] data)
        throws GridException {
        // The external batch is marshalled to bytes here, and those bytes are what the store
        // keeps.
        GridDrExternalBatchRequest<K, V> req = new GridDrExternalBatchRequest<>(reqId, cacheName, srcDataCenterId, entryCnt, data);

        return GridDrUtils.marshal(req);
    }

    /**
     * @return Store.
     */
    GridDrSenderHubStore store() {
        return store;
    }

    /**
     * @param e Error.
     */
    void stopOnError(Throwable e) {
        // The write lock excludes every request, so no batch is stored while the state changes to
        // ERROR.
        stateLock.writeLock().lock();

        try {
            assert state != SenderHubState.STARTING;

            // Only the first error seen in STARTED is recorded; calls while in ERROR or STOPPED
            // change nothing.
            if (state == SenderHubState.STARTED) {
                err = e;

                for (GridCache<Object, Object> cache : sysCaches) {
                    try {
                        // Each system cache gets a stop entry keyed by the local node ID; a failed
                        // put is only logged, so the state still becomes ERROR.
                        cache.putx(new GridDrSenderHubStopKey(ctx.localNodeId()), new GridDrSenderHubStopInfo(err));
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
        // Reads the processor's aggregated metrics and formats the in and out sender hub parts
        // together.
        GridDrHubMetricsAdapter m = proc.metrics();

        GridDrSenderHubInMetrics in = m.senderHubInMetrics();
        GridDrSenderHubOutMetrics out = m.senderHubOutMetrics();

        assert in != null;
        assert out != null;

        return "Metrics [" + in + ", " + out + ']';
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
        // Names are joined with commas, so names a and b give "Cache names [a, b]".
        return "Cache names [" + F.concat(Arrays.asList(cfg.getCacheNames()), ", ") + ']';
    }

    /** {@inheritDoc} */
    @Override public String remoteDataCentersFormatted() {
        // A read-only view maps each connection configuration to its string form when
        // concatenated.
        Collection<String> rmtDataCenters0 = F.viewReadOnly(Arrays.asList(cfg.getConnectionConfiguration()),
            new GridClosure<GridDrSenderHubConnectionConfiguration, String>() {
                @Override public String apply(GridDrSenderHubConnectionConfiguration e) {
                    return e.toString();
                }
            });

        return "Remote data centers [" + F.concat(rmtDataCenters0, ", ") + ']';
    }

    /**
     * TCP client for remote data centers.
     */
    private class SenderHubClient extends GridWorker {
        /**
         *
         */
        private SenderHubClient() {
            // The worker is named after the grid and runs until cancelled from onKernalStop.
            super(ctx.gridName(), "dr-nio-client", log);
        }

        /** {@inheritDoc} */
        @Override public void body() {
            // Each pass reopens the selector if needed, refreshes replicas and their keys, then
            // handles ready channels.
            while (!isCancelled()) {
                try {
                    // The selector is opened lazily; after disconnectAll closes it on an error,
                    // the next pass opens a fresh one.
                    if (selector == null || !selector.isOpen())
                        selector = SelectorProvider.provider().openSelector();

                    // Check replicas.
                    for (GridDrSenderRemoteDataCenter replica : rmtDataCenters)
                        replica.refresh(selector);

                    // Check and update keys.
                    for (SelectionKey key : selector.keys()) {
                        // Every registered key carries its remote node as attachment; each valid
                        // one is refreshed after the replicas, letting nodes adjust their
                        // channels.
                        if (key.isValid()) {
                            GridDrSenderRemoteDataCenterNode node =
                                (GridDrSenderRemoteDataCenterNode)key.attachment();

                            assert node != null;

                            node.refreshAfterReplica(key);
                        }
                    }

                    // Select waits at most the health-check frequency; with no ready keys the loop
                    // returns to refreshing, so replicas are checked periodically even without IO.
                    if (selector.select(cfg.getHealthCheckFrequency()) == 0)
                        continue;

                    Iterator selectedKeys = selector.selectedKeys().iterator();

                    while (selectedKeys.hasNext()) {
                        SelectionKey key = (SelectionKey) selectedKeys.next();
                        // The key must be removed from the selected set by hand; otherwise it
                        // would stay there and be handled again after the next select.
                        selectedKeys.remove();

                        if (!key.isValid())
                            continue;

                        GridDrSenderRemoteDataCenterNode node = (GridDrSenderRemoteDataCenterNode)key.attachment();

                        assert node != null;

                        // A connectable key is only finished connecting in this pass; reading and
                        // writing wait for a later select.
                        if (key.isConnectable()) {
                            node.onConnect(key);

                            continue;
                        }

                        // An IO error on one key disconnects only that node; other data centers
                        // keep their connections.
                        try {
                            if (key.isReadable())
                                node.onRead(key);
                            else if (key.isWritable())
                                node.onWrite(key);
                        }
                        catch (Exception e) {
                            U.error(log, "An exception during IO " +
                                "operation on remote data center, will disconnect " +
                                "[remoteDataCenter=" + node + ']', e);

                            node.disconnect(key);
                        }
                    }
                }
                catch (Exception e) {
                    // Any other error in the pass disconnects all nodes and closes the selector;
                    // the loop then retries with a new selector unless cancelled.
                    U.error(log, "DR sender hub TCP client exception, " +
                        "all remote data centers will be disconnected.", e);

                    disconnectAll();
                }
            }

            // On cancellation the loop ends here, and the final cleanup releases every connection
            // and the selector.
            disconnectAll();
        }

        /**
         * Disconnects all remote data center nodes.
         */
        private void disconnectAll() {
            // The check handles a selector never opened or already closed by an earlier error
            // cleanup.
            if (selector != null && selector.isOpen()) {
                for (SelectionKey key : selector.keys()) {
                    GridDrSenderRemoteDataCenterNode node = (GridDrSenderRemoteDataCenterNode)key.attachment();

                    assert node != null;

                    // We are going to close all connections so just close it here.
                    node.disconnect(key);
                }

                // The selector is closed without raising errors.
                U.closeQuiet(selector);
            }
        }
    }

    /**
     * Delays processing of requests received before sender hub is inited.
     */
    private class PendingRequestsClient extends GridWorker {
        /**
         *
         */
        private PendingRequestsClient() {
            // Runs once during onKernalStart when requests were queued before the hub started.
            super(ctx.gridName(), "dr-pending-requests-client", log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // Replays queued requests in arrival order until the queue is empty or the worker is
            // cancelled, then returns.
            while (!isCancelled()) {
                GridBiTuple<UUID, GridDrInternalRequest> req = pendingReqs.poll();

                if (req == null)
                    return;

                onReplicationRequest(req.get1(), req.get2());
            }
        }
    }
}
