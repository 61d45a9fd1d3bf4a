/*
 * Runs a full state transfer, which copies a cache's data to remote data centers. stateTransfer
 * records each transfer in two system-cache projections. One is the transfer info, which maps
 * every partition to the node that claimed it (null while unclaimed). The other is a result record
 * listing the nodes waiting for completion. Change and node-leave callbacks put (key, failed node)
 * tuples on a shared queue. Worker threads turn these into claimed per-partition assignments, scan
 * each partition into batches sent through the manager, and then drop the handled partitions from
 * the info. onStart must run before onKernalStart, which uses the configuration and worker list it
 * creates.
 */
package org.renvano.grid.kernal.processors.cache.dr.ent;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridTopologyException;
import org.renvano.grid.GridUuid;
import org.renvano.grid.cache.GridCacheEntry;
import org.renvano.grid.cache.GridCacheProjection;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheConfiguration;
import org.renvano.grid.dr.cache.sender.GridDrSenderCacheEntryFilter;
import org.renvano.grid.dr.cache.sender.GridDrStateTransferDescriptor;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.cache.GridCacheContext;
import org.renvano.grid.kernal.processors.cache.GridCacheEntryEx;
import org.renvano.grid.kernal.processors.cache.GridCacheEntryInfo;
import org.renvano.grid.kernal.processors.cache.GridCacheSwapEntry;
import org.renvano.grid.kernal.processors.cache.GridCacheSwapListener;
import org.renvano.grid.kernal.processors.cache.GridCacheVersion;
import org.renvano.grid.kernal.processors.cache.distributed.dht.GridDhtLocalPartition;
import org.renvano.grid.kernal.processors.cache.distributed.dht.GridDhtPartitionState;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.ent.GridDrSenderHubAttributes;
import org.renvano.grid.lang.GridBiTuple;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.util.future.GridCompoundFuture;
import org.renvano.grid.util.future.GridFinishedFuture;
import org.renvano.grid.util.future.GridFutureAdapter;
import org.renvano.grid.util.lang.GridCloseableIterator;
import org.renvano.grid.util.typedef.C1;
import org.renvano.grid.util.typedef.CIX1;
import org.renvano.grid.util.typedef.F;
import org.renvano.grid.util.typedef.internal.CU;
import org.renvano.grid.util.typedef.internal.S;
import org.renvano.grid.util.typedef.internal.U;
import org.renvano.grid.util.worker.GridWorker;
import org.jdk8.backport.ConcurrentHashMap8;
import org.jetbrains.annotations.Nullable;

/**
 * Handler for full state-transfer.
 */
public class GridDrStateTransferHandler<K, V> {
    /** */
    private final GridCacheContext<K, V> cctx;

    /** */
    private final GridEntCacheDrManager<K, V> mgr;

    /** */
    private GridDrSenderCacheConfiguration cfg;

    /** */
    private GridDrSenderCacheEntryFilter<K, V> filter;

    /** */
    private final GridLogger log;

    /** */
    private GridCacheProjection<GridDrStateTransferKey, GridDrStateTransferInfo> fstPrj;

    /** */
    private GridCacheProjection<GridDrStateTransferResultKey, GridDrStateTransferResultInfo> fstResPrj;

    /** */
    private Collection<GridThread> workers;

    /** */
    private final BlockingQueue<Object> assignQ = new LinkedBlockingQueue<>();

    /** */
    private final ConcurrentMap<GridUuid, StateTransferFuture> futMap = new ConcurrentHashMap8<>();

    /**
     * Creates handler for full state-transfer.
     *
     * @param cctx Cache context.
     * @param mgr DR manager.
     */
    public GridDrStateTransferHandler(GridCacheContext<K, V> cctx, GridEntCacheDrManager<K, V> mgr) {
        // Both are required; every callback and worker reaches the cache and the manager through
        // them.
        assert cctx != null;
        assert mgr != null;

        this.cctx = cctx;
        this.mgr = mgr;

        // The logger is shared with the workers, batches and closures.
        log = cctx.logger(getClass());
    }

    /**
     * Callback on manager start.
     *
     * @throws GridException If failed.
     */
    void onStart() throws GridException {
        // The sender configuration must exist before onKernalStart, which reads the thread count
        // from it.
        cfg = cctx.config().getDrSenderConfiguration();

        assert cfg != null;

        // The filter may be null, in which case Batch.add accepts every entry without
        // unmarshalling it.
        filter = cfg.getEntryFilter();

        // The list is sized for the configured thread count and filled when the threads start in
        // onKernalStart.
        workers = new ArrayList<>(cfg.getStateTransferThreadsCount());
    }

    /**
     * Callback on kernal start.
     *
     * @param sysCache System cache.
     */
    @SuppressWarnings("unchecked")
    void onKernalStart(GridCacheProjection<Object, Object> sysCache) {
        // Both projections are typed views of the same system cache and are set before any worker
        // starts, because workers read them.
        fstPrj = sysCache.projection(GridDrStateTransferKey.class, GridDrStateTransferInfo.class);

        fstResPrj = sysCache.projection(GridDrStateTransferResultKey.class, GridDrStateTransferResultInfo.class);

        // Each thread runs its own StateTransferWorker, and all of them poll the one shared
        // assignQ.
        for (int i = 0; i < cfg.getStateTransferThreadsCount(); i++) {
            GridThread t = new GridThread(new StateTransferWorker());

            t.start();

            workers.add(t);
        }
    }

