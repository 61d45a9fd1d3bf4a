package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridNodeShadow;
import org.renvano.grid.GridTopologyException;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.cache.GridCacheMode;
import org.renvano.grid.cache.GridCacheProjection;
import org.renvano.grid.cache.GridCacheTx;
import org.renvano.grid.cache.GridCacheTxConcurrency;
import org.renvano.grid.cache.GridCacheTxIsolation;
import org.renvano.grid.cache.query.GridCacheContinuousQuery;
import org.renvano.grid.dr.cache.receiver.GridDrReceiverCacheConfiguration;
import org.renvano.grid.dr.cache.sender.GridDrPauseReason;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheConfiguration;
import org.renvano.grid.dr.cache.sender.GridDrStateTransferDescriptor;
import org.renvano.grid.dr.cache.sender.GridDrStatus;
import org.renvano.grid.dr.hub.sender.GridDrSenderHubLoadBalancingMode;
import org.renvano.grid.events.GridDiscoveryEvent;
import org.renvano.grid.events.GridEvent;
import org.renvano.grid.kernal.managers.eventstorage.GridLocalEventListener;
import org.renvano.grid.kernal.processors.cache.GridCacheManagerAdapter;
import org.renvano.grid.kernal.processors.cache.GridCacheTxEx;
import org.renvano.grid.kernal.processors.cache.dr.GridCacheDrManager;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.GridDrType;
import org.renvano.grid.kernal.processors.dr.GridDrUtils;
import org.renvano.grid.kernal.processors.dr.ent.GridDrSenderHubAttributes;
import org.renvano.grid.lang.GridBiTuple;
import org.renvano.grid.lang.GridInClosure;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.util.GridSpinBusyLock;
import org.renvano.grid.util.future.GridFinishedFuture;
import org.renvano.grid.util.future.GridFutureAdapter;
import org.renvano.grid.util.lang.GridTuple;
import org.renvano.grid.util.typedef.CIX1;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.P1;
import org.renvano.grid.util.typedef.P2;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.U;
import org.renvano.grid.util.worker.GridWorker;
import org.jdk8.backport.ThreadLocalRandom8;
import org.jetbrains.annotations.Nullable;

import static org.renvano.grid.events.GridEventType.EVT_NODE_FAILED;
import static org.renvano.grid.events.GridEventType.EVT_NODE_JOINED;
import static org.renvano.grid.events.GridEventType.EVT_NODE_LEFT;

/**
 * Replication manager.
 */
public class GridEntCacheDrManager<K, V> extends GridCacheManagerAdapter<K, V> implements GridCacheDrManager<K, V> {
    /** DR sender configuration. */
    private GridDrSenderCacheConfiguration cfg;

    /** System cache. */
    private GridCache<Object, Object> sysCache;

    /** Projection to listen for Sender Hub shutdown commands. */
    private GridCacheProjection<GridDrSenderHubStopKey, GridDrSenderHubStopInfo> stopPrj;

    /** Projection to listen for results of SendAll completion. */
    private GridCacheProjection<GridDrStateTransferResultKey, GridDrStateTransferResultInfo> fstResPrj;

    /** Continuous query listening for DR system cache events. */
    private GridCacheContinuousQuery<Object, Object> sysCacheQry;

    /** Cache data replication handler. */
    private GridCacheDrHandler<K, V> drHnd;

    /** Full state transfer handler. */
    private GridDrStateTransferHandler<K, V> fstHnd;

    /** Worker processing DR events. */
    private volatile DrWorker worker;

    /** State changed worker. */
    private StateChangedWorker stateChangedWrk;

    /** DR enabled flag. */
    private boolean enabled;

    /** Discovery listener. */
    private final GridLocalEventListener discoLsnr = new DiscoveryListener();

    /** Current pause information. */
    private volatile GridDrPauseInfo pauseInfo;

    /** Stopping flag. */
    private volatile boolean stopping;

    /** Current sender hubs. */
    private final CopyOnWriteArrayList<GridNode> sndHubs = new CopyOnWriteArrayList<>();

    /** Random for sender hubs load balancing. */
    private final ThreadLocalRandom8 sndHubsRnd = ThreadLocalRandom8.current();

    /** Sender hub index for round-robin balancing. */
    private final AtomicLong sndHubIdx = new AtomicLong();

    /** Sender hubs update lock. */
    private final ReadWriteLock sndHubLock = new ReentrantReadWriteLock();

    /** Flag indicating whether initialization was successful. */
    private volatile boolean sndHubInit;

    /** Sender hubs initialization future. */
    private final GridFutureAdapter<?> sndHubInitFut = new GridFutureAdapter<>();

    /** Sender hubs attributes. */
    private volatile GridDrSenderHubAttributes sndHubAttrs;

    /** Busy lock. */
    private final GridSpinBusyLock busyLock = new GridSpinBusyLock();

    /** {@inheritDoc} */
    @SuppressWarnings("all")
    @Override protected void start0() throws GridException {
        // The data center ID is a byte, and it must not be negative.
        byte dataCenterId = cctx.gridConfig().getDataCenterId();

        assert dataCenterId >= 0;

        enabled = cctx.isDrEnabled();

        if (enabled) {
            cfg = cctx.config().getDrSenderConfiguration();

            assert cfg != null;


            // Start configuration components.
            U.startLifecycleAware(lifecycleAwares(cctx.config()));

            // Create workers.
            worker = new DrWorker();

            stateChangedWrk = new StateChangedWorker();

            // Discovery events arriving before the DR worker thread runs are queued and processed
            // only after sender hub initialization.
            cctx.events().addListener(discoLsnr, EVT_NODE_JOINED, EVT_NODE_FAILED, EVT_NODE_LEFT);

            // Start handlers.
            drHnd = new GridCacheDrHandler<>(cctx, this);

            drHnd.onStart();

            fstHnd = new GridDrStateTransferHandler<>(cctx, this);

            fstHnd.onStart();

            if (log.isDebugEnabled())
                log.debug("Started cache data center replication manager [cache=" + cctx.name() + ", configuration=" +
                    cfg + ']');
        }
    }

