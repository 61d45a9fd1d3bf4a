/*
 * Runs a full transfer of this cache's data to other data centers, with nodes coordinating through
 * shared records kept in a system cache. fullStateTransfer stores a record that maps every
 * partition to no owner and returns a future. Record changes and discovery events put (key, node
 * ID) tuples on assignQ; worker threads turn each tuple into partition claims written under a
 * pessimistic transaction, then into one PartitionAssignment per claimed partition. Workers scan
 * each reserved partition's heap, swap and off-heap entries into a Batch, which sends entries in
 * chunks and, after those sends complete, deletes the finished partitions from the record. onStart
 * and then onKernalStart must run first, since they set the configuration, system cache, listener
 * and workers.
 */
package org.renvano.grid.kernal.processors.cache.dr;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.renvano.grid.GridEvent;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridLocalEventListener;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheProjection;
import org.renvano.grid.cache.GridCacheTx;
import org.renvano.grid.cache.GridCacheTxConcurrency;
import org.renvano.grid.cache.GridCacheTxIsolation;
import org.renvano.grid.dr.GridDrSendCacheConfiguration;
import org.renvano.grid.events.GridDiscoveryEvent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.cache.GridCacheContext;
import org.renvano.grid.kernal.processors.cache.GridCacheEntryEx;
import org.renvano.grid.kernal.processors.cache.GridCacheEntryInfo;
import org.renvano.grid.kernal.processors.cache.GridCacheSwapEntry;
import org.renvano.grid.kernal.processors.cache.GridCacheSwapListener;
import org.renvano.grid.kernal.processors.cache.GridCacheVersion;
import org.renvano.grid.kernal.processors.cache.distributed.dht.GridDhtLocalPartition;
import org.renvano.grid.kernal.processors.cache.distributed.dht.GridDhtPartitionState;
import org.renvano.grid.kernal.processors.dr.GridDrEntryInfo;
import org.renvano.grid.kernal.processors.dr.GridDrSendHubAttributes;
import org.renvano.grid.lang.GridCloseableIterator;
import org.renvano.grid.lang.GridTuple2;
import org.renvano.grid.lang.utils.GridConcurrentHashMap;
import org.renvano.grid.lang.utils.GridUuid;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.typedef.C1;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.CU;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.future.GridFinishedFuture;
import org.renvano.grid.util.future.GridFutureAdapter;
import org.renvano.grid.util.worker.GridWorker;
import org.jetbrains.annotations.Nullable;

/**
 * Handles state transfer between data centers.
 */
public class GridDrStateTransferHandler<K, V> {
    /** */
    private final GridCacheContext<K, V> cctx;

    /** Configuration. */
    private GridDrSendCacheConfiguration cfg;

    /** */
    private final GridLogger log;

    /** */
    private GridCache<Object, Object> sysCache;

    /** */
    private GridCacheProjection<GridDrStateTransferKey, GridDrStateTransferInfo> fstCachePrj;

    /** */
    private Collection<GridThread> workers;

    /** */
    private final BlockingQueue<Object> assignQ = new LinkedBlockingQueue<>();

    /** */
    private volatile GridDrSendHubAttributes sndHubAttrs;

    /** */
    private final GridConcurrentHashMap<GridUuid, StateTransferFuture> futMap =
        new GridConcurrentHashMap<>();

    /** */
    private final GridLocalEventListener discoLsnr = new GridLocalEventListener() {
        @Override public void onEvent(GridEvent evt) {
            // The assertion must match the two event types registered in onKernalStart;
            // registering another type there without adding it here fails when assertions are on.
            assert evt.type() == 12 || evt.type() == 11;

            GridDiscoveryEvent discoEvt = (GridDiscoveryEvent)evt;

            // Each event rescans every transfer record on the thread that delivers the event.
            handleNodeFailed(discoEvt);
        }
    };

    /**
     * @param cctx Cache context.
     */
    public GridDrStateTransferHandler(GridCacheContext<K, V> cctx) {
        this.cctx = cctx;

        log = cctx.logger(getClass());
    }

    /**
     * @throws GridException If failed.
     */
    @SuppressWarnings("unchecked")
    void onStart() throws GridException {
        // Batch and the worker loop later read the batch size, throttle and thread count from this
        // configuration.
        cfg = cctx.config().getDrSendConfiguration();

        assert cfg != null;

        // Only sizes the list; the threads are created in onKernalStart.
        workers = new ArrayList<>(cfg.getStateTransferThreadsCount());
    }

