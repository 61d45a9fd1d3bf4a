package org.renvano.grid.kernal.processors.cache.dr;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.renvano.grid.GridEvent;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridLocalEventListener;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.dr.GridDrLoadBalancingPolicy;
import org.renvano.grid.dr.GridDrSendCacheConfiguration;
import org.renvano.grid.events.GridDiscoveryEvent;
import org.renvano.grid.kernal.processors.cache.GridCacheContext;
import org.renvano.grid.kernal.processors.dr.GridDrEntryInfo;
import org.renvano.grid.kernal.processors.dr.GridDrSendHubAttributes;
import org.renvano.grid.kernal.processors.dr.GridDrType;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalRequestEntry;
import org.renvano.grid.lang.GridTuple3;
import org.renvano.grid.lang.utils.GridBoundedConcurrentLinkedHashSet;
import org.renvano.grid.lang.utils.GridConcurrentHashMap;
import org.renvano.grid.lang.utils.GridThreadLocalRandom;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridMarshaller;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.P1;
import org.renvano.grid.typedef.internal.CU;
import org.renvano.grid.typedef.internal.LT;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.GridSpinReadWriteLock;
import org.renvano.grid.util.future.GridFinishedFuture;
import org.renvano.grid.util.future.GridFutureAdapter;
import org.renvano.grid.util.io.GridByteArrayOutputStream;
import org.renvano.grid.util.tostring.GridToStringExclude;
import org.renvano.grid.util.worker.GridWorker;
import org.jetbrains.annotations.Nullable;

/**
 * Per-cache data replication handler.
 */
public class GridCacheDrHandler<K, V> {
    /** Batch ID counter. */
    private static final AtomicLong idGen = new AtomicLong();

    /** Cache context. */
    @GridToStringExclude
    private final GridCacheContext<K, V> cctx;

    /** Configuration. */
    @GridToStringExclude
    private final GridDrSendCacheConfiguration ccfg;

    /** Marshaller. */
    private final GridMarshaller marsh;

    /** Replication topic. */
    private final Object topic;

    /** Partitioned/DHT flag. */
    private final boolean partitioned;

    /** Flow control flag. */
    private final boolean reservation;

    /** Logger. */
    @GridToStringExclude
    private final GridLogger log;

    /** Map with batches in progress. */
    private final GridConcurrentHashMap<Long, Batch> batches = new GridConcurrentHashMap<>();

    /** Shared batch. */
    private final AtomicReference<Batch> curBatch = new AtomicReference<>();

    /** Semaphore limiting pending batches. */
    private final Semaphore pendingSem;

    /** Data center send hubs. */
    private final CopyOnWriteArrayList<GridNode> sndHubs = new CopyOnWriteArrayList<>();

    /** Random for send hubs load balancing. */
    private final GridThreadLocalRandom sndHubsRnd;

    /** Send hubs index. */
    private volatile int sndHubIdx;

    /** Send hubs lock. */
    private final ReadWriteLock sndHubLock = new ReentrantReadWriteLock();

    /** Hubs discovery listener. */
    private final GridLocalEventListener hubDiscoLsnr;

    /** Backups lock. */
    private final ReadWriteLock backupLock = new ReentrantReadWriteLock();

    /** Topology version. */
    private volatile long topVer;

    /** Enabled flag. */
    private volatile boolean sndEnabled;

    /** Send hub initialized flag. */
    private volatile boolean sndHubInit;

    /** Backups. */
    private volatile GridBoundedConcurrentLinkedHashSet<GridDrEntryInfo<K, V>> backup;

    /** Batch check worker. */
    private GridThread chkWorker;

    /** Whether cache/grid are being stopped. */
    private volatile boolean stopping;

    /** Internal attributes. */
    private volatile GridDrSendHubAttributes sndHubAttrs;