    /** {@inheritDoc} */
    @SuppressWarnings("ConstantConditions")
    @Override protected void onKernalStart0() throws GridException {
        if (enabled) {
            sysCache = (GridCache<Object, Object>)cctx.kernalContext().cache().<Object, Object>cache(
                CU.cacheNameForDrSystemCache(cctx.name()));

            if (sysCache == null)
                throw new GridException("Data center replication system cache is not configured for cache " +
                    cctx.name());

            // The system cache is expected to be replicated so that every node reads the same
            // pause and hub records.
            assert sysCache.configuration().getCacheMode() == GridCacheMode.REPLICATED;

            // Initialize full state transfer handler.
            fstHnd.onKernalStart(sysCache);

            // Listen to system cache events.
            stopPrj = sysCache.projection(GridDrSenderHubStopKey.class, GridDrSenderHubStopInfo.class);
            fstResPrj = sysCache.projection(GridDrStateTransferResultKey.class, GridDrStateTransferResultInfo.class);

            sysCacheQry = sysCache.queries().createContinuousQuery();

            sysCacheQry.callback(new P2<UUID, Collection<Map.Entry<Object, Object>>>() {
                @SuppressWarnings("unchecked")
                @Override public boolean apply(UUID uuid, Collection<Map.Entry<Object, Object>> entries) {
                    for (Map.Entry<Object, Object> e : entries) {
                        Object key = e.getKey();

                        // State transfer info changes use their own queue and thread. They are
                        // processed in arrival order, outside system cache transactions, and do
                        // not wait behind DR tasks.
                        if (key instanceof GridDrStateTransferKey)
                            // Submit task to the state-changed worker which will process it sequentially.
                            stateChangedWrk.submit((GridDrStateTransferKey)key,
                                (GridDrStateTransferInfo)e.getValue());
                        else if (key instanceof GridDrStateTransferResultKey)
                            worker.submit(new StateTransferResultTask((GridDrStateTransferResultKey)key));
                        else if (key instanceof GridDrSenderHubStopKey) {
                            GridDrSenderHubStopInfo stopInfo = (GridDrSenderHubStopInfo)e.getValue();

                            // Stop entries without a value produce no task. Only a present stop
                            // record pauses on hub loss.
                            if (stopInfo != null) {
                                GridDrSenderHubStopKey stopKey = (GridDrSenderHubStopKey)key;

                                worker.submit(
                                    new SenderHubStopTask(Collections.singleton(stopKey.nodeId()),
                                        GridDrPauseReason.NO_SND_HUBS,
                                        stopInfo.error() != null ? stopInfo.error().getMessage() : null));
                            }
                        }
                        else {
                            // Any key not matched above is taken to be the global sync key
                            // carrying pause info.
                            assert GridDrUtils.DR_GLOBAL_SYNC.equals(key) : key;

                            GridDrPauseInfo info = (GridDrPauseInfo)e.getValue();

                            assert info != null;

                            // This node's own writes to the global key are skipped, because the
                            // worker already applied them from the task result.
                            if (!F.eq(cctx.localNodeId(), info.nodeId()))
                                worker.submit(new PauseTask(null, null, info));
                        }
                    }

                    return true;
                }
            });

            // The query may deliver events before the worker threads start. Those tasks wait in
            // the queues and run after the DR worker finishes initialization.
            sysCacheQry.execute();

            // Start workers.
            new GridThread(worker).start();
            new GridThread(stateChangedWrk).start();
        }
    }

    /** {@inheritDoc} */
    @Override protected void onKernalStop0(boolean cancel) {
        if (enabled) {
            // Stop accepting incoming requests.
            stopping = true;

            // Stop listening to events.
            cctx.events().removeListener(discoLsnr);

            // Stop accepting updates to system cache.
            try {
                if (sysCacheQry != null)
                    sysCacheQry.close();
            }
            catch (GridException e) {
                U.warn(log, "Failed to cancel system cache query.", e);
            }

            // Wait for active operations to complete.
            busyLock.block();

            // Stop handlers.
            fstHnd.onKernalStop(cancel);
            drHnd.onKernalStop(cancel);

            // Stops initialization future.
            if (!sndHubInitFut.isDone())
                sndHubInitFut.onDone(new GridException("Failed to initialize send hubs because grid is stopping."));

            // Stop workers.
            U.cancel(Arrays.asList(worker, stateChangedWrk));

            // Joined after cancel so that no worker still takes tasks while the queue is drained
            // below.
            U.join(Arrays.asList(worker, stateChangedWrk), log);

            // Tasks still queued after the worker exited are failed so that pause, resume and
            // state transfer callers waiting on their futures are released.
            for (DrTask task : worker.tasks)
                task.onError(new GridException("Failed to perform DR task because grid is stopping."));

            if (log.isDebugEnabled())
                log.debug("Stopped cache replication manager.");
        }
    }

    /** {@inheritDoc} */
    @Override protected void stop0(boolean cancel) {
        if (enabled)
            U.stopLifecycleAware(log, lifecycleAwares(cctx.config()));
    }