    /**
     * @param sysCache System cache.
     */
    @SuppressWarnings("unchecked")
    void onKernalStart(GridCache<Object, Object> sysCache) {
        this.sysCache = sysCache;

        // Typed view of the system cache, used for every read and transform of transfer records;
        // fullStateTransfer uses the untyped sysCache because it also reads the pause entry.
        fstCachePrj = sysCache.
            projection(GridDrStateTransferKey.class, GridDrStateTransferInfo.class);

        // The listener feeds assignQ through handleNodeFailed and lets the oldest node delete
        // records that can no longer complete.
        cctx.events().addListener(discoLsnr, 11, 12);

        // One worker per configured thread. All workers share assignQ, so any worker may take any
        // assignment, and partitions of one transfer can be scanned in parallel, each worker with
        // its own Batch.
        for (int i = 0; i < cfg.getStateTransferThreadsCount(); i++) {
            GridThread t = new GridThread(new StateTransferWorker());

            t.start();

            workers.add(t);
        }
    }

    /**
     * @param key State transfer key.
     * @param info State transfer information.
     */
    void onStateTransferInfoChanged(GridDrStateTransferKey key, @Nullable GridDrStateTransferInfo info) {
        // A non-null info is a new or updated record; null means the record under this key is
        // gone.
        if (info != null) {
            // A paused record fails all local futures and drops queued work through
            // onReplicationPaused, on every node that sees it.
            if (info.pauseInfo() != null) {
                onReplicationPaused(info.pauseInfo());

                // Only the oldest node deletes the paused record, so a single node issues the
                // remove; a failed remove is logged and the record stays.
                if (cctx.localNodeId().equals(CU.oldest(cctx).id())) {
                    try {
                        if (log.isDebugEnabled())
                            log.debug("Removing paused state transfer information: " + info);

                        fstCachePrj.removex(key);
                    }
                    catch (GridException e) {
                        U.error(log, "Failed to remove state transfer information: " + info, e);
                    }
                }

                return;
            }

            // With no failed node, only unclaimed slots count: record {0:null, 1:nodeB, 2:null}
            // with local primaries {1,2} gives {2}, so a tuple with a null node ID is queued. The
            // worker recomputes the set inside its own transaction.
            if (primaryPartitions(info, null) != null)
                assignQ.add(F.t(key, (UUID)null));
        }
        else {
            // Looked up by the record ID, which fullStateTransfer used as the map key; the future
            // completes without error. Nodes that never started this transfer find nothing.
            StateTransferFuture fut = futMap.remove(key.id());

            if (log.isDebugEnabled())
                log.debug("State transfer finished [key=" + key + ", fut=" + fut + ']');

            if (fut != null)
                fut.onDone();
        }
    }

    /**
     * @param cancel Cancel.
     * @param wait Wait.
     */
    void onStop(boolean cancel, boolean wait) {
        // Removed first so no discovery event queues new work while the workers stop.
        cctx.events().removeListener(discoLsnr);

        // An interrupt makes poll throw InterruptedException, which leaves body; entries still
        // buffered in a worker's Batch are not sent.
        U.interrupt(workers);
        U.joinThreads(workers, log);
    }

    /**
     * @param dataCenterIds Target data center IDs.
     * @return Future that will be completed when state transfer finished.
     */
    GridFuture<?> fullStateTransfer(Collection<Byte> dataCenterIds) {
        try {
            // Each call makes a key with a new random ID; whether the loop below or the cache
            // lookup finds an existing transfer depends on how GridDrStateTransferKey compares
            // keys.
            GridDrStateTransferKey key = new GridDrStateTransferKey(GridUuid.randomUuid(), dataCenterIds);

            // If already started, return existing future.
            for (StateTransferFuture fut : futMap.values()) {
                if (key.equals(fut.key()))
                    return fut;
            }

            StateTransferFuture fut;

            // One pessimistic repeatable-read transaction covers the pause check, the record
            // lookup and the put, so they commit together.
            GridCacheTx tx = sysCache.txStart(GridCacheTxConcurrency.PESSIMISTIC,
                GridCacheTxIsolation.REPEATABLE_READ);

            try {
                GridDrReplicationPauseInfo pauseInfo =
                    (GridDrReplicationPauseInfo)sysCache.get(GridCacheDrManager.REPLICATION_PAUSE_KEY);

                if (pauseInfo != null) {
                    if (log.isDebugEnabled())
                        log.debug("Failed to start state transfer, replication is paused: " + pauseInfo);

                    // Thrown inside the transaction; finally ends it uncommitted, and the outer
                    // catch turns the exception into an already-failed future.
                    throw new GridException("Data replication is paused: " + pauseInfo);
                }

                GridDrStateTransferInfo info = (GridDrStateTransferInfo)sysCache.get(key);

                if (info == null) {
                    // Capacity equal to the partition count with load factor 1.0 avoids any
                    // resize: for 1024 partitions the table has 1024 slots and a threshold of
                    // 1024, so all keys fit.
                    Map<Integer, UUID> parts = new HashMap<>(cctx.affinity().partitions(), 1.0f);

                    // Every partition starts unclaimed (null owner); workers on nodes that are
                    // primary for it claim it later.
                    for (int i = 0; i < cctx.affinity().partitions(); i++)
                        parts.put(i, null);

                    // The record keeps the current topology version; handleNodeFailed checks for
                    // send hubs from this version onward.
                    info = new GridDrStateTransferInfo(key.id(), cctx.discovery().topologyVersion(), parts, null);

                    if (log.isDebugEnabled())
                        log.debug("Starting full state transfer [key= " + key + ", info=" + info + ']');

                    boolean putx = sysCache.putx(key, info);

                    // With no record under this key in the transaction, the put is expected to
                    // store the value.
                    assert putx;

                    fut = new StateTransferFuture(cctx.kernalContext(), key);

                    // Keyed by record ID so onStateTransferInfoChanged and onReplicationPaused can
                    // find the future.
                    StateTransferFuture old = futMap.putIfAbsent(info.id(), fut);

                    assert old == null;
                }
                else {
                    if (log.isDebugEnabled())
                        log.debug("Full state transfer is already in progress [key= " + key + ", info=" + info + ']');

                    // The transfer already exists; a local future is created if this node has
                    // none, so the caller can still wait for completion.
                    fut = futMap.get(info.id());

                    if (fut == null) {
                        fut = new StateTransferFuture(cctx.kernalContext(),
                            new GridDrStateTransferKey(info.id(), dataCenterIds));

                        StateTransferFuture old = futMap.putIfAbsent(info.id(), fut);

                        assert old == null;
                    }
                }

                tx.commit();
            }
            finally {
                tx.end();
            }

            return fut;
        }
        catch (GridException e) {
            // Failures, including paused replication, come back as a finished future carrying the
            // error rather than as a thrown exception.
            return new GridFinishedFuture<>(cctx.kernalContext(), e);
        }
    }