    /**
     * Callback when state-transfer information changed.
     *
     * @param key State-transfer key.
     * @param info State-transfer info.
     */
    void onStateTransferInfoChanged(final GridDrStateTransferKey key, @Nullable final GridDrStateTransferInfo info) {
        try {
            // The closure runs through the manager's txOp, which passes in the current pause info;
            // this callback does not look at it.
            mgr.txOp(new CIX1<GridDrPauseInfo>() {
                @Override public void applyx(GridDrPauseInfo pauseInfo) throws GridException {
                    // A non-null info means the transfer exists, so a tuple with no failed node is
                    // queued and a worker claims unclaimed local primary partitions.
                    if (info != null) {
                        // primaryPartitions returns null rather than an empty set when nothing is
                        // left to claim, so nothing is queued then.
                        if (primaryPartitions(info, cctx.affinity().affinityTopologyVersion(), null) != null)
                            assignQ.add(F.t(key, (UUID)null));
                    }
                    else {
                        try {
                            // A null info means the transfer record is gone, so the matching
                            // result is marked done with no pause info.
                            GridDrStateTransferResultKey resKey = new GridDrStateTransferResultKey(key.id());

                            GridDrStateTransferResultInfo resInfo = fstResPrj.get(resKey);

                            // Only an unfinished result is rewritten, so a result already marked
                            // done by a pause keeps its pause info; the listener set is carried
                            // over so each listening node still completes its future.
                            if (resInfo != null && !resInfo.done())
                                fstResPrj.putx(resKey, new GridDrStateTransferResultInfo(true, null, resInfo.listeners()));
                        }
                        catch (GridTopologyException e) {
                            // Topology errors are rethrown out of the closure, while other
                            // failures are only logged.
                            throw e;
                        }
                        catch (GridException e) {
                            U.error(log, "Failed to set state transfer result.", e);
                        }
                    }
                }
            }, true);
        }
        catch (GridException e) {
            // No exception leaves this callback; failures are only logged.
            U.error(log, "Failed ot handle state transfer info change.", e);
        }
    }

    /**
     * Callback when state-transfer result changed.
     *
     * @param key State-transfer result key.
     * @param info State-transfer result info.
     * @throws GridException If failed.
     */
    void onStateTransferResultChanged(GridDrStateTransferResultKey key, GridDrStateTransferResultInfo info)
        throws GridException {
        // The result info is assumed non-null; a removed result is not delivered here.
        assert info != null;

        UUID locNodeId = cctx.localNodeId();

        // This node reacts only when the transfer is done and it is one of the waiting listeners.
        if (info.done() && info.listeners().contains(locNodeId)) {
            // The future is removed before it is completed, so a repeated done event finds nothing
            // and completes it at most once.
            StateTransferFuture fut = futMap.remove(key.id());

            // A result carrying pause info means the transfer was cancelled by a pause, so the
            // future fails instead of completing. A repeated event finds the future already
            // completed and removed.
            if (fut != null) {
                if (info.pauseInfo() == null)
                    fut.onDone();
                else
                    fut.onDone(new GridException("State transfer is cancelled because data center replication is " +
                        "paused: " + info.pauseInfo()));
            }

            // The listener set is copied so that removing the local node does not change the
            // received info. For example, with listeners {A, B}, node A writes a done result with
            // {B}; when B handles that, its set becomes empty and the record is deleted.
            Collection<UUID> lsnrs = new HashSet<>(info.listeners());

            lsnrs.remove(locNodeId);

            // The last listener removes the record; otherwise the pause info is kept so the
            // remaining listeners fail the same way.
            if (lsnrs.isEmpty())
                fstResPrj.removex(key);
            else
                fstResPrj.put(key, new GridDrStateTransferResultInfo(true, info.pauseInfo(), lsnrs));
        }
    }

    /**
     * Callback on kernal stop.
     *
     * @param cancel Cancel.
     */
    void onKernalStop(boolean cancel) {
        // Interrupting wakes workers blocked in the timed poll, and the join waits for each of
        // them to finish.
        U.interrupt(workers);
        U.joinThreads(workers, log);
    }