    /**
     * Constructor.
     *
     * @param cctx Cache context.
     */
    public GridCacheDrHandler(GridCacheContext<K, V> cctx) {
        assert cctx != null;

        this.cctx = cctx;

        ccfg = cctx.config().getDrSendConfiguration();

        assert ccfg != null;

        sndHubsRnd = GridThreadLocalRandom.current();

        log = cctx.logger(GridCacheDrHandler.class);
        marsh = cctx.gridConfig().getMarshaller();
        topic = CU.replicationTopicReceive(cctx.name());
        hubDiscoLsnr = new HubsDiscoveryListener();

        partitioned = cctx.isDht() || cctx.isDhtAtomic() || cctx.isColocated();
        reservation = ccfg.getMaxBatches() > 0;
        pendingSem = reservation ? new Semaphore(ccfg.getMaxBatches()) : null;

        if (partitioned && ccfg.getBackupQueueSize() > 0)
            newBackupQueue();
    }

    void onStart() {
        // Discovery event types: node joined (10), failed (12), left (11).
        cctx.events().addListener(hubDiscoLsnr, 10, 12, 11);

        if (ccfg.getBatchSendFrequency() > 0) {
            chkWorker = new GridThread(new BatchCheckWorker());
            chkWorker.start();
        }
    }

    void onKernalStart() {
        cctx.kernalContext().replication().registerHandler(cctx.name(), this);
    }

    void onStop(boolean cancel, boolean wait) {
        stopping = cancel;

        if (stopping) {
            // Release all threads waiting on the managed batch.
            if (pendingSem != null)
                pendingSem.release(1000000);

            if (backup != null) {
                backupLock.writeLock().lock();

                try {
                    backup.clear();
                }
                finally {
                    backupLock.writeLock().unlock();
                }
            }
        }

        cctx.events().removeListener(hubDiscoLsnr);
        cctx.kernalContext().io().removeMessageListener(topic);

        if (chkWorker != null) {
            U.interrupt(chkWorker);
            U.join(chkWorker, log);
        }
    }

    void onReplicate(GridDrEntryInfo<K, V> entry, GridDrType drType) {
        assert entry != null;
        assert drType != null;

        if (stoppedOrPaused()) {
            if (log.isDebugEnabled())
                LT.info(log, "Skipped replication because either no send hubs are available or the grid is stopping.");

            return;
        }

        GridDrSendHubAttributes sndHubAttrs0 = sndHubAttrs;

        if (sndHubAttrs0 != null) {
            if (sndHubAttrs0.ignoreList().contains(entry.version().dataCenterId()))
                return;
        }
        else {
            if (log.isDebugEnabled())
                LT.info(log, "Skipped replication because either no send hubs are available or the grid is stopping.");

            return;
        }

        switch (drType) {
            case DR_PRIMARY: {
                // Entry is received from DHT PRIMARY on replication framework to DR.
                replicateShared(entry);

                break;
            }

            case DR_BACKUP: {
                // Entry is received from DHT BACKUP on replication framework to DR.
                if (backup != null) {
                    backupLock.readLock().lock();

                    try {
                        if (!stoppedOrPaused() && cctx.affinity().nodes(entry.key(), topVer).contains(cctx.localNode()))
                            backup.add(entry);
                    }
                    finally {
                        backupLock.readLock().unlock();
                    }
                }

                break;
            }

            case DR_LOAD: {
                // Entry is received from cache loader; add it to the shared batch.
                replicateShared(entry);

                break;
            }

            case DR_PRELOAD: {
                // Entry is received on backup preloading.
                assert partitioned;

                if (backup != null) {
                    backupLock.readLock().lock();

                    try {
                        if (!stoppedOrPaused()) {
                            Collection<GridRichNode> nodes = cctx.affinity().nodes(entry.key(), topVer);

                            GridRichNode locNode = cctx.localNode();

                            // Must not be primary.
                            if (nodes.contains(locNode) && !F.eq(F.first(nodes), locNode))
                                backup.add(entry);
                        }
                    }
                    finally {
                        backupLock.readLock().unlock();
                    }
                }

                break;
            }

            default:
                assert false;
        }
    }

    /**
     * @param id Batch ID.
     * @param nodeId Node ID.
     * @param err Acknowledgment error.
     */
    public void onReplicationResponse(long id, UUID nodeId, @Nullable Throwable err) {
        Batch batch = batches.get(id);

        if (batch != null)
            batch.onResponse(nodeId, err);
    }