    /** {@inheritDoc} */
    @Override public void replicate(GridDrRawEntry<K, V> entry, GridDrType drType) {
        assert enabled;

        // Blocks until hub initialization finishes. During stop the entry is dropped silently.
        if (!awaitSenderHubsInitialization())
            return;

        if (!stopped())
            drHnd.onReplicate(entry, drType);
    }

    /** {@inheritDoc} */
    @Override public GridFuture<?> stateTransfer(Collection<Byte> dataCenterIds) {
        if (!enabled) {
            return new GridFinishedFuture<>(cctx.kernalContext(), new GridException("Failed to initiate state " +
                "transfer because data center replication is disabled in cache: " + cctx.name()));
        }

        if (!awaitSenderHubsInitialization())
            return new GridFinishedFuture<>(cctx.kernalContext(), new GridException("Failed to initiate state " +
                "transfer because grid is stopping."));

        // The outer future yields the transfer's own future. It is completed by the worker only
        // after the task's transaction committed, or fails if the task failed.
        GridFutureAdapter<GridFutureAdapter<?>> fut = new GridFutureAdapter<>();

        worker.submit(new StateTransferTask(fut, dataCenterIds));

        try {
            // Any failure of the outer future is rethrown as an unchecked exception instead of a
            // failed future.
            return fut.get();
        }
        catch (GridException ignored) {
            throw new IllegalStateException("Failed to initiate state transfer because Grid is stopping.");
        }
    }

    /** {@inheritDoc} */
    @Override public Collection<GridDrStateTransferDescriptor> listStateTransfers() throws GridException {
        return fstHnd.listStateTransfers();
    }

    /** {@inheritDoc} */
    @Override public void pause() throws GridException {
        userStateChange(true);
    }

    /** {@inheritDoc} */
    @Override public void resume() throws GridException {
        userStateChange(false);
    }

    /** {@inheritDoc} */
    @Override public GridDrStatus drPauseState() {
        // The result is ignored. If initialization failed, pauseInfo may still be null and
        // NOT_PAUSED is reported.
        awaitSenderHubsInitialization();

        GridDrPauseInfo pauseInfo0 = pauseInfo;

        return pauseInfo0 != null && pauseInfo0.reason() != null ? new GridDrStatus(pauseInfo0.reason(),
            pauseInfo0.error()) : GridDrStatus.NOT_PAUSED;
    }

    /** {@inheritDoc} */
    @Override public void beforeExchange(final long topVer, boolean left) throws GridException {
        assert cctx.isDrEnabled();

        // Wait for local transactions started on earlier topology versions to finish.
        for (GridCacheTxEx<K, V> tx : cctx.tm().<GridCacheTxEx<K, V>>txs()) {
            if (stopped())
                return;

            // Only local transactions with a known (positive) topology version older than the new
            // one are awaited. The loop stops early once replication is stopped or paused.
            if (tx.local() && tx.topologyVersion() > 0 && tx.topologyVersion() < topVer)
                tx.finishFuture().get();
        }

        drHnd.onBeforeExchange(topVer, left, stopped());
    }

    /** {@inheritDoc} */
    @Override public void partitionEvicted(int part) {
        assert cctx.isDrEnabled();
        assert part >= 0;

        if (!stopped())
            drHnd.onPartitionEvicted(part);
    }

    /**
     * Initiate pause/resume action initiated by user.
     *
     * @param paused Pause or resume flag.
     * @throws GridException If failed.
     */
    private void userStateChange(boolean paused) throws GridException {
        if (!enabled) {
            throw new GridException("Failed to initiate state transfer because data center replication is disabled " +
                "in cache: " + cctx.name());
        }

        if (!awaitSenderHubsInitialization())
            throw new GridException("Failed to change pause/resume DR because grid is stopping.");

        // A null reason means resume.
        PauseTask task = new PauseTask(paused ? GridDrPauseReason.USER_REQUEST : null, null, null);

        worker.submit(task);

        // Blocks until the worker committed the change or failed it.
        task.fut.get();
    }

    /**
     * Process failed batches. Invoked when a batch failed to be processed by all available sender hubs.
     *
     * @param errs Errors.
     */
    void onBatchFailed(Map<UUID, Throwable> errs) {
        assert !F.isEmpty(errs);

        // The per-hub errors are only checked for being non-empty. They are not stored in the
        // pause info.
        worker.submit(new PauseTask(GridDrPauseReason.BATCH_FAILED, "All available sender hubs failed to process " +
            "data center replication batch.", null));
    }

    /**
     * Replicate full state transfer entries.
     *
     * @param dataCenterIds Data center IDs.
     * @param entries Entries.
     * @return Result.
     * @throws GridException If failed.
     */
    GridFuture<GridCacheDrResultType> fullStateTransferReplicate(Collection<Byte> dataCenterIds,
        Collection<GridDrRawEntry<K, V>> entries) throws GridException {
        // Wait for sender hubs initialization.
        awaitSenderHubsInitialization();

        // Covers both a paused state and stopping. The entries are dropped and an already finished
        // future with no result is returned.
        if (stopped()) {
            if (log.isDebugEnabled())
                log.debug("Data center replication is paused, ignoring full state transfer [cache=" + cctx.name() + ']');

            return new GridFinishedFuture<>(cctx.kernalContext());
        }

        return drHnd.fullStateTransferReplicate(dataCenterIds, entries);
    }