    /**
     * Starts full state-transfer.
     *
     * @param dataCenterIds Data center IDs.
     * @return Future.
     * @throws GridException If failed.
     */
    GridFuture<?> stateTransfer(Collection<Byte> dataCenterIds) throws GridException {
        try {
            // The compound future collects one future per transfer that covers the requested data
            // centers.
            GridCompoundFuture<Void, ?> res = new GridCompoundFuture<>(cctx.kernalContext());

            // This is a copy, so removeAll never changes the caller's collection. After the loop
            // it holds only the IDs that no existing transfer covers.
            Collection<Byte> newDataCenterIds = new HashSet<>(dataCenterIds);

            for (GridCacheEntry<GridDrStateTransferKey, GridDrStateTransferInfo> entry : fstPrj.entrySet()) {
                GridDrStateTransferKey oldKey = entry.getKey();

                Collection<Byte> oldDataCenterIds = oldKey.dataCenterIds();

                // Any overlap makes this call join the whole existing transfer. For example, a
                // request {1,2,3} against an existing transfer for {2, 4} joins that transfer, and
                // {1,3} go on to a new one.
                if (newDataCenterIds.removeAll(oldDataCenterIds)) {
                    // If this node already waits on the transfer, its future is reused and the
                    // result record is not touched.
                    StateTransferFuture oldFut = futMap.get(oldKey.id());

                    if (oldFut == null) {
                        oldFut = new StateTransferFuture(cctx.kernalContext(), oldKey);

                        // putIfAbsent plus the assertion expects no other thread to register the
                        // same transfer concurrently.
                        StateTransferFuture oldFut0 = futMap.putIfAbsent(oldKey.id(), oldFut);

                        assert oldFut0 == null : "Race condition detected.";

                        // Get latest result info with is not done yet.
                        GridDrStateTransferResultKey resKey = new GridDrStateTransferResultKey(oldKey.id());

                        // Every active transfer info is expected to have an unfinished, unpaused
                        // result record, created with it below.
                        GridDrStateTransferResultInfo resInfo = fstResPrj.get(resKey);

                        assert resInfo != null;
                        assert !resInfo.done();
                        assert resInfo.pauseInfo() == null;

                        Collection<UUID> resLsnrs = new HashSet<>(resInfo.listeners());

                        // The local node is added as a listener so the done result later completes
                        // this node's future.
                        resLsnrs.add(cctx.localNodeId());

                        fstResPrj.put(resKey, new GridDrStateTransferResultInfo(false, null, resLsnrs));
                    }

                    res.add(oldFut);
                }
            }

            // A new transfer is created only for the data center IDs that no existing transfer
            // covers.
            if (!newDataCenterIds.isEmpty()) {
                GridDrStateTransferKey key = new GridDrStateTransferKey(GridUuid.randomUuid(), newDataCenterIds);

                // Every partition starts unclaimed (null). Capacity equal to the partition count
                // with load factor 1.0 means the map never resizes while it is filled.
                Map<Integer, UUID> parts = new HashMap<>(cctx.affinity().partitions(), 1.0f);

                for (int i = 0; i < cctx.affinity().partitions(); i++)
                    parts.put(i, null);

                // The info records the discovery topology version current at creation.
                GridDrStateTransferInfo info = new GridDrStateTransferInfo(key.id(),
                    cctx.discovery().topologyVersion(), parts);

                if (log.isDebugEnabled())
                    log.debug("Starting data center replication state transfer [key= " + key + ", info=" + info + ']');

                // Associate new state-transfer ID with state-transfer info.
                boolean putx = fstPrj.putx(key, info);

                // The key holds a fresh random ID, so no earlier mapping is expected.
                assert putx;

                // Insert result info for a state-transfer.
                GridDrStateTransferResultKey resKey = new GridDrStateTransferResultKey(key.id());

                // With a fresh ID, no result record can exist yet, as the following assertion
                // checks.
                GridDrStateTransferResultInfo resInfo = fstResPrj.get(resKey);

                assert resInfo == null;

                // At first only the starting node listens; nodes that join later add themselves
                // through the loop above.
                fstResPrj.putx(resKey, new GridDrStateTransferResultInfo(false, null,
                    Collections.singleton(cctx.localNodeId())));

                StateTransferFuture fut = new StateTransferFuture(cctx.kernalContext(), key);

                res.add(fut);

                // info.id() equals key.id(), which is the key onStateTransferResultChanged removes
                // by.
                StateTransferFuture oldFut = futMap.putIfAbsent(info.id(), fut);

                assert oldFut == null : "Race condition detected.";
            }

            // The compound future is initialized only after every future has been added, so it
            // cannot complete early.
            res.markInitialized();

            return res;
        }
        catch (GridTopologyException e) {
            // Topology errors propagate to the caller; other failures are returned as an already
            // failed future.
            throw e;
        }
        catch (GridException e) {
            return new GridFinishedFuture<>(cctx.kernalContext(), e);
        }
    }

    /**
     * Gets active state transfers.
     *
     * @return State transfers.
     * @throws GridException If failed.
     */
    Collection<GridDrStateTransferDescriptor> listStateTransfers() throws GridException {
        // Only transfers whose info is still in the system cache are listed; finished or paused
        // transfers have no info left.
        Collection<GridDrStateTransferDescriptor> res = new LinkedList<>();

        for (GridCacheEntry<GridDrStateTransferKey, GridDrStateTransferInfo> entry : fstPrj.entrySet()) {
            GridDrStateTransferKey key = entry.getKey();

            res.add(new GridDrStateTransferDescriptor(key.id(), key.dataCenterIds()));
        }

        return res;
    }

    /** */
    private static class StateTransferFuture extends GridFutureAdapter<Void> {
        /** */
        private GridDrStateTransferKey key;

        /**
         * Required by {@link Externalizable}.
         */
        public StateTransferFuture() {
            // No-op.
        }

        /**
         * @param ctx Context.
         * @param key State-transfer key.
         */
        private StateTransferFuture(GridKernalContext ctx, GridDrStateTransferKey key) {
            // The key lets the future be matched to its transfer.
            super(ctx);

            this.key = key;
        }

        /**
         * Gets state-transfer key.
         *
         * @return State-transfer key.
         */
        GridDrStateTransferKey key() {
            return key;
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            // The string form comes from the field-based toString utility.
            return S.toString(StateTransferFuture.class, this);
        }
    }