    /**
     *
     */
    private static class StateTransferFuture extends GridFutureAdapter<Void> {
        /** Key. */
        private GridDrStateTransferKey key;

        /**
         * Empty constructor.
         */
        public StateTransferFuture() {
            // No-op.
        }

        /**
         * @param ctx Kernal context.
         * @param key State transfer key.
         */
        private StateTransferFuture(GridKernalContext ctx, GridDrStateTransferKey key) {
            super(ctx);

            // fullStateTransfer compares this key against a new request to detect a transfer
            // already running.
            this.key = key;
        }

        /**
         * @return State transfer key.
         */
        GridDrStateTransferKey key() {
            return key;
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(StateTransferFuture.class, this);
        }
    }

    /**
     *
     */
    private class StateTransferWorker extends GridWorker {
        /**
         *
         */
        private StateTransferWorker() {
            // Runs under the grid name as state-transfer-worker and logs through the handler's
            // logger.
            super(cctx.gridName(), "state-transfer-worker", log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // The batch persists across iterations, so entries from several partitions of one
            // transfer go out together.
            Batch batch = null;

            while (!isCancelled()) {
                try {
                    // The one-second timeout is what flushes a partial batch: an idle second sends
                    // what remains and records the finished partitions.
                    Object assign = assignQ.poll(1000, TimeUnit.MILLISECONDS);

                    if (assign == null) {
                        // removeHandledPartitions waits for every send of this batch before
                        // marking its partitions done; the batch is then dropped.
                        if (batch != null) {
                            batch.replicateIfNeeded(true);

                            batch.removeHandledPartitions();

                            batch = null;
                        }

                        continue;
                    }

                    if (assign instanceof PartitionAssignment) {
                        // Read once into a local because the volatile field can change while this
                        // partition is scanned.
                        GridDrSendHubAttributes sndHubAttrs0 = sndHubAttrs;

                        // Without send-hub attributes the assignment is discarded; it is not
                        // requeued, and its slot in the record stays claimed by this node.
                        if (sndHubAttrs0 == null)
                            continue;

                        PartitionAssignment partAssign = (PartitionAssignment)assign;

                        // A different transfer ID switches the batch: buffered entries and handled
                        // partitions of the old transfer are first sent and recorded under the old
                        // key.
                        if (batch != null && !batch.key().id().equals(partAssign.key().id()))
                            batch.startNewOperation(partAssign.key());

                        if (batch == null)
                            batch = new Batch(partAssign.key());

                        scanPartition(batch, partAssign.partition(), sndHubAttrs0);
                    }
                    else {
                        // The only other queued type is a (key, node ID) tuple from
                        // onStateTransferInfoChanged or handleNodeFailed.
                        assert assign instanceof GridTuple2 : assign;

                        GridTuple2<GridDrStateTransferKey, UUID> t2 = (GridTuple2<GridDrStateTransferKey, UUID>)assign;

                        assignPrimaryPartitions(t2.get1(), t2.get2());
                    }
                }
                catch (GridException e) {
                    // The failure is logged and the loop goes on with the same batch; any
                    // exception that is not a GridException ends the worker.
                    U.error(log, "Failed to handle state transfer assignment.", e);
                }
            }
        }

        /**
         * @param key State transfer key.
         * @param failedNodeId Failed node ID.
         * @throws GridException If failed.
         */
        private void assignPrimaryPartitions(GridDrStateTransferKey key, @Nullable UUID failedNodeId)
            throws GridException
        {
            // Reading the record, choosing slots and writing the claim happen in one pessimistic
            // transaction.
            GridCacheTx tx = fstCachePrj.txStart(GridCacheTxConcurrency.PESSIMISTIC,
                GridCacheTxIsolation.REPEATABLE_READ);

            Set<Integer> parts = null;

            try {
                GridDrStateTransferInfo info = fstCachePrj.get(key);

                if (info != null) {
                    // With a node ID, slots owned by that node count too: record {0:null, 1:nodeB}
                    // with primaries {0,1} and failedNodeId nodeB gives {0,1}.
                    parts = primaryPartitions(info, failedNodeId);

                    if (parts != null)
                        fstCachePrj.transform(key, new ReservePartitionsClosure(key.id(), cctx.localNodeId(), parts));

                    // When the record is gone nothing is committed, and finally only ends the
                    // transaction.
                    tx.commit();
                }
            }
            finally {
                tx.end();
            }

            // Assignments are queued only after the claim is committed, so each scan covers a
            // partition already recorded as owned by this node.
            if (parts != null) {
                for (Integer part : parts)
                    assignQ.add(new PartitionAssignment(key, part));

                if (log.isDebugEnabled())
                    log.debug("Created assignments for partitions: " + parts);
            }
        }

        /**
         * @param batch Batch transfer.
         * @param part Partition to scan.
         * @param sndHubAttrs Send hub attributes.
         * @throws GridException If failed.
         */
        @SuppressWarnings("unchecked")
        private void scanPartition(Batch batch, int part, GridDrSendHubAttributes sndHubAttrs) throws GridException {
            // This node's copy of the partition; it may be absent or evicted.
            GridDhtLocalPartition<K, V> locPart = cctx.topology().localPartition(part, -1L, false);

            boolean reserved = false;

            if (locPart != null && locPart.state() != GridDhtPartitionState.EVICTED) {
                // A partition still loading is waited for through the preloader's sync future,
                // then fetched again because its instance or state may have changed.
                if (locPart.state() == GridDhtPartitionState.MOVING) {
                    cctx.cache().preloader().syncFuture().get();

                    locPart = cctx.topology().localPartition(part, -1L, false);
                }

                if (locPart != null) {
                    // Only OWNING or RENTING partitions are scanned, and reserve() must also
                    // succeed; each successful reserve is paired with the release in the finally
                    // block.
                    if ((locPart.state() == GridDhtPartitionState.OWNING ||
                    locPart.state() == GridDhtPartitionState.RENTING) && locPart.reserve())
                    reserved = true;
                }
            }

            if (!reserved) {
                // Partition could not be reserved, clear its assignment to this node.

                if (log.isDebugEnabled())
                    log.debug("Failed to reserve partition to scan [part=" + part + ']');

                // Resets the slot to unclaimed only while it still names this node; the partition
                // is not marked handled, so it stays in the record.
                fstCachePrj.transform(batch.key, new ClearPartitionAssignmentClosure(batch.key.id(),
                    cctx.localNodeId(), part));

                return;
            }

            SwapListener<K, V> swapLsnr = null;

            // Entries whose version carries a data center ID in this list are skipped in all three
            // passes below.
            Collection<Byte> ignoreList = sndHubAttrs.ignoreList();

            try {
                // The listener is attached before the heap pass, so entries that leave swap or
                // off-heap during the scan are captured and sent in the third pass.
                if (cctx.isSwapOrOffheapEnabled()) {
                    swapLsnr = new SwapListener<>();

                    cctx.swap().addOffHeapListener(part, swapLsnr);
                    cctx.swap().addSwapListener(part, swapLsnr);
                }

                for (GridCacheEntryEx<K, V> e : locPart.entries()) {
                    GridCacheEntryInfo<K, V> info = e.info();

                    if (info == null)
                        continue;

                    // An entry with neither a value object nor value bytes has nothing to send.
                    if (info.value() == null && info.valueBytes() == null)
                        continue;

                    if (ignoreList.contains(info.version().dataCenterId()))
                        continue;

                    long expireTime = info.expireTime();

                    // An expire time of 0 means no expiry; any other value at or before now skips
                    // the entry.
                    if (expireTime != 0 && expireTime <= U.currentTimeMillis())
                        continue;

                    // Flushes before adding: with a batch size of 500, the 501st entry sends the
                    // first 500, then goes into a fresh list.
                    batch.replicateIfNeeded(false);

                    batch.add(new GridDrEntryInfo<K, V>(info.key(), info.keyBytes(), info.value(), info.valueBytes(),
                        info.version()));
                }

                if (cctx.isSwapOrOffheapEnabled()) {
                    // Second pass, over swapped and off-heap entries of this partition; only key
                    // bytes are available, so the key object is passed as null.
                    GridCloseableIterator<Map.Entry<byte[], GridCacheSwapEntry<V>>> iter = cctx.swap().iterator(part);

                    if (iter != null) {
                        try {
                            for (Map.Entry<byte[], GridCacheSwapEntry<V>> e : iter) {
                                GridCacheSwapEntry<V> swapEntry = e.getValue();

                                if (ignoreList.contains(swapEntry.version().dataCenterId()))
                                    continue;

                                long expireTime = swapEntry.expireTime();

                                if (expireTime != 0 && expireTime <= U.currentTimeMillis())
                                    continue;

                                batch.replicateIfNeeded(false);

                                batch.add(new GridDrEntryInfo<K, V>(null, e.getKey(), swapEntry.value(),
                                    swapEntry.valueBytes(), swapEntry.version()));
                            }
                        }
                        finally {
                            // The iterator is closed even when a send throws.
                            iter.close();
                        }
                    }
                }

                if (swapLsnr != null) {
                    // Listeners are detached before reading the captured entries so the collection
                    // stops growing; swapLsnr is then nulled so finally does not detach them
                    // again.
                    cctx.swap().removeOffHeapListener(part, swapLsnr);
                    cctx.swap().removeSwapListener(part, swapLsnr);

                    Collection<GridCacheEntryInfo<K, V>> entries = swapLsnr.entries();

                    swapLsnr = null;

                    // Third pass, applying the same filters as the heap pass to entries captured
                    // by the listener.
                    for (GridCacheEntryInfo<K, V> info : entries) {
                        if (info == null)
                            continue;

                        if (info.value() == null && info.valueBytes() == null)
                            continue;

                        if (ignoreList.contains(info.version().dataCenterId()))
                            continue;

                        long expireTime = info.expireTime();

                        if (expireTime != 0 && expireTime <= U.currentTimeMillis())
                            continue;

                        batch.replicateIfNeeded(false);

                        batch.add(
                            new GridDrEntryInfo<>(info.key(), info.keyBytes(), info.value(), info.valueBytes(),
                                info.version()));
                    }
                }

                // The partition counts as handled only after all three passes; it leaves the
                // record later, once its sends have completed.
                batch.partitionHandled(part);
            }
            finally {
                // Runs on every exit after a successful reserve, including failed sends; listeners
                // are detached here only if the normal path did not already do so.
                locPart.release();

                if (swapLsnr != null) {
                    cctx.swap().removeOffHeapListener(part, swapLsnr);
                    cctx.swap().removeSwapListener(part, swapLsnr);
                }
            }
        }
    }

