package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridNode;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheConfiguration;
import org.renvano.grid.kernal.managers.communication.GridIoPolicy;
import org.renvano.grid.kernal.managers.communication.GridMessageListener;
import org.renvano.grid.kernal.processors.cache.GridCacheContext;
import org.renvano.grid.kernal.processors.cache.GridCacheMetricsAdapter;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.GridDrType;
import org.renvano.grid.kernal.processors.dr.GridDrUtils;
import org.renvano.grid.kernal.processors.dr.ent.GridDrSenderHubAttributes;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalRequest;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalRequestEntry;
import org.renvano.grid.kernal.processors.dr.messages.internal.GridDrInternalResponse;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridMarshaller;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.util.GridBoundedConcurrentLinkedHashSet;
import org.renvano.grid.util.GridSpinBusyLock;
import org.renvano.grid.util.GridSpinReadWriteLock;
import org.renvano.grid.util.direct.GridTcpCommunicationMessageAdapter;
import org.renvano.grid.util.future.GridFinishedFuture;
import org.renvano.grid.util.future.GridFutureAdapter;
import org.renvano.grid.util.io.GridByteArrayOutputStream;
import org.renvano.grid.util.lang.GridTuple3;
import org.renvano.grid.util.tostring.GridToStringExclude;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.LT;
import org.renvano.grid.util.typedef.internal.S;
import org.renvano.grid.util.typedef.internal.U;
import org.renvano.grid.util.worker.GridWorker;
import org.jdk8.backport.ConcurrentHashMap8;
import org.jetbrains.annotations.Nullable;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.renvano.grid.kernal.processors.cache.dr.ent.GridCacheDrResultType.ACKNOWLEDGED;
import static org.renvano.grid.kernal.processors.cache.dr.ent.GridCacheDrResultType.FAILED;
import static org.renvano.grid.kernal.processors.cache.dr.ent.GridCacheDrResultType.IGNORED;

/**
 * Cache data replication handler.
 */
public class GridCacheDrHandler<K, V> {
    /** Batch ID generator. */
    private static final AtomicLong idGen = new AtomicLong();

    /** Cache context. */
    @GridToStringExclude
    private final GridCacheContext<K, V> cctx;

    /** DR manager. */
    private final GridEntCacheDrManager<K, V> mgr;

    /** Sender configuration. */
    @GridToStringExclude
    private final GridDrSenderCacheConfiguration ccfg;

    /** Marshaller. */
    private final GridMarshaller marsh;

    /** Replication topic. */
    private final Object topic;

    /** Reservation flag. */
    private final boolean reservation;

    /** Logger. */
    @GridToStringExclude
    private final GridLogger log;

    /** Batches. */
    private final ConcurrentMap<Long, Batch> batches = new ConcurrentHashMap8<>();

    /** Current batch. */
    private final AtomicReference<Batch> curBatch = new AtomicReference<>();

    /** Pending semaphore. */
    private final Semaphore pendingSem;

    /** Last topology version. */
    private volatile long topVer;

    /** Backup queue. */
    private final GridBoundedConcurrentLinkedHashSet<GridDrRawEntry<K, V>> backup;

    /** Batch check worker. */
    private GridThread chkWorker;

    /** Busy lock. */
    private final GridSpinBusyLock busyLock = new GridSpinBusyLock();

    /** Atomicity mode flag. */
    private final boolean atomic;

    /**
     * Constructor.
     *
     * @param cctx Cache context.
     * @param mgr Data center replication manager.
     */
    public GridCacheDrHandler(GridCacheContext<K, V> cctx, GridEntCacheDrManager<K, V> mgr) {
        assert cctx != null;
        assert mgr != null;

        this.cctx = cctx;
        this.mgr = mgr;

        ccfg = cctx.config().getDrSenderConfiguration();

        assert ccfg != null;

        log = cctx.logger(GridCacheDrHandler.class);

        marsh = cctx.gridConfig().getMarshaller();

        atomic = cctx.atomic();

        topic = CU.replicationTopicReceive(cctx.name());

        // Reservation mode caps the number of outstanding shared batches at getMaxBatches()
        // through pendingSem.
        reservation = ccfg.getMaxBatches() > 0;

        pendingSem = reservation ? new Semaphore(ccfg.getMaxBatches()) : null;

        if (cctx.isReplicated() || cctx.config().getBackups() > 0) {
            // A replicated cache is sized as if it had two backups, matching the two nodes
            // addBackup keeps after the primary.
            int backups = cctx.isReplicated() ? 2 : cctx.config().getBackups();

            // For example, 10 max batches, a send size of 100 and 1 backup give 10 * 100 * 1 * 1.5
            // = 1500. With reservation disabled (max batches 0) the product is zero.
            int backupSize = (int)(ccfg.getMaxBatches() * ccfg.getBatchSendSize() * backups * 1.5 /*multiplier*/);

            backup = new GridBoundedConcurrentLinkedHashSet<>(backupSize, 64, 0.75f,
                Runtime.getRuntime().availableProcessors());
        }
        else
            backup = null;
    }