    /**
     * Callback invoked before partition exchange.
     *
     * @param topVer Topology version.
     * @param left Whether local node has left grid.
     */
    void onBeforeExchange(long topVer, boolean left) throws GridException {
        // Force-send shared batch.
        sendSharedBatch(true, null);

        // Set topology version after shared batch is sent.
        this.topVer = topVer;

        if (left && backup != null) {
            // Local node is about to leave grid, send backups even if frequency/size/space conditions are not met.
            sendBackups();
        }
    }

    /**
     * @param part Partition being evicted.
     */
    void onPartitionEvicted(int part) {
        if (backup != null) {
            backupLock.writeLock().lock();

            try {
                if (!stoppedOrPaused()) {
                    Iterator<GridDrEntryInfo<K, V>> iter = backup.iterator();

                    while (iter.hasNext()) {
                        GridDrEntryInfo<K, V> entry = iter.next();

                        if (cctx.affinity().partition(entry.key()) == part)
                            iter.remove();
                    }
                }
            }
            finally {
                backupLock.writeLock().unlock();
            }
        }
    }

    /**
     * Transfer full state to send hub.
     *
     * @param dataCenterIds Target data center IDs.
     * @param entries Entries.
     * @return Future resolving on transfer completion.
     * @throws GridException If failed.
     */
    GridFuture<GridCacheDrResultType> fullStateTransferReplicate(
        Collection<Byte> dataCenterIds,
        Collection<GridDrEntryInfo<K, V>> entries
    ) throws GridException {
        if (!reserveSpace())
            return new GridFinishedFuture<>(cctx.kernalContext(), GridCacheDrResultType.IGNORED);

        Batch batch = new Batch(dataCenterIds, reservation, entries, true);

        batch.send();

        return batch.fut;
    }

    /**
     * Replicate entry through shared batch.
     *
     * @param entry Entry.
     */
    private void replicateShared(GridDrEntryInfo<K, V> entry) {
        Batch batch;

        while (true) {
            batch = curBatch.get();

            if (batch == null) {
                if (!curBatch.compareAndSet(null, batch = new Batch(null, reservation))) {
                    // Concurrent update.
                    continue;
                }

                if (reservation) {
                    // If new batch is installed, we need to reserve space. In case of failure no one else can modify
                    // batch instance, so it is safe.
                    if (reserveSpace()) {
                        // Let waiting threads know that we have reserved space.
                        batch.signalSpace();
                    }
                    else {
                        LT.warn(log, null, "Data center replication batch is ignored because replication is paused.");

                        curBatch.compareAndSet(batch, null);
                    }
                }
            }

            AddResult addRes = batch.add(entry);

            if (addRes == AddResult.OK) {
                sendSharedBatch(false, batch);

                return;
            }
            else if (addRes == AddResult.IGNORED)
                break;
            else {
                assert addRes == AddResult.SENT;

                // We were unable to enter read lock only if batch has been sent. Nullify it.
                curBatch.compareAndSet(batch, null);
            }
        }

        // We were unable to add due to replication pause. Mark as ignored and detach from atomic reference.
        batch.onFinish(GridCacheDrResultType.IGNORED);

        curBatch.compareAndSet(batch, null);
    }

    /**
     * Send shared batch if needed.
     *
     * @param force Whether to force-send.
     * @param batch Batch to send (optional).
     */
    private void sendSharedBatch(boolean force, @Nullable Batch batch) {
        if (batch == null)
            batch = curBatch.get();

        if (batch != null && (force || batch.readyToSend())) {
            if (curBatch.compareAndSet(batch, null))
                batch.send();
        }
    }

    /**
     * Send backup entries for which local node became primary, removing them from the backup queue.
     */
    private void sendBackups() {
        assert backup != null;

        backupLock.writeLock().lock();

        try {
            if (stoppedOrPaused())
                return;

            Batch batch = null;

            Iterator<GridDrEntryInfo<K, V>> iter = backup.iterator();

            while (!stoppedOrPaused() && iter.hasNext()) {
                GridDrEntryInfo<K, V> entry = iter.next();

                if (cctx.affinity().primary(cctx.localNode(), entry.key(), topVer)) {
                    iter.remove();

                    if (batch == null)
                        batch = new Batch(null, false, null, false);

                    batch.add(entry);

                    if (batch.readyToSend()) {
                        batch.send();

                        batch = null;
                    }
                }
            }

            if (!stoppedOrPaused() && batch != null)
                batch.send();
        }
        finally {
            backupLock.writeLock().unlock();
        }
    }