    /**
     * @param discoEvt Node failed event.
     */
    private void handleNodeFailed(GridDiscoveryEvent discoEvt) {
        // Computed once per event; only the oldest node deletes records, so removals come from a
        // single node.
        boolean oldest = cctx.localNodeId().equals(CU.oldest(cctx).id());

        for (Map.Entry<GridDrStateTransferKey, GridDrStateTransferInfo> entry : fstCachePrj.entrySet()) {
            GridDrStateTransferInfo info = entry.getValue();

            if (info == null)
                continue;

            if (info.pauseInfo() == null) {
                // Slots held by the event's node count as free again, so this node queues a tuple
                // carrying that node ID to reclaim its primaries among them.
                if (primaryPartitions(info, discoEvt.eventNodeId()) != null)
                    assignQ.add(F.t(entry.getKey(), discoEvt.eventNodeId()));
            }

            if (oldest) {
                boolean rmv = false;

                if (info.pauseInfo() == null) {
                    // Checks every topology version from the record's up to the event's: a record
                    // at version 5 and an event at 8 checks 5, 6, 7 and 8, and stops at the first
                    // version with no send hub for this cache.
                    for (long topVer = info.topologyVersion(); topVer <= discoEvt.topologyVersion(); topVer++) {
                        if (!sendHubAvailable(topVer)) {
                            rmv = true;

                            if (log.isDebugEnabled()) {
                                log.debug("There are no send hubs available in topology, removing state transfer " +
                                    "information [topVer=" + topVer + ", info=" + info + ']');
                            }

                            break;
                        }
                    }
                }
                else {
                    if (log.isDebugEnabled())
                        log.debug("Removing entry for paused state transfer: " + info);

                    // The oldest node removes paused records without further checks.
                    rmv = true;
                }

                if (rmv) {
                    try {
                        fstCachePrj.removex(entry.getKey());
                    }
                    catch (GridException e) {
                        // A failed removal is logged, and the remaining records are still
                        // processed.
                        U.error(log, "Failed to remove state transfer information: " + info, e);
                    }
                }
            }
        }
    }