    /** */
    private class StateTransferWorker extends GridWorker {
        /**
         * Default constructor.
         */
        @SuppressWarnings("unchecked")
        private StateTransferWorker() {
            // All workers share the grid name, the thread name and the handler's logger.
            super(cctx.gridName(), "state-transfer-worker", log);
        }

        /** {@inheritDoc} */
        @SuppressWarnings({"ConstantConditions"})
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // One batch can gather entries from several partitions of the same transfer before
            // they are sent together.
            Batch batch = null; // Should be reset to null once successfully replicated.

            // The loop ends when the worker is cancelled; interruption from onKernalStop also ends
            // the poll with InterruptedException.
            while (!isCancelled()) {
                try {
                    // The one-second timeout gives the flush point: a full second without
                    // assignments sends the pending batch.
                    Object assign = assignQ.poll(1000, TimeUnit.MILLISECONDS);

                    // An idle queue forces a send of the partial batch, waits for the sends, and
                    // commits the handled partitions.
                    if (assign == null) {
                        if (batch != null) {
                            batch.replicateIfNeeded(true);

                            // Committing handled partitions waits on every send future of the
                            // batch first.
                            batch.removeHandledPartitions();

                            // Dropping the batch means the next assignment starts a fresh one.
                            batch = null;
                        }

                        continue;
                    }

                    // A queued item is either a per-partition assignment or a (key, failed node)
                    // tuple that must first be turned into assignments.
                    if (assign instanceof PartitionAssignment) {
                        GridDrSenderHubAttributes sndHubAttrs0 = mgr.sendHubAttributes();

                        // Without sender hub attributes the assignment is dropped and the transfer
                        // info is not touched.
                        if (sndHubAttrs0 == null)
                            continue; // Sender hub is absent.

                        PartitionAssignment partAssign = (PartitionAssignment)assign;

                        // Switching to another transfer first flushes and commits the current one,
                        // so entries are never sent to the wrong data centers.
                        if (batch != null && !batch.key().id().equals(partAssign.key().id()))
                            batch.startNewOperation(partAssign.key());

                        if (batch == null)
                            batch = new Batch(partAssign.key());

                        // The scan adds the partition's entries to the batch, which sends them
                        // whenever it fills.
                        scanPartition(batch, partAssign.partition(), sndHubAttrs0);

                        continue;
                    }

                    // Any other queued type breaks the queue's contract.
                    assert assign instanceof GridBiTuple : assign;

                    GridBiTuple<GridDrStateTransferKey, UUID> t2 = (GridBiTuple<GridDrStateTransferKey, UUID>)assign;

                    // The second element is the node that left, or null for a plain info change.
                    assignPrimaryPartitions(t2.get1(), t2.get2());
                }
                catch (GridException e) {
                    // A failed item is logged and skipped; the worker keeps running and keeps its
                    // current batch.
                    U.error(log, "Failed to handle state transfer assignment.", e);
                }
            }
        }

        /**
         * Calculates primary partitions for local node for current topology and add assignments to queue.
         *
         * @param key State-transfer key.
         * @param failedNodeId Failed node ID.
         * @throws GridException If failed.
         */
        private void assignPrimaryPartitions(final GridDrStateTransferKey key, @Nullable final UUID failedNodeId)
            throws GridException {
            // Claiming runs through the manager's txOp, and nothing is claimed while replication
            // is paused.
            mgr.txOp(new CIX1<GridDrPauseInfo>() {
                @Override public void applyx(GridDrPauseInfo pauseInfo) throws GridException {
                    if (pauseInfo.reason() != null)
                        return; // Do nothing if data center replication is paused.

                    // The info may already be gone if the transfer finished or a pause removed it.
                    GridDrStateTransferInfo info = fstPrj.get(key);

                    if (info != null) {
                        // When a node has left, partitions it had claimed count as free along with
                        // the unclaimed ones.
                        Set<Integer> parts = primaryPartitions(info, cctx.affinity().affinityTopologyVersion(),
                            failedNodeId);

                        if (parts != null) {
                            // The claim is written to the shared info before assignments are
                            // queued, so other nodes see these partitions as taken.
                            fstPrj.transform(key, new ReservePartitionsClosure(cctx.localNodeId(), parts));

                            // One assignment is queued per claimed partition; any worker may pick
                            // up each one.
                            for (Integer part : parts)
                                assignQ.add(new PartitionAssignment(key, part));

                            if (log.isDebugEnabled())
                                log.debug("Created assignments for partitions: " + parts);
                        }
                    }
                }
            }, true);
        }