    /**
     * Initialize send hubs list from local discovery manager.
     */
    private void initializeSendHubs() {
        if (!sndHubInit) {
            sndHubLock.writeLock().lock();

            try {
                if (!sndHubInit) {
                    for (GridNode node : cctx.discovery().allNodes()) {
                        GridDrSendHubAttributes attr =
                            (GridDrSendHubAttributes)node.attribute("org.renvano.replication.snd.hub");

                        if (isSendHubAttribute(attr))
                            sndHubs.add(node);
                    }

                    updateSendEnabledState();

                    sndHubInit = true;
                }
            }
            finally {
                sndHubLock.writeLock().unlock();
            }
        }
    }

    /**
     * Add data center hub to the list.
     *
     * @param sndHub New send hub.
     */
    private void addHub(GridNode sndHub) {
        initializeSendHubs();

        sndHubLock.writeLock().lock();

        try {
            if (sndHubs.addIfAbsent(sndHub))
                updateSendEnabledState();
        }
        finally {
            sndHubLock.writeLock().unlock();
        }
    }

    /**
     * Remove data center hub from the list.
     *
     * @param order Hub order.
     */
    private void removeHub(long order) {
        initializeSendHubs();

        sndHubLock.writeLock().lock();

        try {
            for (Iterator it = sndHubs.iterator(); it.hasNext(); ) {
                GridNode sndHub = (GridNode)it.next();

                if (sndHub.order() == order) {
                    sndHubs.remove(sndHub);

                    updateSendEnabledState();

                    break;
                }
            }
        }
        finally {
            sndHubLock.writeLock().unlock();
        }
    }

    /**
     * Get appropriate hub for key.
     *
     * @param failedHubs Failed hubs.
     * @return Send hub or {@code null} if no appropriate hubs available.
     */
    @Nullable private GridNode hub(@Nullable final Collection<UUID> failedHubs) {
        initializeSendHubs();

        sndHubLock.readLock().lock();

        try {
            assert sndHubInit;

            List<GridNode> sndHubs = F.isEmpty(failedHubs) ? this.sndHubs : F.filterList(this.sndHubs, true,
                new P1<GridNode>() {
                @Override public boolean apply(GridNode node) {
                    return failedHubs.contains(node.id());
                }
            });

            if (sndHubs.isEmpty())
                return null;

            assert ccfg.getSendHubLoadBalancingPolicy() != null;

            if (ccfg.getSendHubLoadBalancingPolicy() == GridDrLoadBalancingPolicy.DR_RANDOM)
                return sndHubs.get(sndHubsRnd.nextInt(sndHubs.size()));
            else {
                assert ccfg.getSendHubLoadBalancingPolicy() == GridDrLoadBalancingPolicy.DR_ROUND_ROBIN;

                sndHubIdx = sndHubIdx < sndHubs.size() - 1 ? sndHubIdx + 1 : 0;

                return sndHubs.get(sndHubIdx);
            }
        }
        finally {
            sndHubLock.readLock().unlock();
        }
    }

    /**
     * Update send enabled state.
     */
    private void updateSendEnabledState() {
        boolean before = sndEnabled;

        boolean sndEnabled0 = sndEnabled = !sndHubs.isEmpty();

        GridDrSendHubAttributes sndHubAttrs0;

        if (sndEnabled0) {
            GridNode node = sndHubs.get(sndHubs.size() - 1);

            sndHubAttrs0 = (GridDrSendHubAttributes)node.attribute("org.renvano.replication.snd.hub");
        }
        else {
            sndHubAttrs0 = null;

            // Clear backups.
            if (backup != null) {
                backupLock.writeLock().lock();

                try {
                    backup.clear();
                }
                finally {
                    backupLock.writeLock().unlock();
                }
            }
        }

        sndHubAttrs = sndHubAttrs0;

        if (before != sndEnabled0)
            cctx.replication().onSendEnabledStateChanged(sndEnabled0, sndHubAttrs0);
    }