    /**
     * Pause or resume replication on a global scale.
     *
     * @param oldPauseInfo Old pause info.
     * @param reason Reason, {@code null} to resume.
     * @param errMsg Error message.
     * @return New pause info.
     * @throws GridException In case of exception.
     */
    @SuppressWarnings("ConstantConditions")
    private GridDrPauseInfo pauseReplication(
        @Nullable GridDrPauseInfo oldPauseInfo,
        @Nullable GridDrPauseReason reason,
        @Nullable String errMsg)
        throws GridException {
        // The global record is rewritten only when none exists or when the paused/resumed state
        // flips. Example: paused by USER_REQUEST and then asked to pause with NO_SND_HUBS keeps
        // the USER_REQUEST record. A resume while already resumed also changes nothing.
        boolean save = oldPauseInfo == null;

        if (!save) {
            GridDrPauseReason oldReason = oldPauseInfo.reason();

            save = oldReason == null && reason != null ||
                oldReason != null && reason == null;
        }

        if (save) {
            GridDrPauseInfo newPauseInfo = new GridDrPauseInfo(cctx.localNodeId(), reason, errMsg);

            // Callers run this inside txOp, so the put commits with that transaction. An exception
            // thrown further down leaves the closure before tx.commit() is reached.
            sysCache.putx(GridDrUtils.DR_GLOBAL_SYNC, newPauseInfo);

            if (reason != null) {
                fstHnd.onReplicationPause(newPauseInfo);

                if (log.isDebugEnabled())
                    log.debug("Data center replication is paused [cache=" + cctx.name() + ", info=" + newPauseInfo +
                        ']');
            }
            else {
                // A resume is refused while this node knows of no sender hub.
                if (sndHubs.isEmpty())
                    throw new GridException("Failed to resume replication because there are no sender hubs " +
                        "available.");

                if (log.isDebugEnabled())
                    log.debug("Data center replication is resumed [cache=" + cctx.name() + ']');
            }

            return newPauseInfo;
        }
        else
            return oldPauseInfo;
    }

    /**
     * Perform transactional operation on system cache.
     *
     * @param clo Closure to perform.
     * @param globalSync Whether to read global pause info and pass it to the closure.
     * @return {@code True} if operation was performed, {@code false} in case this method
     *      is called during stop.
     * @throws GridException If failed.
     */
    boolean txOp(CIX1<GridDrPauseInfo> clo, boolean globalSync) throws GridException {
        // Fails once onKernalStop0 blocked the lock. The method then returns false without
        // touching the system cache.
        if (busyLock.enterBusy()) {
            try {
                // A topology change retries the whole transaction, including reading the global
                // key again and running the closure again, so closures must tolerate being re-run.
                // Other exceptions leave the loop and reach the caller.
                while (true) {
                    try {
                        // Pessimistic REPEATABLE_READ makes the read of the global sync key below
                        // lock it until commit, so pause-state changes from different nodes are
                        // applied one at a time.
                        try (GridCacheTx tx = sysCache.txStart(GridCacheTxConcurrency.PESSIMISTIC,
                            GridCacheTxIsolation.REPEATABLE_READ)) {
                            GridDrPauseInfo info = globalSync ?
                                (GridDrPauseInfo)sysCache.get(GridDrUtils.DR_GLOBAL_SYNC) : null;

                            clo.applyx(info);

                            tx.commit();
                        }

                        return true;
                    }
                    catch (GridTopologyException e) {
                        U.warn(log, "Failed to execute transaction on system cache, will repeat: " + e);
                    }
                }
            }
            finally {
                busyLock.leaveBusy();
            }
        }

        return false;
    }

    /**
     * Get all configuration objects.
     *
     * @param ccfg Cache configuration.
     * @return All lifecycle-aware configuration objects.
     */
    private Iterable<Object> lifecycleAwares(GridCacheConfiguration ccfg) {
        GridDrSenderCacheConfiguration sndCfg = ccfg.getDrSenderConfiguration();
        GridDrReceiverCacheConfiguration rcvCfg = ccfg.getDrReceiverConfiguration();

        return F.asList(
            sndCfg != null ? sndCfg.getEntryFilter() : null,
            rcvCfg != null ? rcvCfg.getConflictResolver() : null);
    }

    /** {@inheritDoc} */
    @Override public int queuedKeysCount() {
        return enabled ? drHnd.queuedKeysCount() : 0;
    }

    /** {@inheritDoc} */
    @Override public int backupQueueSize() {
        return enabled ? drHnd.backupQueueSize() : 0;
    }

    /** {@inheritDoc} */
    @Override public int batchWaitingSendCount() {
        return enabled ? drHnd.batchWaitingSendCount() : 0;
    }

    /** {@inheritDoc} */
    @Override public int batchWaitingAcknowledgeCount() {
        return enabled ? drHnd.batchWaitingAcknowledgeCount() : 0;
    }

    /** {@inheritDoc} */
    @Override public int senderHubsCount() {
        return sndHubs.size();
    }

    /**
     * Initialize Sender Hubs from current topology.
     * @return Whether sender hubs are empty.
     */
    @SuppressWarnings("NonAtomicOperationOnVolatileField")
    private boolean initializeSenderHubs() {
        // Stays true when no node in the topology is a sender hub for this cache.
        boolean empty = true;

        sndHubLock.writeLock().lock();

        try {
            // Runs only once, before initialization is marked complete.
            assert !sndHubInit;

            for (GridNode node : cctx.discovery().allNodes()) {
                if (isSenderHub(node)) {
                    sndHubs.add(node);

                    // When several hubs exist, the attributes of the last one found are kept.
                    sndHubAttrs = node.attribute("org.renvano.replication.snd.hub");

                    empty = false;
                }
            }
        }
        finally {
            sndHubLock.writeLock().unlock();
        }


        return empty;
    }