        /**
         * Scans partition.
         *
         * @param batch Batch.
         * @param part Partition.
         * @param sndHubAttrs Sender hub attributes.
         * @throws GridException If failed.
         */
        private void scanPartition(Batch batch, int part, GridDrSenderHubAttributes sndHubAttrs)
            throws GridException {
            // The local partition may be missing, for example when this node does not hold it.
            GridDhtLocalPartition<K, V> locPart = cctx.topology().localPartition(part, -1, false);

            boolean reserved = false;

            // Evicted or missing partitions cannot be scanned and take the unreserved path.
            if (locPart != null && locPart.state() != GridDhtPartitionState.EVICTED) {
                // A partition still moving is scanned only after the preloader's sync future
                // completes, and then it is looked up again.
                if (locPart.state() == GridDhtPartitionState.MOVING) {
                    cctx.cache().preloader().syncFuture().get();

                    locPart = cctx.topology().localPartition(part, -1, false);
                }

                // Only OWNING or RENTING partitions are scanned, and only after reserve()
                // succeeds. The matching release is in the finally block.
                if (locPart != null && (locPart.state() == GridDhtPartitionState.OWNING ||
                    locPart.state() == GridDhtPartitionState.RENTING) && locPart.reserve())
                    reserved = true;
            }

            // In every unreserved case the method returns without marking the partition handled.
            if (!reserved) {
                if (log.isDebugEnabled())
                    log.debug("Failed to reserve partition to scan [part=" + part + ']');

                // When the partition cannot be scanned here, its slot in the transfer info is reset
                // to unclaimed, but only if the local node still owns it.
                mgr.txOp(new CIX1<GridDrPauseInfo>() {
                    @Override public void applyx(GridDrPauseInfo pauseInfo) throws GridException {
                        // While replication is paused, the claim is left untouched.
                        if (pauseInfo.reason() != null)
                            return; // Do nothing if data center replication is paused.

                        // The reset targets the batch's current transfer, which is the one the
                        // assignment belongs to.
                        fstPrj.transform(batch.key,
                            new ClearPartitionAssignmentClosure(cctx.localNodeId(), part));
                    }
                }, true);

                return;
            }

            // The listener records entries unswapped during the scan, which both iterations below
            // might otherwise miss.
            SwapListener<K, V> swapLsnr = null;

            // Entries whose DR version comes from a data center on the hub's ignore list are
            // skipped in every pass.
            Collection<Byte> ignoreList = sndHubAttrs.ignoreList();

            try {
                // The listener is registered before the in-memory pass so that no unswap during
                // the scan is missed.
                if (cctx.isSwapOrOffheapEnabled()) {
                    swapLsnr = new SwapListener<>();

                    cctx.swap().addOffHeapListener(part, swapLsnr);
                    cctx.swap().addSwapListener(part, swapLsnr);
                }

                // The first pass reads in-memory entries and skips internal ones.
                for (GridCacheEntryEx<K, V> e : locPart.entries()) {
                    if (e.isInternal())
                        continue;

                    // An entry whose info is null is skipped.
                    GridCacheEntryInfo<K, V> info = e.info();

                    if (info != null) {
                        GridCacheVersion drVer = info.version().drVersion();

                        if (ignoreList.contains(drVer.dataCenterId()))
                            continue;

                        // The size check runs before the add, so a full batch is sent first. With
                        // a batch size of 3, the fourth entry sends the three already held and
                        // then starts the next batch.
                        batch.replicateIfNeeded(false);

                        batch.add(new GridDrRawEntry<>(info.key(), info.keyBytes(), info.value(), info.valueBytes(),
                            info.ttl(), info.expireTime(), drVer));
                    }
                }

                if (cctx.isSwapOrOffheapEnabled()) {
                    // The second pass reads swap and off-heap storage for the partition; the
                    // iterator can be null and is always closed.
                    GridCloseableIterator<Map.Entry<byte[],GridCacheSwapEntry<V>>> iter = cctx.swap().iterator(part);

                    if (iter != null) {
                        try {
                            for (Map.Entry<byte[], GridCacheSwapEntry<V>> e : iter) {
                                GridCacheSwapEntry<V> swapEntry = e.getValue();

                                GridCacheVersion drVer = swapEntry.version().drVersion();

                                if (ignoreList.contains(drVer.dataCenterId()))
                                    continue;

                                batch.replicateIfNeeded(false);

                                // Swapped entries carry only key bytes, so the key object is
                                // passed as null.
                                batch.add(new GridDrRawEntry<K, V>(null, e.getKey(), swapEntry.value(),
                                    swapEntry.valueBytes(), swapEntry.ttl(), swapEntry.expireTime(), drVer));
                            }
                        }
                        finally {
                            iter.close();
                        }
                    }
                }

                // The listener is removed before its entries are read, so the collection stops
                // growing during the third pass.
                if (swapLsnr != null) {
                    // Clear listener to prevent adding new entries.
                    cctx.swap().removeOffHeapListener(part, swapLsnr);
                    cctx.swap().removeSwapListener(part, swapLsnr);

                    // An unswapped entry may already have been sent from memory or swap, so it can
                    // appear in the stream more than once.
                    Collection<GridCacheEntryInfo<K, V>> entries = swapLsnr.entries();

                    // Nulling the listener keeps the finally block from removing it a second time.
                    swapLsnr = null;

                    for (GridCacheEntryInfo<K, V> info : entries) {
                        if (info != null) {
                            GridCacheVersion drVer = info.version().drVersion();

                            if (ignoreList.contains(drVer.dataCenterId()))
                                continue;

                            batch.replicateIfNeeded(false);

                            batch.add(new GridDrRawEntry<>(info.key(), info.keyBytes(), info.value(),
                                info.valueBytes(), info.ttl(), info.expireTime(), drVer));
                        }
                    }
                }

                // The partition is only queued as handled here; it leaves the shared info once the
                // batch's sends complete in removeHandledPartitions.
                batch.partitionHandled(part);
            }
            finally {
                // The release always pairs with the successful reserve above, even when a send
                // throws.
                locPart.release();

                // This removes the listener only when the normal path did not.
                if (swapLsnr != null) {
                    cctx.swap().removeOffHeapListener(part, swapLsnr);
                    cctx.swap().removeSwapListener(part, swapLsnr);
                }
            }
        }
    }

    /**
     * Handles data node leave.
     *
     * @param topVer Topology version.
     * @param nodeId Node ID.
     */
    void onDataNodeLeft(long topVer, UUID nodeId) {
        // For each transfer, a node leaving triggers a reclaim on this node for local primary
        // partitions that are unclaimed or were held by the node that left.
        for (Map.Entry<GridDrStateTransferKey, GridDrStateTransferInfo> entry : fstPrj.entrySet()) {
            GridDrStateTransferInfo info = entry.getValue();

            // The tuple carries the node ID so assignPrimaryPartitions can take over that node's
            // claims.
            if (info != null && primaryPartitions(info, topVer, nodeId) != null)
                assignQ.add(F.t(entry.getKey(), nodeId));
        }
    }

    /**
     * Checks availability of some sender hub.
     *
     * @param topVer Toplogy version.
     * @return {@code True} if available.
     */
    boolean senderHubAvailable(long topVer) {
        // The result is true once any node in that topology version advertises a sender hub that
        // serves this cache's masked name.
        Collection<GridNode> nodes = cctx.discovery().nodes(topVer);

        for (GridNode node : nodes) {
            // The attribute holds the sender hub's settings; nodes without it are not hubs.
            GridDrSenderHubAttributes attr = node.attribute("org.renvano.replication.snd.hub");

            if (attr != null)
                for (String cacheName : attr.cacheNames())
                    if (F.eq(CU.mask(cctx.name()), cacheName))
                        return true;
        }

        return false;
    }

    /**
     * Callback on data center replication pause.
     *
     * @param pauseInfo Pause info.
     * @throws GridException If failed.
     */
    void onReplicationPause(GridDrPauseInfo pauseInfo) throws GridException {
        // Callers must pass pause info with a reason set.
        assert pauseInfo != null && pauseInfo.reason() != null;

        // Clearing drops queued tuples and assignments; a batch a worker already holds is not
        // cleared here.
        assignQ.clear();

        // Unfinished results are marked done with the pause info, so listening nodes fail their
        // futures instead of completing them.
        for (GridDrStateTransferResultKey key : fstResPrj.keySet()) {
            GridDrStateTransferResultInfo info = fstResPrj.get(key);

            if (!info.done())
                fstResPrj.putx(key, new GridDrStateTransferResultInfo(true, pauseInfo, info.listeners()));
        }

        // Results are marked before the infos are removed, so a later null-info callback finds
        // them done and leaves the pause info in place.
        fstPrj.removeAll();
    }

    /** */
    private static class PartitionAssignment {
        /** */
        private final GridDrStateTransferKey key;

        /** */
        private final int part;

        /**
         * @param key State-transfer ID.
         * @param part Partition.
         */
        PartitionAssignment(GridDrStateTransferKey key, int part) {
            // The key carries both the transfer ID and its target data centers, which the worker
            // compares and sends to.
            this.key = key;
            this.part = part;
        }

        /**
         * Gets state-transfer ID.
         *
         * @return State-transfer ID.
         */
        GridDrStateTransferKey key() {
            return key;
        }

        /**
         * Gets partition.
         *
         * @return Partition.
         */
        int partition() {
            return part;
        }
    }

    /**
     * Calculates primary partitions on local node for given {@code info} object.
     *
     * @param info Info.
     * @param topVer Topology version.
     * @param failedNodeId Failed node ID.
     * @return Primary partitions.
     */
    @Nullable
    private Set<Integer> primaryPartitions(GridDrStateTransferInfo info, long topVer, @Nullable UUID failedNodeId) {
        // The topology version must be positive because it is used for an affinity lookup.
        assert topVer > 0;

        UUID locNodeId = cctx.kernalContext().localNodeId();

        // Partitions primary on the local node at that topology version are the only ones it may
        // claim.
        Set<Integer> locParts = cctx.affinity().primaryPartitions(locNodeId, topVer);

        Set<Integer> parts = null;

        // A partition qualifies when it is unclaimed or held by failedNodeId. With a null
        // failedNodeId, equals never matches, so only unclaimed ones count. For example, with info
        // {0:null, 1:A, 2:B} and local primaries {0,1}: failed A gives {0,1}, and no failed node
        // gives {0}.
        for (Map.Entry<Integer, UUID> e : info.partitions().entrySet()) {
            if ((e.getValue() == null || e.getValue().equals(failedNodeId)) && locParts.contains(e.getKey())) {
                if (parts == null)
                    parts = new HashSet<>();

                parts.add(e.getKey());
            }
        }

        // The result is null, never empty, when nothing qualifies; callers test it for null.
        // Handled partitions are no longer in the info, so they never come back.
        return parts;
    }

    /** */
    private class Batch {
        /** */
        private GridDrStateTransferKey key;

        /** */
        private List<GridDrRawEntry<K, V>> drEntries;

        /** */
        private final List<Integer> handledParts = new ArrayList<>();

        /** */
        @SuppressWarnings("unchecked")
        private final Collection<GridFuture<GridCacheDrResultType>> futs = new ArrayList<>();

        /**
         * @param key State-transfer ID.
         */
        Batch(GridDrStateTransferKey key) {
            // The key can change later through startNewOperation while the batch object is kept.
            this.key = key;

            // Capacity matches the batch send size, the point at which replicateIfNeeded sends.
            drEntries = new ArrayList<>(cfg.getBatchSendSize());
        }

        /**
         * Changes current state-transfer operation.
         *
         * @param key State-transfer ID.
         * @throws GridException If failed.
         */
        void startNewOperation(GridDrStateTransferKey key) throws GridException {
            // The old transfer is flushed and its partitions committed before the key changes, so
            // no entry or partition moves to the new transfer.
            replicateIfNeeded(true);

            removeHandledPartitions();

            this.key = key;
        }

        /**
         * @return State-transfer key.
         */
        GridDrStateTransferKey key() {
            return key;
        }

        /**
         * Adds entry to batch.
         *
         * @param entry Entry.
         * @throws GridException If failed.
         */
        @SuppressWarnings("unchecked")
        void add(GridDrRawEntry<K,V> entry) throws GridException {
            // Entries are unmarshalled only when a filter exists, because the filter needs object
            // forms.
            if (filter != null) {
                entry.unmarshal(cctx.marshaller());

                if (!filter.accept(entry)) {
                    // Rejected entries are counted in the cache metrics and never reach the batch,
                    // so they do not count toward its size.
                    cctx.cache().metrics0().onSenderCacheEntryFiltered();

                    return;
                }
            }

            drEntries.add(entry);
        }

        /**
         * Marks partition as handled.
         *
         * @param part Partition.
         */
        void partitionHandled(int part) {
            // Partitions collect here until removeHandledPartitions commits them.
            handledParts.add(part);
        }

        /**
         * Removes all handled partitions from data center replication info.
         *
         * @throws GridException If failed.
         */
        void removeHandledPartitions() throws GridException {
            // The method expects at least one handled partition.
            assert !handledParts.isEmpty();

            // Each send is awaited before its partitions leave the info, so a partition is dropped
            // only after its entries were sent. A failed send throws here and leaves handledParts
            // as they are.
            for (GridFuture<GridCacheDrResultType> fut : futs)
                fut.get();

            // Futures are cleared only after all of them succeeded.
            futs.clear();

            boolean res = mgr.txOp(new CIX1<GridDrPauseInfo>() {
                @Override public void applyx(GridDrPauseInfo pauseInfo) throws GridException {
                    // Do nothing if data center replication is paused.
                    if (pauseInfo.reason() != null)
                        return;

                    // The closure removes the handled partitions from the info, and it returns
                    // null once none remain.
                    fstPrj.transform(key, new RemoveHandledPartitionClosure(handledParts));
                }
            }, true);

            // The handled list is cleared only when txOp returns true; otherwise the same
            // partitions are sent again next time.
            if (res) {
                if (log.isDebugEnabled())
                    log.debug("Handled partitions: " + handledParts);

                handledParts.clear();
            }
        }

        /**
         * Replicates if needed (or forced).
         *
         * @param force Force replicate.
         * @throws GridException If failed.
         */
        void replicateIfNeeded(boolean force) throws GridException {
            // Without force, a send happens only once the size reaches the batch send size; a
            // forced send of an empty batch returns at once.
            if (force || drEntries.size() >= cfg.getBatchSendSize()) {
                if (drEntries.isEmpty())
                    return;

                // The send goes to the transfer's data centers, and its future is kept until
                // removeHandledPartitions.
                GridFuture<GridCacheDrResultType> fut =
                    mgr.fullStateTransferReplicate(key.dataCenterIds(), drEntries);

                futs.add(fut);

                // A new list is made instead of clearing, since the old one was handed to the
                // manager.
                drEntries = new ArrayList<>(cfg.getBatchSendSize());

                // A positive throttle pauses this worker after each sent batch, which limits the
                // send rate.
                if (cfg.getStateTransferThrottle() > 0)
                    U.sleep(cfg.getStateTransferThrottle());
            }
        }
    }

    /** */
    private class SwapListener<K, V> implements GridCacheSwapListener<K, V> {
        /** */
        private final Map<K, GridCacheEntryInfo<K, V>> swappedEntries = new ConcurrentHashMap8<>();

        /** {@inheritDoc} */
        @SuppressWarnings({"unchecked"})
        @Override public void onEntryUnswapped(int part, K key, byte[] keyBytes, V val, byte[] valBytes,
            GridCacheVersion ver, long ttl, long expireTime) {
            // Unswap callbacks are expected to carry a key and a value.
            assert key != null;
            assert val != null;

            // The info holds the key bytes, value, TTL, expiry and version in the same form used
            // by the in-memory pass.
            GridCacheEntryInfo<K, V> info = new GridCacheEntryInfo<>();

            info.keyBytes(keyBytes);
            info.value(val);
            info.valueBytes(valBytes);
            info.ttl(ttl);
            info.expireTime(expireTime);
            info.version(ver);

            // The map is keyed by key, so repeated unswaps of one key keep only the latest.
            swappedEntries.put(key, info);
        }

        /**
         * Gets swapped entries.
         *
         * @return Swapped entries.
         */
        Collection<GridCacheEntryInfo<K, V>> entries() {
            // The values view reflects the concurrent map, which is why the listener is removed
            // before this is read.
            return swappedEntries.values();
        }
    }

    /** */
    private static class ReservePartitionsClosure
        implements C1<GridDrStateTransferInfo, GridDrStateTransferInfo>, Externalizable {
        /** */
        private UUID nodeId;

        /** */
        private Collection<Integer> parts;

        /**
         * Required by {@link Externalizable}.
         */
        public ReservePartitionsClosure() {
            // No-op.
        }

        /**
         * @param nodeId Node ID.
         * @param parts Parts.
         */
        private ReservePartitionsClosure(UUID nodeId, Collection<Integer> parts) {
            this.nodeId = nodeId;
            this.parts = parts;
        }

        /** {@inheritDoc} */
        @Nullable
        @Override public GridDrStateTransferInfo apply(@Nullable GridDrStateTransferInfo info) {
            // A missing info stays missing.
            if (info == null)
                return null;

            // The map is a copy, and the listed partitions are set to this node regardless of any
            // current holder, so the parts must come from primaryPartitions.
            Map<Integer, UUID> partsMap = new HashMap<>(info.partitions());

            for (Integer part : parts)
                partsMap.put(part, nodeId);

            // The ID and topology version are kept, and only the claims change.
            return new GridDrStateTransferInfo(info.id(), info.topologyVersion(), partsMap);
        }

        /** {@inheritDoc} */
        @Override public void writeExternal(ObjectOutput out) throws IOException {
            // The write order must match readExternal.
            U.writeUuid(out, nodeId);

            U.writeIntCollection(out, parts);
        }

        /** {@inheritDoc} */
        @SuppressWarnings({"unchecked"})
        @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Fields are read in the order writeExternal wrote them.
            nodeId = U.readUuid(in);

            parts = U.readIntCollection(in);
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            // Partitions and node ID are shown for debug logs.
            return "ReservePartitionsClosure [parts=" + parts + ", nodeId=" + nodeId + ']';
        }
    }

    /** */
    private static class ClearPartitionAssignmentClosure
        implements C1<GridDrStateTransferInfo, GridDrStateTransferInfo>, Externalizable {
        /** */
        private UUID nodeId;

        /** */
        private int part;

        /**
         * Required by {@link Externalizable}.
         */
        public ClearPartitionAssignmentClosure() {
            // No-op.
        }

        /**
         * @param nodeId Node ID.
         * @param part Partition.
         */
        private ClearPartitionAssignmentClosure(UUID nodeId, int part) {
            // A single partition and the claiming node are recorded.
            this.nodeId = nodeId;
            this.part = part;
        }

        /** {@inheritDoc} */
        @Nullable
        @Override public GridDrStateTransferInfo apply(@Nullable GridDrStateTransferInfo info) {
            // A missing info stays missing.
            if (info == null)
                return null;

            // The map is copied so the received info is not changed.
            Map<Integer, UUID> parts = new HashMap<>(info.partitions());

            // Only the named node's own reservation is reset to unclaimed; a partition taken over
            // by another node is left as is.
            if (nodeId.equals(parts.get(part)))
                parts.put(part, null);

            // A new info with the same ID and topology version is returned.
            return new GridDrStateTransferInfo(info.id(), info.topologyVersion(), parts);
        }

        /** {@inheritDoc} */
        @Override public void writeExternal(ObjectOutput out) throws IOException {
            // The write order must match readExternal.
            U.writeUuid(out, nodeId);

            out.writeInt(part);
        }

        /** {@inheritDoc} */
        @SuppressWarnings({"unchecked"})
        @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // Fields are read in the order writeExternal wrote them.
            nodeId = U.readUuid(in);

            part = in.readInt();
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return "ClearPartitionAssignmentClosure [part=" + part + ", nodeId=" + nodeId + ']';
        }
    }

    /** */
    private static class RemoveHandledPartitionClosure
        implements C1<GridDrStateTransferInfo, GridDrStateTransferInfo>, Externalizable {
        /** */
        private List<Integer> parts;

        /**
         * Required by {@link Externalizable}.
         */
        public RemoveHandledPartitionClosure() {
            // No-op.
        }

        /**
         * @param parts Parts.
         */
        private RemoveHandledPartitionClosure(List<Integer> parts) {
            // The list is shared with the batch, which clears it only after the transform
            // succeeds.
            this.parts = parts;
        }

        /** {@inheritDoc} */
        @Nullable
        @Override public GridDrStateTransferInfo apply(@Nullable GridDrStateTransferInfo info) {
            // A missing info stays missing.
            if (info == null)
                return null;

            // Handled partitions are removed from a copy of the map.
            Map<Integer, UUID> partsMap = new HashMap<>(info.partitions());

            for (Integer part : parts)
                partsMap.remove(part);

            // Once every partition is handled, the result is null instead of an empty info, ending
            // the transfer record.
            return partsMap.isEmpty() ? null :
                new GridDrStateTransferInfo(info.id(), info.topologyVersion(), partsMap);
        }

        /** {@inheritDoc} */
        @Override public void writeExternal(ObjectOutput out) throws IOException {
            // The list is written as an int collection.
            U.writeIntCollection(out, parts);
        }

        /** {@inheritDoc} */
        @SuppressWarnings({"unchecked"})
        @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
            // The list is read back as an int list.
            parts = U.readIntList(in);
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return "RemoveHandledPartitionClosure [parts=" + parts + ']';
        }
    }
}