    /**
     * Start handler.
     */
    void onStart() {
        // Start batch checker if batches send by timeout is enabled.
        if (ccfg.getBatchSendFrequency() > 0) {
            chkWorker = new GridThread(new BatchCheckWorker());

            chkWorker.start();
        }

        // Receive response message.
        cctx.gridIO().addMessageListener(topic, new GridMessageListener() {
            @Override public void onMessage(UUID nodeId, Object msg) {
                if (msg instanceof GridDrInternalResponse) {
                    if (log.isDebugEnabled())
                        log.debug("Received internal replication response message [sourceNodeId=" + nodeId +
                            ", msg=" + msg + ']');

                    GridDrInternalResponse msg0 = (GridDrInternalResponse)msg;

                    Throwable err = null;

                    try {
                        if (msg0.errorBytes() != null)
                            err = cctx.marshaller().unmarshal(msg0.errorBytes(), null);
                    }
                    catch (GridException e) {
                        U.error(log, "Failed to unmarshal message (will ignore): " + msg0, e);

                        return;
                    }

                    onReplicationResponse(msg0.id(), nodeId, err);
                }
                else
                    assert false : "Unexpected message type: " + msg;
            }
        });
    }

    /**
     * Kernal stop callback.
     *
     * @param cancel Cancel flag.
     */
    void onKernalStop(boolean cancel) {
        // Wakes threads polling in reserveSpace, which run inside the busy lock, so that block()
        // below does not wait on them.
        if (cancel && pendingSem != null)
            pendingSem.release(1000000);

        // Prevent all the updates and sending.
        busyLock.block();

        // On a graceful stop the pending shared batch is flushed and every registered batch is
        // awaited. The response listener is removed only afterwards, because those futures
        // complete on responses.
        if (!cancel) {
            sendSharedBatch(true, null);

            // Wait batches for sending.
            for (Batch batch : batches.values()) {
                try {
                    batch.future().get();
                }
                catch (GridException e) {
                    if (log.isDebugEnabled())
                        log.debug("Failed to wait for future completion: " + e);
                }
            }
        }

        if (backup != null)
            backup.clear();

        cctx.kernalContext().io().removeMessageListener(topic);

        // Interrupt worker.
        U.interrupt(chkWorker);
        U.join(chkWorker, log);
    }