    /**
     * Await sender hubs initialization.
     * @return {@code True} if initialization was successful, {@code false} otherwise.
     */
    private boolean awaitSenderHubsInitialization() {
        // Fast path once initialization succeeded. Otherwise this waits on the future, which may
        // already be done.
        if (!sndHubInit) {
            try {
                sndHubInitFut.get();
            }
            catch (GridException e) {
                U.error(log, "Failed to wait for sender hubs initialization.", e);

                return false;
            }
        }

        return true;
    }

    /**
     * Add hub.
     *
     * @param sndHub Sender hub.
     */
    private void addHub(GridNode sndHub) {
        // addIfAbsent ignores repeated join events for a hub already known, and leaves the
        // attributes unchanged.
        if (sndHubs.addIfAbsent(sndHub))
            sndHubAttrs = sndHub.attribute("org.renvano.replication.snd.hub");
    }

    /**
     * Remove sender hub.
     *
     * @param nodeId Node ID.
     * @return {@code True} if no sender hubs are left after removal.
     */
    @SuppressWarnings("NonAtomicOperationOnVolatileField")
    private boolean removeHub(UUID nodeId) {
        GridNode rmv = null;

        for (GridNode sndHub : sndHubs) {
            if (sndHub.id().equals(nodeId)) {
                rmv = sndHub;

                break;
            }
        }

        if (rmv != null) {
            sndHubs.remove(rmv);

            // True only when this removal emptied the list. An unknown ID returns false and
            // changes nothing.
            if (sndHubs.isEmpty()) {
                sndHubAttrs = null;

                return true;
            }
            else {
                // Take attributes of the last remaining hub.
                GridNode lastSndHub = sndHubs.get(sndHubs.size() - 1);

                sndHubAttrs = lastSndHub.attribute("org.renvano.replication.snd.hub");

                assert sndHubAttrs != null;
            }
        }

        return false;
    }

    /**
     * Get next sender hub for balancing.
     *
     * @param failedHubs Failed hubs.
     * @return Next sender hub or {@code null} if no hubs exist.
     */
    @Nullable GridNode nextHub(Collection<UUID> failedHubs) {
        if (!awaitSenderHubsInitialization())
            return null;

        // Works on a snapshot, so concurrent hub changes do not affect the size used for the
        // index.
        List<GridNode> sndHubs0 = new ArrayList<>(sndHubs);

        // Filtering is skipped when no failed hubs are given.
        sndHubs0 = F.isEmpty(failedHubs) ? sndHubs0 : F.filterList(sndHubs0, false, new P1<GridNode>() {
            @Override public boolean apply(GridNode node) {
                return failedHubs.contains(node.id());
            }
        });

        if (sndHubs0.isEmpty())
            return null;

        assert cfg.getSenderHubLoadBalancingMode() != null;

        int idx;

        if (cfg.getSenderHubLoadBalancingMode() == GridDrSenderHubLoadBalancingMode.DR_RANDOM)
            idx = sndHubsRnd.nextInt(sndHubs0.size());
        else {
            assert cfg.getSenderHubLoadBalancingMode() == GridDrSenderHubLoadBalancingMode.DR_ROUND_ROBIN;

            // A shared counter taken modulo the current hub count. Example: counter 7 and 3 hubs
            // give index 1. The modulo is taken on the long before the cast, so the index stays
            // within the list.
            idx = (int)(sndHubIdx.incrementAndGet() % sndHubs0.size());
        }

        return sndHubs0.get(idx);
    }

    /**
     * Check if node is Sender Hub.
     *
     * @param node Node.
     * @return {@code True} if this is sender hub.
     */
    boolean isSenderHub(GridNode node) {
        GridDrSenderHubAttributes attr = node.attribute("org.renvano.replication.snd.hub");

        return isSenderHubAttribute(attr);
    }

    /**
     * Check if node shadow is Sender Hub.
     *
     * @param node Node.
     * @return {@code True} if this is sender hub.
     */
    boolean isSenderHub(GridNodeShadow node) {
        GridDrSenderHubAttributes attr = node.attribute("org.renvano.replication.snd.hub");

        return isSenderHubAttribute(attr);
    }

    /**
     * Check whether provided set of attributes indicates Sender Hub for the given cache.
     *
     * @param attr Attributes.
     * @return {@code True} if we should process this node.
     */
    private boolean isSenderHubAttribute(@Nullable GridDrSenderHubAttributes attr) {
        if (attr != null) {
            assert attr.cacheNames() != null;

            for (String cacheName : attr.cacheNames()) {
                // The local cache name is passed through CU.mask before being compared with the
                // names the hub lists.
                if (F.eq(CU.mask(cctx.name()), cacheName))
                    return true;
            }
        }

        return false;
    }

    /**
     * Whether replication is stopped or in process of stopping.
     *
     * @return {@code True} if stopped.
     */
    boolean stopped() {
        // True while stopping and also while paused for any reason.
        return stopping || (pauseInfo != null && pauseInfo.reason() != null);
    }

    /**
     * @return Send hub attributes.
     */
    GridDrSenderHubAttributes sendHubAttributes() {
        return sndHubAttrs;
    }