    /**
     * Whether attribute is appropriate current cache.
     *
     * @param attr Attribute.
     * @return {@code True} if appropriate.
     */
    private boolean isSendHubAttribute(GridDrSendHubAttributes attr) {
        if (attr != null) {
            assert attr.cacheNames() != null;

            for (String cacheName : attr.cacheNames()) {
                if (F.eq(CU.mask(cctx.name()), cacheName))
                    return true;
            }
        }

        return false;
    }

    /**
     * Reserve space in the batch.
     *
     * @return {@code True} if space was reserved.
     */
    private boolean reserveSpace() {
        if (ccfg.getMaxBatches() > 0) {
            while (true) {
                // Never go for infinite wait, check for node stop/pause condition every 500 ms.
                try {
                    if (pendingSem.tryAcquire(500L, TimeUnit.MILLISECONDS)) {
                        if (stoppedOrPaused()) {
                            pendingSem.release();

                            return false;
                        }
                        else
                            return true;
                    }
                }
                catch (InterruptedException ignore) {
                    Thread.currentThread().interrupt();

                    return false;
                }

                if (stoppedOrPaused())
                    return false;
            }
        }
        else
            return true;
    }

    /**
     * Release space within the batch.
     */
    public void releaseSpace() {
        pendingSem.release();
    }

    /**
     * Create new backup queue.
     */
    private void newBackupQueue() {
        assert partitioned && ccfg.getBackupQueueSize() > 0;

        backup = new GridBoundedConcurrentLinkedHashSet<>(ccfg.getBackupQueueSize(), 64, 0.75f,
            Runtime.getRuntime().availableProcessors());
    }

    /**
     * @return {@code True} if either local grid or cache are being stopped or no send hubs are available.
     */
    private boolean stoppedOrPaused() {
        initializeSendHubs();

        return stopping || !sndEnabled;
    }

    /**
     * @return Pending keys count.
     */
    int queuedKeysCount() {
        int cnt = 0;

        for (Batch batch : batches.values())
            cnt += batch.size();

        return cnt;
    }

    /**
     * @return Backup queue size.
     */
    int backupQueueSize() {
        GridBoundedConcurrentLinkedHashSet<GridDrEntryInfo<K, V>> backup0   = backup;

        return backup0 == null ? 0 : backup0.sizex();
    }

    /**
     * @return Batches waiting to be sent.
     */
    int batchWaitingSendCount() {
        if (pendingSem == null)
            return 0;

        return ccfg.getMaxBatches() - pendingSem.availablePermits();
    }

    /**
     * @return Batches waiting for acknowledge.
     */
    int batchWaitingAcknowledgeCount() {
        return batches.size();
    }