    /**
     * @param topVer Topology version.
     * @return {@code True} if send hub available.
     */
    boolean sendHubAvailable(long topVer) {
        // Uses the nodes of that exact topology version, not the current one.
        Collection<GridRichNode> nodes = cctx.discovery().nodes(topVer);

        for (GridRichNode node : nodes) {
            GridDrSendHubAttributes attr =
                (GridDrSendHubAttributes)node.attribute("org.renvano.replication.snd.hub");

            if (attr != null) {
                for (String cacheName : attr.cacheNames()) {
                    // Cache names in the attribute are compared with CU.mask of this cache's name;
                    // one match on any node returns true.
                    if (F.eq(CU.mask(cctx.name()), cacheName))
                        return true;
                }
            }
        }

        return false;
    }

    /**
     * @param sndHubAttrs Send hub attributes.
     */
    public void onSendEnabledStateChanged(GridDrSendHubAttributes sndHubAttrs) {
        // Workers read this before each partition scan; while it is null they discard partition
        // assignments.
        this.sndHubAttrs = sndHubAttrs;
    }

    /**
     * @param pauseInfo Pause information.
     */
    void onReplicationPaused(GridDrReplicationPauseInfo pauseInfo) {
        if (log.isDebugEnabled())
            log.debug("Replication is paused, completing futures [info=" + pauseInfo + ", futs=" + futMap + ']');

        // Queued tuples and partition assignments are dropped, so no new scans start; scans
        // already running continue.
        assignQ.clear();

        Iterator<StateTransferFuture> i = futMap.values().iterator();

        while (i.hasNext()) {
            StateTransferFuture fut = i.next();

            // Each future fails with the pause information and is removed, so a later null record
            // for the same ID finds nothing to complete.
            fut.onDone(new GridException("Failed to replicate state, replication is paused. Pause information: " +
                pauseInfo));

            i.remove();
        }
    }