    /**
     * Discovery events listener.
     */
    private class DiscoveryListener implements GridLocalEventListener {
        /** {@inheritDoc} */
        @Override public void onEvent(GridEvent evt) {
            GridDiscoveryEvent evt0 = (GridDiscoveryEvent)evt;

            switch (evt0.type()) {
                // Only joined, failed and left events are registered, so the default branch
                // handles joins.
                default: {
                    assert evt0.type() == EVT_NODE_JOINED;

                    // We must retrieve fresh data from discovery because snapshot can be outdated.
                    GridNode node = cctx.discovery().node(evt0.eventNode().id());

                    if (node == null)
                        // Node has already left topology.
                        return;

                    if (isSenderHub(node))
                        worker.submit(new SenderHubStartTask(node));

                    break;
                }

                case EVT_NODE_FAILED:
                case EVT_NODE_LEFT: {
                    GridNode shadow = evt0.eventNode();

                    // The shadow is used because a departed node can no longer be looked up in
                    // discovery.
                    boolean cacheNode = CU.cacheNode(cctx.name(), shadow);
                    boolean sndHubNode = isSenderHub(shadow);

                    // Nodes that are neither data nodes for this cache nor sender hubs are
                    // ignored.
                    if (cacheNode || sndHubNode)
                        worker.submit(new NodeLeaveTask(evt0.topologyVersion(), shadow.id(), cacheNode, sndHubNode));

                    break;
                }
            }
        }
    }

    /**
     * Worker processing state transfer info changes sequentially.
     */
    private class StateChangedWorker extends GridWorker {
        /** Queue. */
        private final BlockingQueue<GridBiTuple<GridDrStateTransferKey, GridDrStateTransferInfo>> queue =
            new LinkedBlockingDeque<>();

        /**
         * Constructor.
         */
        private StateChangedWorker() {
            super(cctx.gridName(), "dr-state-changed-worker", log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // Bounded poll so cancellation is noticed within a second when the queue is idle.
            while (!isCancelled()) {
                GridBiTuple<GridDrStateTransferKey, GridDrStateTransferInfo> t =
                    queue.poll(1000, TimeUnit.MILLISECONDS);

                if (t != null)
                    fstHnd.onStateTransferInfoChanged(t.get1(), t.get2());
            }
        }

        /**
         * Submit task.
         *
         * @param key Key.
         * @param info Info.
         */
        private void submit(GridDrStateTransferKey key, @Nullable GridDrStateTransferInfo info) {
            assert key != null;

            // A null info is allowed and is passed on to the state transfer handler as is.
            queue.add(F.t(key, info));
        }

    }

    /**
     * Worker initializing DR state and processing DR tasks.
     */
    private class DrWorker extends GridWorker {
        /** DR tasks queue. */
        private final BlockingQueue<DrTask> tasks = new LinkedBlockingDeque<>();

        /**
         * Constructor.
         */
        private DrWorker() {
            super(cctx.gridName(), "dr-node-leave-worker", log);
        }

        /** {@inheritDoc} */
        @SuppressWarnings("ConstantConditions")
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            try {
                // Holder so the anonymous closure can hand its result back to this method.
                final GridTuple<GridDrPauseInfo> newPauseInfo = F.t(null);

                // Hub discovery and the first pause decision run in one system cache transaction.
                // No hubs means pause with NO_SND_HUBS. Hubs present and no global record yet
                // means a resume record (null reason) is written. Otherwise the existing global
                // record is kept.
                boolean res = txOp(new CIX1<GridDrPauseInfo>() {
                    @Override public void applyx(GridDrPauseInfo oldPauseInfo) throws GridException {
                        boolean noSndHubs = initializeSenderHubs();

                        newPauseInfo.set(noSndHubs ?
                            pauseReplication(oldPauseInfo, GridDrPauseReason.NO_SND_HUBS, null) :
                            oldPauseInfo == null ? pauseReplication(null, null, null) : oldPauseInfo);
                    }
                }, true);

                // False only when the busy lock is blocked by onKernalStop0, which then fails the
                // init future, so nothing more is done here.
                if (!res)
                    return;

                // Assigned before the init future completes, so callers released by
                // awaitSenderHubsInitialization see the initial pause state.
                pauseInfo = newPauseInfo.get();

                assert pauseInfo != null;

                sndHubInitFut.onDone();

                cctx.cache().metrics0().onPauseStateChanged(pauseInfo.reason(), pauseInfo.error());

                // Set after the future completes. A caller reading false just waits on the
                // already-finished future, so both orders of the check give the same result.
                sndHubInit = true;
            }
            catch (Throwable e) {
                U.error(log, "Failed to initialize data center replication state.", e);

                // Failing the future releases every caller blocked in
                // awaitSenderHubsInitialization, and they return false. Without it they would wait
                // until stop.
                sndHubInitFut.onDone(e);

                return;
            }

            while (!isCancelled()) {
                // Bounded poll so cancellation is noticed within a second when the queue is idle.
                DrTask task = tasks.poll(1000, TimeUnit.MILLISECONDS);

                if (task != null) {
                    try {
                        final GridTuple<GridDrPauseInfo> newPauseInfo = F.t(null);

                        boolean res = txOp(new CIX1<GridDrPauseInfo>() {
                            @Override public void applyx(GridDrPauseInfo pauseInfo) throws GridException {
                                newPauseInfo.set(task.run(pauseInfo));
                            }
                        }, true);

                        if (res) {
                            GridDrPauseInfo newInfo = newPauseInfo.get();

                            // Metrics are only notified when the pause info really changes, so
                            // tasks that return the old info fire no event.
                            if (!F.eq(pauseInfo, newInfo)) {
                                pauseInfo = newInfo;

                                if (newInfo != null)
                                    cctx.cache().metrics0().onPauseStateChanged(newInfo.reason(), newInfo.error());
                                else
                                    cctx.cache().metrics0().onPauseStateChanged(null, null);
                            }

                            // Completion is reported only after the transaction committed, so
                            // futures waiting on a task see its system cache writes.
                            task.onDone();
                        }
                        else
                            // Stops processing.
                            return;
                    }
                    catch (Throwable e) {
                        U.error(log, "An exception occurred during DR task processing.", e);

                        // A failing task fails only its own future. The loop keeps processing the
                        // following tasks.
                        task.onError(e);
                    }
                }
            }
        }