    /**
     * Replication from provided entry.
     *
     * @param entry Raw entry.
     * @param drType DR type.
     */
    void onReplicate(GridDrRawEntry<K, V> entry, GridDrType drType) {
        assert entry != null;
        assert drType != null;

        if (!enterBusy())
            return;

        try {
            if (mgr.stopped()) {
                if (log.isDebugEnabled())
                    LT.info(log, "Skipped replication because either no sender hubs are available or " +
                        "the grid is stopping.");

                return;
            }

            GridDrSenderHubAttributes sndHubAttrs0 = mgr.sendHubAttributes();

            if (sndHubAttrs0 != null) {
                // Entries whose version comes from a data center on the hub's ignore list are not
                // replicated.
                if (!sndHubAttrs0.ignoreList().contains(entry.version().dataCenterId())) {
                    switch (drType) {
                        case DR_PRIMARY:
                            // Add to current batch and flush if needed.
                            replicateShared(entry);

                            break;

                        case DR_BACKUP: {
                            long topVer0 = topVer;

                            Collection<GridNode> affNodes = cctx.affinity().nodes(entry.key(), topVer0);

                            if (atomic) {
                                // The first affinity node is the primary. On the primary, a backup
                                // update is replicated from the shared batch.
                                if (F.eq(F.first(affNodes), cctx.localNode())) {
                                    // On primary replication.
                                    replicateShared(entry);

                                    break;
                                }

                                if (backup != null && addBackup(affNodes))
                                    backup.add(entry);

                                // An exchange changed topVer while this entry was being handled.
                                // The backup queue may already have been flushed for the new
                                // topology, so the entry is also sent directly.
                                if (topVer0 != topVer)
                                    replicateShared(entry);
                            }
                            else {
                                // Add to backup queue if DHT remote or replicated cache.
                                if (backup != null && addBackup(affNodes))
                                    backup.add(entry);
                            }

                            break;
                        }

                        case DR_LOAD:
                            // Always put to current queue on cache load.
                            replicateShared(entry);

                            break;

                        case DR_PRELOAD:
                            if (backup != null) {
                                Collection<GridNode> nodes = cctx.affinity().nodes(entry.key(), topVer);

                                GridNode locNode = cctx.localNode();

                                // Add to backup queue if DHT remote or replicated cache.
                                if (nodes.contains(locNode) && !F.eq(F.first(nodes), locNode) && addBackup(nodes))
                                    backup.add(entry);
                            }

                            break;

                        default:
                            assert false;
                    }
                }
            }
            else if (log.isDebugEnabled())
                LT.info(log, "Skipped replication because either no sender hubs are available or " +
                    "the grid is stopping.");
        }
        finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * For a REPLICATED cache with at least 3 affinity nodes, only the two nodes that follow
     * the primary node keep entries in the backup queue. This reduces the number of unneeded
     * replications.
     *
     * @param affNodes Nodes to check.
     * @return {@code True} if entry can be put to backup queue on local node.
     */
    private boolean addBackup(Collection<GridNode> affNodes) {
        if (cctx.isReplicated() && affNodes.size() >= 3) {
            Iterator<GridNode> iter = affNodes.iterator();

            // Skip the primary. The next two nodes are the only holders. For example, with
            // affinity order [A, B, C, D], local C gets true and local D gets false. Size 3 or
            // more guarantees both next() calls succeed.
            iter.next();

            return iter.next().equals(cctx.localNode()) || iter.next().equals(cctx.localNode());
        }
        else
            return true;
    }

    /**
     * Replication response handler.
     *
     * @param id Message ID.
     * @param nodeId Sender hub ID.
     * @param err Error if present.
     */
    public void onReplicationResponse(long id, UUID nodeId, @Nullable Throwable err) {
        // An unknown ID means the batch already finished, so the response is dropped.
        Batch batch = batches.get(id);

        if (batch != null)
            batch.onResponse(nodeId, err);
    }

    /**
     * Callback before exchange future is completed.
     *
     * @param topVer Topology version.
     * @param left Left flag.
     * @param skipSnd {@code True} if no new updates should be sent.
     * @throws GridException If failed.
     */
    void onBeforeExchange(long topVer, boolean left, boolean skipSnd)
        throws GridException {
        if (!enterBusy())
            return;

        try {
            if (!skipSnd) {
                // Send current shared batch.
                sendSharedBatch(true, null);
            }

            this.topVer = topVer;

            // Send local primary entries from backup queue.
            if (!skipSnd && left && backup != null)
                sendBackups(topVer);
        }
        finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * Partition evicted callback. This method is used in order to discard replication events
     * from backup queue upon partition eviction.
     *
     * @param part Evicted partition.
     */
    void onPartitionEvicted(int part) {
        if (!enterBusy())
            return;

        try {
            if (backup != null && !mgr.stopped()) {
                Iterator<GridDrRawEntry<K, V>> iter = backup.iterator();

                while (iter.hasNext()) {
                    GridDrRawEntry<K, V> entry = iter.next();

                    // Entries whose partition was evicted from this node are dropped.
                    if (cctx.affinity().partition(entry.key()) == part)
                        iter.remove();
                }
            }
        }
        finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * Starts full state transfer replication.
     *
     * @param dataCenterIds Target data center IDs.
     * @param entries Entries.
     * @return Future for batch.
     * @throws GridException If failed.
     */
    GridFuture<GridCacheDrResultType> fullStateTransferReplicate(Collection<Byte> dataCenterIds,
        Collection<GridDrRawEntry<K, V>> entries) throws GridException {
        if (!enterBusy())
            return new GridFinishedFuture<>(cctx.kernalContext(), IGNORED);

        try {
            // Space reserved here is returned in onFinish, because the batch is created with the
            // same reservation flag.
            if (!reserveSpace())
                return new GridFinishedFuture<>(cctx.kernalContext(), IGNORED);

            // Supplied entries are marshalled as given. No key map is used, and add() is never
            // called on this batch.
            Batch batch = new Batch(dataCenterIds, reservation, entries);

            batch.send();

            return batch.future();
        } finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * Add entry to shared batch and initialize sending if needed.
     *
     * @param entry Entry.
     */
    private void replicateShared(GridDrRawEntry<K, V> entry) {
        while (true) {
            Batch batch = curBatch.get();

            if (batch == null) {
                // Create new batch; retry if another thread installed its batch first.
                if (!curBatch.compareAndSet(null, batch = new Batch(null, reservation)))
                    continue;

                if (reservation) {
                    if (reserveSpace()) {
                        batch.signalSpace();

                        // Note that we let regular loop flow continue here.
                    }
                    else {
                        // Space was not reserved, so batch is ignored and unlinked from current batch.
                        LT.warn(log, null, "Data center replication batch is ignored because " +
                            "replication is paused.");

                        // No barrier is needed here.
                        curBatch.compareAndSet(batch, null);
                    }
                }
            }

            AddResult addRes = batch.add(entry);

            // The batch may now have reached its size or age limit, so it is flushed here.
            if (addRes == AddResult.OK) {
                // Entry is appended to batch, send batch if it is ready.
                sendSharedBatch(false, batch);

                break;
            }
            else if (addRes == AddResult.IGNORED) {
                // Batch is ignored because space was not granted.
                batch.onFinish(IGNORED);

                // No barrier is needed here.
                curBatch.compareAndSet(batch, null);

                break;
            }
            else
                // Batch is sent, try to unlink it and retry.
                // No barrier is needed here.
                curBatch.compareAndSet(batch, null);
        }
    }

    /**
     * Initiates shared batch sending.
     *
     * @param force Force flag.
     * @param batch Optional batch to send.
     */
    private void sendSharedBatch(boolean force, @Nullable Batch batch) {
        if (batch == null)
            batch = curBatch.get();

        if (batch != null && (force || batch.readyToSend())) {
            // Unlink confirmed batch.
            if (curBatch.compareAndSet(batch, null))
                batch.send();
        }
    }

    /**
     * Sends backup queue and clears it.
     *
     * @param topVer Topology version to send.
     */
    private void sendBackups(long topVer) {
        assert backup != null;

        if (!mgr.stopped()) {
            Batch batch = null;

            Iterator<GridDrRawEntry<K, V>> iter = backup.iterator();

            while (!mgr.stopped() && iter.hasNext()) {
                GridDrRawEntry<K, V> entry = iter.next();

                // Send only local primary keys.
                if (cctx.affinity().primary(cctx.localNode(), entry.key(), topVer)) {
                    iter.remove();

                    if (batch == null)
                        batch = new Batch(null, false);

                    batch.add(entry);

                    if (batch.readyToSend()) {
                        batch.send();

                        batch = null;
                    }
                }
            }

            if (!mgr.stopped() && batch != null)
                batch.send();
        }
    }

    /**
     * Sends replication message.
     *
     * @param nodeId Hub ID.
     * @param id Message ID.
     * @param cacheName Cache name.
     * @param metrics Metrics for updating.
     * @param dataCenterIds Data center IDs.
     * @param entries Entries.
     * @param entryCnt Entries count.
     * @throws GridException If failed.
     */
    private void sendReplicationRequest(UUID nodeId, long id, String cacheName, GridCacheMetricsAdapter metrics,
        @Nullable Collection<Byte> dataCenterIds, Collection<GridDrInternalRequestEntry> entries,
        int entryCnt) throws GridException {
        GridTcpCommunicationMessageAdapter msg = new GridDrInternalRequest(id, cacheName, dataCenterIds, entries,
            entryCnt);

        cctx.gridIO().send(nodeId, CU.replicationTopicSend(), msg, GridIoPolicy.PUBLIC_POOL);

        // Update metrics.
        metrics.onSenderCacheBatchSent(entryCnt);
    }

    /**
     * Reserves space for a new batch in reservation mode. Always succeeds when reservation is disabled.
     */
    private boolean reserveSpace() {
        if (ccfg.getMaxBatches() <= 0)
            return true;

        // Poll so that the wait ends once the manager is stopped.
        do {
            try {
                // Polls in 500 ms steps so the wait ends soon after the manager stops. A permit
                // acquired after the stop is given back.
                if (pendingSem.tryAcquire(500, MILLISECONDS)) {
                    if (!mgr.stopped())
                        return true;
                    else {
                        // Release acquired space.
                        pendingSem.release();

                        return false;
                    }
                }
            }
            catch (InterruptedException ignore) {
                // Restores the interrupt flag for the caller and reports no space.
                Thread.currentThread().interrupt();

                return false;
            }
        } while (!mgr.stopped());

        return false;
    }

    /**
     * Can be called only in reservation mode and is used to release acquired space.
     */
    private void releaseSpace() {
        pendingSem.release();
    }

    /**
     * @return Number of keys in registered batches.
     */
    int queuedKeysCount() {
        if (!enterBusy())
            return 0;

        try {
            int cnt = 0;

            for (Batch batch : batches.values())
                cnt += batch.size();

            return cnt;
        }
        finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * @return Backup queue size.
     */
    int backupQueueSize() {
        if (!enterBusy())
            return 0;

        try {
            return backup == null ? 0 : backup.sizex();
        }
        finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * @return Number of batches that are ready and waiting for send.
     */
    int batchWaitingSendCount() {
        if (!enterBusy())
            return 0;

        try {
            // The number of permits in use. For example, 10 max batches with 7 permits available
            // gives 3.
            return pendingSem == null ? 0 : ccfg.getMaxBatches() - pendingSem.availablePermits();
        }
        finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * @return Number of batches that are sent and are waiting for response.
     */
    int batchWaitingAcknowledgeCount() {
        if (!enterBusy())
            return 0;

        try {
            return batches.size();
        }
        finally {
            busyLock.leaveBusy();
        }
    }

    /**
     * @return {@code True} if handler is not stopping and the thread joined busy lock.
     */
    private boolean enterBusy() {
        if (!busyLock.enterBusy()) {
            if (log.isDebugEnabled())
                log.debug("Failed to perform action on replication handler because it is stopping.");

            return false;
        }

        return true;
    }

    /**
     * @param sndHubIds Sender hub IDs that exited.
     */
    void onSenderHubsLeave(final Collection<UUID> sndHubIds) {
        if (!batches.isEmpty()) {
            // Resending can send messages, so the batches are processed on a local pool thread
            // rather than the caller's.
            cctx.closures().runLocalSafe(new Runnable() {
                @Override public void run() {
                    try {
                        for (Batch batch : batches.values())
                            batch.onHubsLeave(sndHubIds);
                    }
                    catch (RuntimeException | Error e) {
                        U.error(log, "Unexpected runtime exception.", e);

                        throw e;
                    }
                }
            });
        }
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridCacheDrHandler.class, this);
    }

    /**
     * Batch.
     */
    private class Batch {
        /** Message ID. */
        private final long id = idGen.incrementAndGet();

        /** Timestamp. */
        private final long created = U.currentTimeMillis();

        /** Lock for write access to batch. */
        private final GridSpinReadWriteLock addLock = new GridSpinReadWriteLock();

        /** Finished flag. */
        private final AtomicBoolean finishGuard = new AtomicBoolean();

        /** Reservation flag. */
        private final boolean reserve;

        /** Latch released when space is reserved for batch. */
        private final CountDownLatch spaceLatch;

        /** Supplied entries. */
        private final ConcurrentMap<K, GridDrRawEntry<K, V>> batchEntries;

        /** Supplied entries count. */
        private final AtomicInteger batchEntriesCnt;

        /** Supplied entries. */
        private final Collection<GridDrRawEntry<K, V>> entries;

        /** Data center IDs. */
        private final Collection<Byte> dataCenterIds;

        /** Sender hub ID. */
        private UUID hubId;

        /** Replication entries. */
        private Collection<GridDrInternalRequestEntry> reqEntries;

        /** Entry count. */
        private int reqEntryCnt;

        /** Future. */
        private final GridFutureAdapter<GridCacheDrResultType> fut;

        /** Failed sender hubs. */
        private final Map<UUID, Throwable> failedHubs = new ConcurrentHashMap8<>();

        /**
         * Constructor.
         *
         * @param dataCenterIds Explicit data center IDs that must be used for replication.
         * @param reserve {@code True} if batch must reserve space in sending queue.
         */
        private Batch(@Nullable Collection<Byte> dataCenterIds, boolean reserve) {
            this(dataCenterIds, reserve, null);
        }

        /**
         * Constructor.
         *
         * @param dataCenterIds Explicit data center IDs that must be used for replication.
         * @param reserve {@code True} if batch must reserve space in sending queue.
         * @param entries Supplied entries.
         */
        private Batch(@Nullable Collection<Byte> dataCenterIds, boolean reserve,
            @Nullable Collection<GridDrRawEntry<K, V>> entries) {
            this.dataCenterIds = dataCenterIds;
            this.reserve = reserve;
            this.entries = entries != null ? entries : null;

            batchEntries = entries != null ? null : new ConcurrentHashMap8<K, GridDrRawEntry<K, V>>();
            batchEntriesCnt = entries != null ? null : new AtomicInteger();
            spaceLatch = reserve ? new CountDownLatch(1) : null;

            fut = new GridFutureAdapter<>(cctx.kernalContext());
        }

        /**
         * Add entry to batch with ability to return result of adding.
         *
         * @param entry Entry to add.
         * @return  {@link AddResult#OK} if entry was added, {@link AddResult#SENT} if entry was not added
         *      because batch was sent, {@link AddResult#IGNORED} if batch was cancelled while waiting
         *      for writing space.
         */
        private AddResult add(GridDrRawEntry<K, V> entry) {
            // Add is possible only under read lock and if not sent.
            if (addLock.writeLockedByCurrentThread() || !addLock.tryReadLock())
                return AddResult.SENT;

            // Waits until the creator has reserved space for the batch. Returns false when the
            // manager stops or the thread is interrupted.
            if (!awaitSpace()) {
                addLock.readUnlock();

                return AddResult.IGNORED;
            }

            try {
                // Entries are keyed by cache key, so a later update of the same key replaces the
                // earlier one and is not counted again. For example, two puts of k1 and one of k2
                // give a size of 2.
                if (batchEntries.put(entry.key(), entry) == null)
                    batchEntriesCnt.incrementAndGet();

                return AddResult.OK;
            }
            finally {
                addLock.readUnlock();
            }
        }

        /**
         * Await for writing space. Has read barrier.
         *
         * @return Whether space was approved.
         */
        private boolean awaitSpace() {
            if (reserve) {
                try {
                    do {
                        if (mgr.stopped())
                            return false;
                    } while (!U.await(spaceLatch, 500, MILLISECONDS));

                    return true;
                }
                catch (GridInterruptedException ignore) {
                    return false;
                }
            }

            return true;
        }

        /**
         *  Signals that space for writing available and new records can be added to new batch.
         *  Has write barrier.
         */
        private void signalSpace() {
            assert reserve;

            spaceLatch.countDown();
        }

        /**
         * Start sending batch.
         */
        private void send() {
            // Prevent all the updates.
            addLock.writeLock0();

            try {
                // Marshall entries.
                marshall();

                // Perform actual sending.
                send0();
            }
            catch (Exception ignored) {
                onFinish(FAILED);
            }
        }

        /**
         * Iterate over suitable sender hubs and send message to one of them.
         */
        private void send0() {
            // Registered before the request goes out, so a fast response can find the batch by ID.
            // On a resend the batch is already present, which is why old may equal this.
            Batch old = batches.putIfAbsent(id, this);

            assert old == null || old == this;

            // Iterate over possible hubs and send message.
            while (!fut.isDone()) {
                GridNode hub;

                // Only the thread that sets hubId sends. Concurrent callers such as onHubsLeave
                // and onResponse return here until hubId is cleared again.
                synchronized (this) {
                    // Batch is already assigned to a hub.
                    if (hubId != null)
                        return;

                    hub = mgr.nextHub(failedHubs.keySet());

                    if (hub != null)
                        hubId = hub.id();
                }

                // No usable hub is left. onFinish turns IGNORED into FAILED when any hub failed
                // earlier.
                if (hub == null) {
                    onFinish(IGNORED);

                    break;
                }

                boolean resend = false;

                try {
                    sendReplicationRequest(hub.id(), id, cctx.name(), cctx.cache().metrics0(), dataCenterIds,
                        reqEntries, reqEntryCnt);

                    // If the hub left during the send, it may never answer, so it is marked failed
                    // and the batch is sent to another hub.
                    if (cctx.discovery().node(hub.id()) == null) {
                        failedHubs.put(hub.id(), new GridException("Failed to send replication batch because sender" +
                            " hub has left the grid: " + hub.id()));

                        // Ask to resend.
                        resend = true;
                    }
                }
                catch (GridException e) {
                    U.error(log, "Failed to send replication batch [hubId=" + hub.id() + ", batch=" + this + ']', e);

                    // Mark hub as bad.
                    failedHubs.put(hub.id(), e);

                    // Ask to resend.
                    resend = true;
                }

                if (!resend)
                    break;
                else {
                    synchronized (this) {
                        // Resend only if hubId is still the hub that just failed. Otherwise
                        // another path has already cleared it and taken over the resend.
                        if (F.eq(hubId, hub.id())) {
                            hubId = null;

                            continue;
                        }
                    }

                    // Hub ID was changed concurrently.
                    break;
                }
            }
        }

        /**
         * Marshall entries.
         *
         * @throws GridException If failed.
         */
        private void marshall() throws GridException {
            assert reqEntries == null;
            assert reqEntryCnt == 0;
            // A batch holds either supplied entries or a key map, never both. It is marshalled
            // only once.
            assert (entries != null) ^ (batchEntries != null);

            Map<Byte, GridTuple3<GridByteArrayOutputStream, DataOutputStream, Integer>> map = new HashMap<>();

            try {
                if (entries != null) {
                    for (GridDrRawEntry<K, V> entry : entries)
                        writeEntry(map, entry);
                }
                else {
                    for (GridDrRawEntry<K, V> entry : batchEntries.values())
                        writeEntry(map, entry);
                }

                reqEntries = new ArrayList<>(map.size());

                for (Map.Entry<Byte, GridTuple3<GridByteArrayOutputStream, DataOutputStream, Integer>> mapEntry : map.entrySet()) {
                    mapEntry.getValue().get2().flush();

                    byte[] rawData = mapEntry.getValue().get1().internalArray();

                    reqEntries.add(new GridDrInternalRequestEntry(mapEntry.getKey(), mapEntry.getValue().get3(),
                        rawData, mapEntry.getValue().get1().size()));
                }

                // The total across all data centers, which is the count reported to the metrics.
                reqEntryCnt = entries != null ? entries.size() : batchEntries.size();
            }
            catch (IOException e) {
                throw new GridException("Failed to marshal data for replication.", e);
            }
            finally {
                for (Map.Entry<Byte, GridTuple3<GridByteArrayOutputStream, DataOutputStream, Integer>> mapEntry : map.entrySet())
                    U.closeQuiet(mapEntry.getValue().get2());
            }
        }

        /**
         * Write entry to appropriate output stream depending on its data center id.
         *
         * @param map Output stream map.
         * @param entry Entry to write.
         * @throws GridException If failed.
         * @throws IOException In case of I/O error.
         */
        private void writeEntry(Map<Byte, GridTuple3<GridByteArrayOutputStream, DataOutputStream, Integer>> map,
            GridDrRawEntry<K, V> entry) throws GridException, IOException {
            // Entries are split into one stream per data center ID of their version. Each request
            // entry carries that stream's bytes and its entry count.
            byte dataCenterId = entry.version().dataCenterId();

            GridTuple3<GridByteArrayOutputStream, DataOutputStream, Integer> mapEntry = map.get(dataCenterId);

            if (mapEntry == null) {
                GridByteArrayOutputStream baos = new GridByteArrayOutputStream(8192);

                mapEntry = F.t(baos, new DataOutputStream(baos), 0);

                map.put(dataCenterId, mapEntry);
            }

            entry.marshal(marsh);

            DataOutput out = mapEntry.get2();

            GridDrUtils.writeDrEntry(out, entry);

            mapEntry.set3(mapEntry.get3() + 1);
        }

        /**
         * Finish batch processing.
         *
         * @param resType Result type.
         */
        private void onFinish(GridCacheDrResultType resType) {
            assert resType != null;

            // Only the first call completes the future and releases reserved space. Later calls
            // with other result types do nothing here.
            if (finishGuard.compareAndSet(false, true)) {
                if (reserve)
                    releaseSpace();

                boolean rmv = batches.remove(id, this);

                // An acknowledged batch must have been registered by send0, since responses are
                // looked up in batches.
                assert resType != ACKNOWLEDGED || rmv;

                // IGNORED after failed hubs means no hub was left to try, so the batch is reported
                // as FAILED and the hubs are passed to the manager.
                if (resType == IGNORED && !F.isEmpty(failedHubs)) {
                    // Replace with error.
                    resType = FAILED;

                    mgr.onBatchFailed(failedHubs);
                }

                fut.onDone(resType);
            }

            int entriesCnt = size();

            // Update metrics.
            if (resType == ACKNOWLEDGED)
                cctx.cache().metrics0().onSenderCacheBatchAcknowledged(entriesCnt);

            else if (resType == FAILED)
                cctx.cache().metrics0().onSenderCacheBatchFailed(entriesCnt);
        }

        /**
         * Handle sender hubs leave.
         *
         * @param sndHubIds Sender IDs.
         */
        private void onHubsLeave(Collection<UUID> sndHubIds) {
            assert !F.isEmpty(sndHubIds);

            boolean snd = false;

            synchronized (this) {
                if (hubId != null) {
                    if (sndHubIds.contains(hubId)) {
                        hubId = null;

                        snd = true;
                    }
                }
            }

            if (snd)
                send0();
        }

        /**
         * Handle response.
         *
         * @param nodeId Sender ID.
         * @param err Error if any.
         */
        private void onResponse(UUID nodeId, @Nullable Throwable err) {
            if (err != null) {
                // The failed hub is excluded from nextHub. The batch is resent only if it was
                // still assigned to that hub.
                failedHubs.put(nodeId, err);

                boolean snd = false;

                synchronized (this) {
                    if (F.eq(hubId, nodeId)) {
                        hubId = null;

                        snd = true;
                    }
                }

                if (snd)
                    send0();
            }
            else
                onFinish(ACKNOWLEDGED);
        }

        /**
         * Check whether batch is ready for send.
         *
         * @return {@code True} if send time came.
         */
        boolean readyToSend() {
            // A batch is ready by size or by age. For example, with a send size of 100 it is ready
            // at 100 entries. With a frequency of 2000 ms, a non-empty batch is ready once it is
            // 2000 ms old.
            return (ccfg.getBatchSendSize() > 0 && size() >= ccfg.getBatchSendSize()) ||
                (size() > 0 && ccfg.getBatchSendFrequency() > 0 && U.currentTimeMillis() - created >=
                    ccfg.getBatchSendFrequency());
        }

        /**
         * @return Current size.
         */
        int size() {
            return entries != null ? entries.size() : batchEntriesCnt.get();
        }

        /**
         * @return Future.
         */
        GridFuture<GridCacheDrResultType> future() {
            return fut;
        }
    }

    /**
     * Result of batch adding operation.
     */
    private enum AddResult {
        /**
         * Entry added.
         */
        OK,

        /**
         * Entry ignored because batch processing is cancelled.
         */
        IGNORED,

        /**
         * Entry not added because batch is sent.
         */
        SENT
    }

    /**
     * Worker for checking batches timeout.
     */
    private class BatchCheckWorker extends GridWorker {
        /**
         * Constructor.
         */
        private BatchCheckWorker() {
            super(cctx.gridName(), "batch-checker", GridCacheDrHandler.this.log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            assert ccfg.getBatchSendFrequency() > 0;

            while (!isCancelled()) {
                // Age is checked only once per period, so a batch can wait almost two periods. For
                // example, with 1000 ms, a batch created 10 ms after a check is 990 ms old at the
                // next check and is sent at about 1990 ms.
                U.sleep(ccfg.getBatchSendFrequency());

                sendSharedBatch(false, null);
            }
        }
    }
}