    /**
     *
     */
    private static class PartitionAssignment {
        /** State transfer key. */
        private final GridDrStateTransferKey key;

        /** Partition to scan. */
        private final int part;

        /**
         * @param key State transfer key.
         * @param part Partition to scan.
         */
        PartitionAssignment(GridDrStateTransferKey key, int part) {
            // One of these is queued for each partition that assignPrimaryPartitions claimed for
            // this node.
            this.key = key;
            this.part = part;
        }

        /**
         * @return State transfer.
         */
        GridDrStateTransferKey key() {
            return key;
        }

        /**
         * @return Partition to scan.
         */
        int partition() {
            return part;
        }
    }

    /**
     * @param info State transfer information.
     * @param failedNodeId Failed node ID.
     * @return Set of node's primary partitions which were not yet handled in state transfer information.
     */
    @Nullable private Set<Integer> primaryPartitions(GridDrStateTransferInfo info, @Nullable UUID failedNodeId) {
        UUID locNodeId = cctx.kernalContext().localNodeId();

        Set<Integer> parts = null;

        // Primary partitions come from the current affinity for the local node.
        Set<Integer> locParts = cctx.affinity().primaryPartitions(locNodeId);

        for (Map.Entry<Integer, UUID> e : info.partitions().entrySet()) {
            // A slot qualifies if it is unclaimed or, when failedNodeId is given, owned by that
            // node; with failedNodeId null only unclaimed slots match, since equals(null) is
            // false.
            if ((e.getValue() == null || e.getValue().equals(failedNodeId)) && locParts.contains(e.getKey())) {
                if (parts == null)
                    parts = new HashSet<>();

                parts.add(e.getKey());
            }
        }

        // Null rather than an empty set when nothing qualifies; callers test for null.
        return parts;
    }

    /**
     *
     */
    private class Batch {
        /** State transfer key. */
        private GridDrStateTransferKey key;

        /** Entries to be replicated. */
        private List<GridDrEntryInfo<K, V>> drEntries;

        /** Handled partitions. */
        private final List<Integer> handledParts = new ArrayList<>();

        /** Futures of previous replication operations. */
        private final Collection<GridFuture<GridCacheDrResultType>> futs = new ArrayList<>();

        /**
         * @param key State transfer key.
         */
        Batch(GridDrStateTransferKey key) {
            this.key = key;

            // Sized for one batch; replicateIfNeeded replaces the list after each send.
            drEntries = new ArrayList<>(cfg.getStateTransferBatchSize());
        }

        /**
         * @param key State transfer key.
         * @throws GridException If failed.
         */
        void startNewOperation(GridDrStateTransferKey key) throws GridException {
            // Everything buffered belongs to the old key, so it is sent and its partitions
            // recorded before the key changes.
            replicateIfNeeded(true);

            removeHandledPartitions();

            this.key = key;
        }

        /**
         * @return State transfer key.
         */
        GridDrStateTransferKey key() {
            return key;
        }