        /**
         * Submit task.
         *
         * @param task Task.
         */
        private void submit(DrTask task) {
            tasks.add(task);
        }
    }

    /**
     * Base class for DR tasks.
     */
    private abstract static class DrTask {
        /**
         * Run the task.
         *
         * @param oldPauseInfo Old pause info.
         * @return New pause info.
         * @throws GridException In case of exception.
         */
        @Nullable public abstract GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException;

        /**
         * Callback called when task processing completed successfully.
         */
        public void onDone() {
            // No-op.
        }

        /**
         * Callback called when task processing completed unsuccessfully.
         *
         * @param err Error.
         */
        public void onError(Throwable err) {
            // No-op.
        }
    }

    /**
     * Sender hub start task.
     */
    private class SenderHubStartTask extends DrTask {
        /** Node. */
        private final GridNode sndHubNode;

        /**
         * Constructor.
         *
         * @param sndHubNode Sender Hub node.
         */
        private SenderHubStartTask(GridNode sndHubNode) {
            this.sndHubNode = sndHubNode;
        }

        /** {@inheritDoc} */
        @Nullable @Override public GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException {
            // After initialization the global record always exists, so tasks read non-null pause
            // info.
            assert oldPauseInfo != null;

            addHub(sndHubNode);

            // A pause for want of sender hubs ends when one joins.
            return oldPauseInfo.reason() == GridDrPauseReason.NO_SND_HUBS ?
                pauseReplication(oldPauseInfo, null, null) : oldPauseInfo;
        }
    }

    /**
     * Sender Hub stop processing task.
     */
    private class SenderHubStopTask extends DrTask {
        /** Sender Hub IDs. */
        private final Collection<UUID> sndHubIds;

        /** Reason. */
        private final GridDrPauseReason reason;

        /** Error message if any. */
        private final String errMsg;

        /**
         * Constructor.
         *
         * @param sndHubIds Sender Hub ID.
         * @param reason Reason.
         * @param errMsg Error message.
         */
        private SenderHubStopTask(Collection<UUID> sndHubIds, GridDrPauseReason reason, @Nullable String errMsg) {
            this.sndHubIds = sndHubIds;
            this.reason = reason;
            this.errMsg = errMsg;
        }

        /** {@inheritDoc} */
        @Nullable @Override public GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException {
            assert oldPauseInfo != null;

            boolean noHubs = false;

            for (UUID sndHubId : sndHubIds) {
                // Every listed hub is removed, even after one removal already emptied the list.
                if (removeHub(sndHubId))
                    noHubs = true;
            }

            // Notify handler about left sender hubs.
            drHnd.onSenderHubsLeave(sndHubIds);

            // The pause is written only if the last hub left. Otherwise the old info is kept.
            return noHubs ? pauseReplication(oldPauseInfo, reason, errMsg) : oldPauseInfo;
        }
    }

    /**
     * Node leave event processing task.
     */
    private class NodeLeaveTask extends DrTask {
        /** Topology version. */
        private final long topVer;

        /** Node ID. */
        private final UUID nodeId;

        /** Whether data node left. */
        private final boolean dataNode;

        /** Whether sender hub left. */
        private final boolean sndHubNode;

        /**
         * Constructor.
         *
         * @param topVer Topology version.
         * @param nodeId Node ID.
         * @param dataNode Whether data node left.
         * @param sndHubNode Whether sender hub left.
         */
        private NodeLeaveTask(long topVer, UUID nodeId, boolean dataNode, boolean sndHubNode) {
            this.topVer = topVer;
            this.nodeId = nodeId;
            this.dataNode = dataNode;
            this.sndHubNode = sndHubNode;
        }

        /** {@inheritDoc} */
        @SuppressWarnings("ConstantConditions")
        @Nullable @Override public GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException {
            assert oldPauseInfo != null;

            boolean noHubs = false;

            if (sndHubNode) {
                noHubs = removeHub(nodeId);

                // Notify handler about left sender hub.
                drHnd.onSenderHubsLeave(Collections.singleton(nodeId));
            }

            // Only the node that is oldest at the event's topology version cleans stale system
            // cache records, so the removal is not repeated by every node.
            if (F.eq(cctx.localNode(), CU.oldest(cctx, topVer))) {
                Collection<GridDrSenderHubStopKey> stopKeys = new HashSet<>();

                for (GridDrSenderHubStopKey stopKey : stopPrj.keySet()) {
                    // Stop records are dropped for nodes no longer alive and for the node that
                    // just left.
                    if (!cctx.discovery().alive(stopKey.nodeId()) || F.eq(nodeId, stopKey.nodeId()))
                        stopKeys.add(stopKey);
                }

                stopPrj.removeAll(stopKeys);

                Collection<GridDrStateTransferResultKey> resKeys = new HashSet<>();

                for (GridDrStateTransferResultKey resKey : fstResPrj.keySet()) {
                    GridDrStateTransferResultInfo resInfo = fstResPrj.get(resKey);

                    boolean orphan = true;

                    // A transfer result with no live listener is orphaned and removed. One live
                    // listener is enough to keep it.
                    for (UUID nodeId : resInfo.listeners()) {
                        if (cctx.discovery().alive(nodeId)) {
                            orphan = false;

                            break;
                        }
                    }

                    if (orphan)
                        resKeys.add(resKey);
                }

                fstResPrj.removeAll(resKeys);
            }

            // Losing the last hub pauses replication. In that case the data-node callback below is
            // not invoked for this event, even when the node was also a data node.
            if (noHubs)
                return pauseReplication(oldPauseInfo, GridDrPauseReason.NO_SND_HUBS, null);
            else if (dataNode) {
                fstHnd.onDataNodeLeft(topVer, nodeId);

                return oldPauseInfo;
            }
            else
                return oldPauseInfo;
        }
    }