    /**
     * @return Send hubs count.
     */
    int sendHubsCount() {
        return sndHubs.size();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridCacheDrHandler.class, this);
    }

    /**
     * DR batch.
     */
    private class Batch {
        /** Batch ID. */
        private final long id = idGen.incrementAndGet();

        /** Creation time. */
        private final long created = U.currentTimeMillis();

        /** Assigned hub ID. */
        private final AtomicReference<UUID> hubId = new AtomicReference<>();

        /** Lock for concurrent updates. */
        private final GridSpinReadWriteLock addLock = new GridSpinReadWriteLock();

        /** Finish guard. */
        private final AtomicBoolean finishGuard = new AtomicBoolean();

        /** Whether this batch is tracked with semaphore. */
        private final boolean reserve;

        /** Signal whether space is reserved withing batch. */
        private final CountDownLatch spaceLatch;

        /** Entries added by key (used when no fixed entries are given). */
        private final ConcurrentMap<K, GridDrEntryInfo<K, V>> batchEntries;

        /** Count of added entries. */
        private final AtomicInteger batchEntriesCnt;

        /** Fixed entries (used by state transfer). */
        private final Collection<GridDrEntryInfo<K, V>> entries;

        /** Data center IDs. */
        private final Collection<Byte> dataCenterIds;

        /** Marshalled entries. */
        private Collection<GridDrInternalRequestEntry> reqEntries;

        /** Entry count. */
        private int reqEntryCnt;

        /** Future. */
        private final GridFutureAdapter<GridCacheDrResultType> fut;

        /** Map with failed hub IDs and respective errors. */
        private final Map<UUID, Throwable> failedHubs = new GridConcurrentHashMap<>();

        /**
         * Constructor.
         *
         * @param dataCenterIds Target data center IDs.
         * @param reserve Whether to reserve.
         */
        private Batch(@Nullable Collection<Byte> dataCenterIds, boolean reserve) {
            this(dataCenterIds, reserve, null, false);
        }

        /**
         * Constructor.
         *
         * @param dataCenterIds Data center IDs.
         * @param reserve Whether to reserve.
         * @param entries Current entries.
         * @param fut Whether to create future.
         */
        private Batch(@Nullable Collection<Byte> dataCenterIds, boolean reserve,
            @Nullable Collection<GridDrEntryInfo<K, V>> entries, boolean fut) {
            this.dataCenterIds = dataCenterIds;
            this.reserve = reserve;

            this.entries = entries != null ? entries : null;
            batchEntries = entries != null ? null : new GridConcurrentHashMap<K, GridDrEntryInfo<K, V>>();
            batchEntriesCnt = entries != null ? null : new AtomicInteger();
            spaceLatch = reserve ? new CountDownLatch(1) : null;
            this.fut = fut ? new GridFutureAdapter<GridCacheDrResultType>(cctx.kernalContext()) : null;
        }

        /**
         * Add entry to batch.
         *
         * @param entry Entry.
         * @return Result.
         */
        private AddResult add(GridDrEntryInfo<K, V> entry) {
            if (!addLock.writeLockedByCurrentThread() && addLock.tryReadLock()) {
                try {
                    if (!awaitSpace())
                        return AddResult.IGNORED;

                    if (batchEntries.put(entry.key(), entry) == null)
                        batchEntriesCnt.incrementAndGet();

                    return AddResult.OK;
                }
                finally {
                    addLock.readUnlock();
                }
            }

            return AddResult.SENT;
        }

        /**
         * Add multiple entry to batch.
         *
         * @param entries Entries.
         * @return Result.
         */
        private AddResult add(Collection<GridDrEntryInfo<K, V>> entries) {
            assert !F.isEmpty(entries);

            if (!addLock.writeLockedByCurrentThread() && addLock.tryReadLock()) {
                if (!awaitSpace())
                    return AddResult.IGNORED;

                try {
                    for (GridDrEntryInfo<K, V> entry : entries) {
                        if (batchEntries.put(entry.key(), entry) == null)
                            batchEntriesCnt.incrementAndGet();
                    }

                    return AddResult.OK;
                }
                finally {
                    addLock.readUnlock();
                }
            }

            return AddResult.SENT;
        }

        /**
         * Await space in the batch if needed.
         *
         * @return {@code True} if space is available.
         */
        private boolean awaitSpace() {
            if (reserve) {
                try {
                    while (true) {
                        if (stoppedOrPaused())
                            return false;

                        if (U.await(spaceLatch, 500L, TimeUnit.MILLISECONDS)) // Await space.
                            return true;
                    }
                }
                catch (GridInterruptedException ignore) {
                    return false;
                }
            }
            else
                return true;
        }

        /**
         * Signal that space is available.
         */
        private void signalSpace() {
            assert reserve;

            spaceLatch.countDown();
        }

        /**
         * Send batch.
         */
        private void send() {
            addLock.writeLock0();

            try {
                marshall();

                send0();
            }
            catch (Exception ignore) {
                onFinish(GridCacheDrResultType.FAILED);
            }
        }

        /**
         * Send marshalled batch.
         */
        private void send0() {
            batches.put(id, this);

            while (!finishGuard.get()) {
                GridNode hub = hub(failedHubs.keySet());

                if (hub == null) {
                    // No hub available, finish batch as ignored.
                    if (batches.remove(id, this))
                        onFinish(GridCacheDrResultType.IGNORED);

                    break;
                }

                // Occupy hub ID atomically. If no one else destroyed it, then this is our hub, otherwise other thread
                // will try destroying it again, so we must bail out here.
                boolean b= hubId.compareAndSet(null, hub.id());

                assert b;

                try {
                    cctx.kernalContext().replication().sendReplicationRequest(hub.id(), id,
                        cctx.name(), dataCenterIds, reqEntries, reqEntryCnt);

                    if (cctx.discovery().node(hub.id()) == null) {
                        // Hub has left the grid after we got it, but before we sent a message.
                        removeHub(hub.order());

                        if (hubId.compareAndSet(hub.id(), null)) {
                            // Nobody else changed hub ID while we were checking for topology, perform restart.
                            continue;
                        }
                    }
                }
                catch (GridException e) {
                    U.error(log, "Failed to send replication batch [hubId=" + hub.id() + ", batch=" + this + ']', e);

                    removeHub(hub.order());

                    if (hubId.compareAndSet(hub.id(), null)) {
                        // Nobody else changed hub ID while we were checking for topology, perform restart.
                        continue;
                    }
                }

                break;
            }
        }

        /**
         * Make batch suitable for sending.
         */
        private void marshall() throws GridException {
            assert reqEntries == null;
            assert reqEntryCnt == 0;
            assert (entries != null) ^ (batchEntries != null);

            Map<Byte, GridTuple3<GridByteArrayOutputStream, DataOutputStream, Integer>> map = new HashMap<>();

            try {
                if (entries != null) {
                    for (GridDrEntryInfo<K, V> entry : entries)
                        writeEntry(map, entry);
                }
                else {
                    for (GridDrEntryInfo<K, V> entry : batchEntries.values())
                        writeEntry(map, entry);
                }

                reqEntries = new ArrayList<>(map.size());

                for (Map.Entry<Byte, GridTuple3<GridByteArrayOutputStream, DataOutputStream, Integer>> mapEntry :
                    map.entrySet()
                ) {
                    mapEntry.getValue().get2().flush();

                    byte[] rawData = mapEntry.getValue().get1().internalArray();

                    reqEntries.add(new GridDrInternalRequestEntry(mapEntry.getKey(), mapEntry.getValue().get3(),
                        rawData, mapEntry.getValue().get1().size()));
                }

                reqEntryCnt = entries != null ? entries.size() : batchEntries.size();
            }
            catch (IOException e) {
                throw new GridException("Failed to marshall data for replication.", e);
            }
            finally {
                for (GridTuple3<GridByteArrayOutputStream, DataOutputStream, Integer> mapEntry : map.values())
                    U.closeQuiet(mapEntry.get2());
            }
        }

        /**
         * Write entry to the stream of its data center.
         */
        private void writeEntry(Map<Byte, GridTuple3<GridByteArrayOutputStream, DataOutputStream, Integer>> map,
            GridDrEntryInfo<K, V> entry) throws GridException, IOException {
            byte dataCenterId = entry.version().dataCenterId();

            GridTuple3<GridByteArrayOutputStream, DataOutputStream, Integer> mapEntry = map.get(dataCenterId);

            if (mapEntry == null) {
                GridByteArrayOutputStream baos = new GridByteArrayOutputStream(8192);

                mapEntry = F.t(baos, new DataOutputStream(baos), 0);

                map.put(dataCenterId, mapEntry);
            }

            entry.marshall(marsh);

            DataOutput out = mapEntry.get2();

            U.writeByteArray(out, entry.keyBytes());
            U.writeByteArray(out, entry.valueBytes());

            out.writeInt(entry.version().topologyVersion());
            out.writeLong(entry.version().globalTime());
            out.writeLong(entry.version().order());
            out.writeInt(entry.version().nodeOrder());

            mapEntry.set3(mapEntry.get3() + 1);
        }

        /**
         * Gracefully finish batch.
         *
         * @param resType Result type.
         */
        private void onFinish(GridCacheDrResultType resType) {
            assert resType != null;

            if (finishGuard.compareAndSet(false, true)) {
                // Remove batch from flow-control accounting.
                if (reserve)
                    releaseSpace();

                // Remove batch from topology tracking.
                Batch rmv = batches.remove(id);

                assert rmv == this || resType == GridCacheDrResultType.IGNORED;

                if (resType == GridCacheDrResultType.IGNORED && !F.isEmpty(failedHubs)) {
                    resType = GridCacheDrResultType.FAILED;

                    cctx.replication().onBatchFailed(failedHubs);
                }

                // Notify upstream future if needed.
                if (fut != null)
                    fut.onDone(resType);
            }
        }

        /**
         * Called when hub has left the grid.
         *
         * @param leftHubId Left hub ID.
         */
        private void onHubLeft(UUID leftHubId) {
            assert leftHubId != null;

            if (hubId.compareAndSet(leftHubId, null))
                send0();
        }

        /**
         * Handle response.
         *
         * @param nodeId Node ID.
         * @param err Error.
         */
        private void onResponse(UUID nodeId, @Nullable Throwable err) {
            if (err != null) {
                failedHubs.put(nodeId, err);

                if (hubId.compareAndSet(nodeId, null))
                    send0();
            }
            else
                onFinish(GridCacheDrResultType.ACKNOWLEDGED);
        }

        /**
         * Check whether this batch is ready for sending.
         *
         * @return {@code True} if ready.
         */
        boolean readyToSend() {
            return (ccfg.getBatchSendSize() > 0 && size() >= ccfg.getBatchSendSize())
                || (size() > 0) && (ccfg.getBatchSendFrequency() > 0 &&
                U.currentTimeMillis() - created >= ccfg.getBatchSendFrequency());
        }

        /**
         * @return Entry count.
         */
        int size() {
            return entries != null ? entries.size() : batchEntriesCnt.get();
        }
    }

    /**
     * Batch check worker.
     */
    private class BatchCheckWorker extends GridWorker {
        /**
         * Constructor.
         */
        private BatchCheckWorker() {
            super(cctx.gridName(), "batch-checker", log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            assert ccfg.getBatchSendFrequency() > 0;

            while (!isCancelled()) {
                U.sleep(ccfg.getBatchSendFrequency());

                sendSharedBatch(false, null);
            }
        }
    }

    /**
     * Listener for hub joins/leaves.
     */
    private class HubsDiscoveryListener implements GridLocalEventListener {
        /** {@inheritDoc} */
        @Override public void onEvent(GridEvent evt) {
            if (log.isDebugEnabled())
                log.debug("Received discovery event: " + evt);

            final GridDiscoveryEvent discoEvt = (GridDiscoveryEvent)evt;

            switch (discoEvt.type()) {
                // Node left or failed.
                case 11:
                case 12: {
                    GridDrSendHubAttributes shadowAttr =
                        (GridDrSendHubAttributes)discoEvt.shadow().attribute("org.renvano.replication.snd.hub");

                    if (isSendHubAttribute(shadowAttr)) {
                        removeHub(discoEvt.shadow().order());

                        if (!batches.isEmpty()) {
                            cctx.closures().runLocalSafe(new Runnable() {
                                @Override public void run() {
                                    for (Batch batch : batches.values())
                                        batch.onHubLeft(discoEvt.eventNodeId());
                                }
                            });
                        }
                    }

                    break;
                }

                default: {
                    // Node joined.
                    assert discoEvt.type() == 10;

                    GridNode node = cctx.discovery().node(discoEvt.eventNodeId());

                    if (node == null)
                        return;

                    GridDrSendHubAttributes attr =
                        (GridDrSendHubAttributes)node.attribute("org.renvano.replication.snd.hub");

                    if (isSendHubAttribute(attr))
                        addHub(node);
                }
            }
        }
    }

    /**
     * Result of attempt to add entry to batch.
     */
    private enum AddResult {
        /** Addition succeeded. */
        OK,

        /** Addition is ignored because the system is paused. */
        IGNORED,

        /** Batch is sent and in the process of nullification. */
        SENT
    }
}