        /**
         * @param entry Entry to replicate.
         */
        void add(GridDrEntryInfo<K, V> entry) {
            drEntries.add(entry);
        }

        /**
         * @param part Partition to mark as handled.
         */
        void partitionHandled(int part) {
            handledParts.add(part);
        }

        /**
         * Removes partitions handled in last transfer operation.
         *
         * @throws GridException If failed.
         */
        void removeHandledPartitions() throws GridException {
            assert !handledParts.isEmpty();

            // Waits for each send of this batch; a failed send throws here, leaving futs and
            // handledParts untouched, so those partitions stay in the record.
            for (GridFuture<GridCacheDrResultType> fut : futs)
                fut.get();

            futs.clear();

            // Handled partitions are removed only after all replication futures have completed.
            fstCachePrj.transform(key(), new RemoveHandledPartitionClosure(key().id(), handledParts));

            if (log.isDebugEnabled())
                log.debug("Handled partitions: " + handledParts);

            // Emptied for the next round once the transform call has returned.
            handledParts.clear();
        }

        /**
         * @param force Force flush.
         * @throws GridException In case of error.
         */
        void replicateIfNeeded(boolean force) throws GridException {
            // Without force, a send happens only once the buffer reaches the configured batch
            // size; a forced call sends whatever is buffered.
            if (force || drEntries.size() >= cfg.getStateTransferBatchSize()) {
                // An empty buffer sends nothing and skips the throttle pause.
                if (drEntries.isEmpty())
                    return;

                GridFuture<GridCacheDrResultType> fut =
                    cctx.replication().fullStateTransferReplicate(key.dataCenterIds(), drEntries);

                // Kept so removeHandledPartitions can wait on it before marking partitions done.
                futs.add(fut);

                // The sent list is handed to replication, so a new list is made instead of
                // clearing the old one.
                drEntries = new ArrayList<>(cfg.getStateTransferBatchSize());

                // A positive throttle pauses this worker after every send, for the configured
                // amount.
                if (cfg.getStateTransferThrottle() > 0)
                    U.sleep(cfg.getStateTransferThrottle());
            }
        }
    }

    /**
     *
     */
    private class SwapListener<K, V> implements GridCacheSwapListener<K, V> {
        /** Swapped entries to be replicated later. */
        private final Map<K, GridCacheEntryInfo<K, V>> swappedEntries = new GridConcurrentHashMap<>();

        /** {@inheritDoc} */
        @Override public void onEntryUnswapped(int part, K key, byte[] keyBytes, V val, byte[] valBytes,
            GridCacheVersion ver, long ttl, long expireTime) {
            assert key != null;
            assert val != null;

            // Built from the callback's arguments; the key object itself serves only as the map
            // key.
            GridCacheEntryInfo<K, V> info = new GridCacheEntryInfo<>();

            info.keyBytes(keyBytes);
            info.value(val);
            info.valueBytes(valBytes);
            info.ttl(ttl);
            info.expireTime(expireTime);
            info.version(ver);

            // Keyed by cache key, so repeated unswaps of one key keep only the latest info.
            swappedEntries.put(key, info);
        }

        /**
         * @return Swapped entries.
         */
        Collection<GridCacheEntryInfo<K, V>> entries() {
            // A view over the concurrent map's values; scanPartition reads it after detaching the
            // listener.
            return swappedEntries.values();
        }
    }

    /**
     *
     */
    private static class ReservePartitionsClosure extends C1<GridDrStateTransferInfo, GridDrStateTransferInfo>
        implements Externalizable {
        /** State transfer ID. */
        private GridUuid id;

        /** Partitions. */
        private Collection<Integer> parts;

        /** Node ID. */
        private UUID nodeId;

        /**
         * Required by {@link Externalizable}
         */
        public ReservePartitionsClosure() {
            // No-op.
        }

        /**
         * @param id Transfer ID.
         * @param parts Partitions to reserve.
         * @param nodeId Node ID that will scan partitions.
         */
        @SuppressWarnings("unchecked")
        private ReservePartitionsClosure(GridUuid id, UUID nodeId, Collection<Integer> parts) {
            this.id = id;
            this.nodeId = nodeId;
            this.parts = parts;
        }

        /** {@inheritDoc} */
        @Override public
        @Nullable
        GridDrStateTransferInfo apply(@Nullable GridDrStateTransferInfo info) {
            // apply receives the record's current value; an absent record stays absent.
            if (info == null)
                return null;

            // A record with another ID under the same key is returned unchanged, so an outdated
            // closure cannot change a newer transfer.
            if (!id.equals(info.id()))
                return info;

            // Works on a copy and returns a new record; the input record is not modified.
            Map<Integer, UUID> partsMap = new HashMap<>(info.partitions());

            // Sets the owner of each listed partition to nodeId whatever its current owner; the
            // caller's transaction already chose which slots were free.
            for (Integer part : parts)
                partsMap.put(part, nodeId);

            return new GridDrStateTransferInfo(
                info.id(),
                info.topologyVersion(),
                partsMap,
                info.pauseInfo());
        }

        /** {@inheritDoc} */
        @Override public void writeExternal(ObjectOutput out) throws IOException {
            // Written as ID, node ID, then partitions; readExternal must read in the same order.
            U.writeGridUuid(out, id);
            U.writeUuid(out, nodeId);
            U.writeIntCollection(out, parts);
        }

        /** {@inheritDoc} */
        @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            id = U.readGridUuid(in);
            nodeId = U.readUuid(in);
            parts = U.readIntCollection(in);
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return "ReservePartitionsClosure [id=" + id +
                ", parts=" + parts +
                ", nodeId=" + nodeId + ']';
        }
    }