    /**
     * State transfer result change processing task.
     */
    private class StateTransferResultTask extends DrTask {
        /** Result key. */
        private final GridDrStateTransferResultKey key;

        /**
         * Constructor.
         *
         * @param key Key.
         */
        private StateTransferResultTask(GridDrStateTransferResultKey key) {
            this.key = key;
        }

        /** {@inheritDoc} */
        @Nullable @Override  public GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException {
            // The callback passes only the key, so the current value is read inside this task's
            // transaction. A missing value is ignored.
            GridDrStateTransferResultInfo info = (GridDrStateTransferResultInfo)sysCache.get(key);

            if (info != null)
                fstHnd.onStateTransferResultChanged(key, info);

            return oldPauseInfo;
        }
    }

    /**
     * State transfer initiation task.
     */
    private class StateTransferTask extends DrTask {
        /** Future. */
        private final GridFutureAdapter<GridFutureAdapter<?>> fut;

        /** Inner future. */
        private final GridFutureAdapter<?> innerFut = new GridFutureAdapter<>(cctx.kernalContext());

        /** Data center IDs. */
        private final Collection<Byte> dataCenterIds;

        /**
         * Constructor.
         *
         * @param fut Future.
         * @param dataCenterIds Data center IDs.
         */
        private StateTransferTask(GridFutureAdapter<GridFutureAdapter<?>> fut, Collection<Byte> dataCenterIds) {
            this.fut = fut;
            this.dataCenterIds = dataCenterIds;
        }

        /** {@inheritDoc} */
        @Nullable @Override public GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException {
            assert oldPauseInfo != null;

            if (oldPauseInfo.reason() != null)
                innerFut.onDone(new GridException("Failed to initiate state transfer because data center replication " +
                    "is paused: " + oldPauseInfo));
            else {
                // Completes the inner future when the transfer finishes, which may happen after
                // this task's transaction committed.
                fstHnd.stateTransfer(dataCenterIds).listenAsync(new GridInClosure<GridFuture<?>>() {
                    @Override public void apply(GridFuture<?> transferFut) {
                        try {
                            transferFut.get();

                            innerFut.onDone();
                        }
                        catch (GridException e) {
                            innerFut.onDone(e);
                        }
                    }
                });
            }

            return oldPauseInfo;
        }

        /** {@inheritDoc} */
        @Override public void onDone() {
            // Hands the inner future to the caller of stateTransfer only after the task committed.
            fut.onDone(innerFut);
        }

        /** {@inheritDoc} */
        @Override public void onError(@Nullable Throwable err) {
            fut.onDone(err);
        }
    }

    /**
     * Pause/resume task.
     */
    private class PauseTask extends DrTask {
        /** Reason. */
        private final GridDrPauseReason reason;

        /** Error. */
        private final String errMsg;

        /** Pause info received from another node, {@code null} for local requests. */
        private final GridDrPauseInfo rmtPauseInfo;

        /** Future. */
        private final GridFutureAdapter<?> fut = new GridFutureAdapter<>(cctx.kernalContext());

        /**
         * Constructor.
         *
         * @param reason Reason.
         * @param errMsg Error message if any.
         * @param rmtPauseInfo Pause info.
         */
        private PauseTask(@Nullable GridDrPauseReason reason, @Nullable String errMsg,
            @Nullable GridDrPauseInfo rmtPauseInfo) {
            this.reason = reason;
            this.errMsg = errMsg;
            this.rmtPauseInfo = rmtPauseInfo;
        }

        /** {@inheritDoc} */
        @Nullable @Override public GridDrPauseInfo run(@Nullable GridDrPauseInfo oldPauseInfo) throws GridException {
            // Pause request.
            if (rmtPauseInfo == null)
                return pauseReplication(oldPauseInfo, reason, errMsg);

            // Paused/resumed by another node. We may need stop on resume.
            else {
                assert oldPauseInfo != null;

                // Another node resumed replication, but this node has no sender hub. A local
                // NO_SND_HUBS pause is queued, and that pause is written globally in turn.
                if (oldPauseInfo.reason() == null && sndHubs.isEmpty())
                    // Now we need to wait for Sender Hub to join.
                    worker.submit(new PauseTask(GridDrPauseReason.NO_SND_HUBS, null, null));

                // Otherwise return old pause info, so that no local event will be fired.
                return oldPauseInfo;
            }
        }

        /** {@inheritDoc} */
        @Override public void onDone() {
            fut.onDone();
        }

        /** {@inheritDoc} */
        @Override public void onError(Throwable err) {
            fut.onDone(err);
        }
    }
}