    /**
     *
     */
    private static class ClearPartitionAssignmentClosure extends C1<GridDrStateTransferInfo, GridDrStateTransferInfo>
        implements Externalizable {
        /** State transfer ID. */
        private GridUuid id;

        /** Partition to clear assignment. */
        private int part;

        /** Node ID. */
        private UUID nodeId;

        /**
         * Required by {@link Externalizable}
         */
        public ClearPartitionAssignmentClosure() {
            // No-op.
        }

        /**
         * @param id Transfer ID.
         * @param part Partition to clear assignment.
         * @param nodeId Node ID to check partition against.
         */
        private ClearPartitionAssignmentClosure(GridUuid id, UUID nodeId, int part) {
            this.id = id;
            this.nodeId = nodeId;
            this.part = part;
        }

        /** {@inheritDoc} */
        @Override public
        @Nullable
        GridDrStateTransferInfo apply(@Nullable GridDrStateTransferInfo info) {
            if (info == null)
                return null;

            if (!id.equals(info.id()))
                return info;

            // Copies the map and returns a new record, as in the reserve closure.
            Map<Integer, UUID> parts = new HashMap<>(info.partitions());

            // The slot is reset to unclaimed only while this node holds it, so a newer claim by
            // another node is kept.
            if (nodeId.equals(parts.get(part)))
                parts.put(part, null);

            return new GridDrStateTransferInfo(
                info.id(),
                info.topologyVersion(),
                parts,
                info.pauseInfo());
        }

        /** {@inheritDoc} */
        @Override public void writeExternal(ObjectOutput out) throws IOException {
            // Same field order as readExternal: ID, node ID, then the partition number.
            U.writeGridUuid(out, id);
            U.writeUuid(out, nodeId);
            out.writeInt(part);
        }

        /** {@inheritDoc} */
        @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            id = U.readGridUuid(in);
            nodeId = U.readUuid(in);
            part = in.readInt();
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return "ClearPartitionAssignmentClosure [id=" + id + ", part=" + part + ", nodeId=" + nodeId + ']';
        }
    }

    /**
     *
     */
    private static class RemoveHandledPartitionClosure extends C1<GridDrStateTransferInfo, GridDrStateTransferInfo>
        implements Externalizable {
        /** State transfer ID. */
        private GridUuid id;

        /** Partitions to mark as handled. */
        private List<Integer> parts;

        /**
         * Required by {@link Externalizable}
         */
        public RemoveHandledPartitionClosure() {
            // No-op.
        }

        /**
         * @param id Transfer ID.
         * @param parts Remove handled partition closure.
         */
        @SuppressWarnings("unchecked")
        private RemoveHandledPartitionClosure(GridUuid id, List<Integer> parts) {
            this.id = id;
            this.parts = parts;
        }

        /** {@inheritDoc} */
        @Override public
        @Nullable
        GridDrStateTransferInfo apply(@Nullable GridDrStateTransferInfo info) {
            if (info == null)
                return null;

            if (!id.equals(info.id()))
                return info;

            // Handled partitions are deleted from the map rather than given an owner.
            Map<Integer, UUID> partsMap = new HashMap<>(info.partitions());

            for (Integer part : parts)
                partsMap.remove(part);

            // Removing the last partition returns null: map {3:nodeA} with parts [3] becomes
            // empty. onStateTransferInfoChanged treats a null record as a finished transfer.
            if (partsMap.isEmpty())
                return null;

            return new GridDrStateTransferInfo(
                info.id(),
                info.topologyVersion(),
                partsMap,
                info.pauseInfo());
        }

        /** {@inheritDoc} */
        @Override public void writeExternal(ObjectOutput out) throws IOException {
            // Written as ID then partitions; readExternal reads them back in the same order.
            U.writeGridUuid(out, id);
            U.writeIntCollection(out, parts);
        }

        /** {@inheritDoc} */
        @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            id = U.readGridUuid(in);
            parts = U.readIntList(in);
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return "RemoveHandledPartitionClosure [id=" + id + ", parts=" + parts + ']';
        }
    }
}
