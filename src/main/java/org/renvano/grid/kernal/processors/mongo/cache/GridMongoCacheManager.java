/*
 * Manages the cache side of a document store built on transactional grid caches. Documents live
 * under GridMongoCacheKey entries grouped into ranges, and each range has a stub entry under
 * GridMongoRangeKey in the same cache. start installs hooks on each data cache so that pessimistic
 * writes of range keys take per-range write locks, while readers take read locks through
 * rangesReadLock and reserve DHT partitions around reads. Three kinds of background worker start
 * in afterStart once preloading is done: one recomputes range sizes, one splits oversized ranges
 * by copying documents to dual keys inside multi-update sections, and the cleanup workers drain a
 * queue of ranges or whole collections. Shared state is the range lock map, the bounded set of
 * removed ranges, and the split cleanup futures guarded by cleanupLock.
 */
package org.renvano.grid.kernal.processors.mongo.cache;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.cache.GridCacheAtomicityMode;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.cache.GridCacheProjection;
import org.renvano.grid.cache.GridCacheTx;
import org.renvano.grid.cache.GridCacheTxConcurrency;
import org.renvano.grid.cache.GridCacheTxIsolation;
import org.renvano.grid.cache.affinity.GridCacheAffinity;
import org.renvano.grid.cache.affinity.partitioned.GridCachePartitionedAffinity;
import org.renvano.grid.kernal.processors.cache.GridCacheAdapter;
import org.renvano.grid.kernal.processors.cache.GridCacheContext;
import org.renvano.grid.kernal.processors.cache.GridCacheEntryInfo;
import org.renvano.grid.kernal.processors.cache.GridCacheOperation;
import org.renvano.grid.kernal.processors.cache.GridCacheProjectionEx;
import org.renvano.grid.kernal.processors.cache.GridCacheReturn;
import org.renvano.grid.kernal.processors.cache.distributed.dht.GridDhtCacheAdapter;
import org.renvano.grid.kernal.processors.cache.distributed.dht.GridDhtLocalPartition;
import org.renvano.grid.kernal.processors.cache.distributed.dht.GridDhtPartitionTopology;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoManager;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKeyDefinition;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoLazyCompositeKey;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoCollectionEntry;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexData;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexFilter;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexedCollection;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexedEntry;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoRangeIndex;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoSearchKey;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoCollectionMetadata;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoRangeMap;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoRangeMetadata;
import org.renvano.grid.lang.GridClosure;
import org.renvano.grid.lang.GridTuple2;
import org.renvano.grid.lang.GridTuple3;
import org.renvano.grid.lang.utils.GridBoundedConcurrentLinkedHashSet;
import org.renvano.grid.lang.utils.GridConcurrentHashMap;
import org.renvano.grid.lang.utils.GridUuid;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.typedef.C2;
import org.renvano.grid.typedef.CI1;
import org.renvano.grid.typedef.CI3;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.P1;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.GridLongList;
import org.renvano.grid.util.GridSpinBusyLock;
import org.renvano.grid.util.future.GridCompoundFuture;
import org.renvano.grid.util.future.GridFutureAdapter;
import org.renvano.grid.util.worker.GridWorker;
import org.jetbrains.annotations.Nullable;

/**
 * Cache manager.
 */
public class GridMongoCacheManager extends GridMongoManager {
    /** */
    public static final int RANGE_UPDATE_PERIOD = 3_000;

    /** Keys comparator. */
    private static final Comparator<GridMongoCacheKey> KEYS_CMP = new Comparator<GridMongoCacheKey>() {
        // Orders keys by range ID, then global ID, then local ID, which gives one total order for
        // acquiring locks; for example, a key in range 3 sorts before any key in range 5, whatever
        // its other IDs.
        @Override public int compare(GridMongoCacheKey o1, GridMongoCacheKey o2) {
            if (o1.rangeId() != o2.rangeId())
                return o1.rangeId() < o2.rangeId() ? -1 : 1;

            int res = o1.globalId().compareTo(o2.globalId());

            if (res != 0)
                return res;

            // The last tie is broken by the difference of local IDs, so equal range and global IDs
            // with local IDs 2 and 7 give -5.
            return o1.localId() - o2.localId();
        }
    };

    /** Busy lock. */
    private GridSpinBusyLock busyLock = new GridSpinBusyLock();

    /** Partitioning worker. */
    private PartitioningWorker partWorker;

    /** Range size worker. */
    private RangeSizeWorker rangeSizeWorker;

    /** Cleanup workers. */
    private Collection<CleanupWorker> cleanupWorkers;

    /** Cleanup queue. */
    private BlockingQueue<GridTuple3<GridMongoCollectionMetadata, GridMongoRangeMetadata, AtomicInteger>> cleanupQueue;

    /** Document views. */
    private Map<String, GridCacheProjectionEx<GridMongoCacheKey, GridMongoDocument>> docViews;

    /** Range views. */
    private Map<String, GridCacheProjection<GridMongoRangeKey, GridMongoRangeStub>> rangeViews;

    /** Data views. */
    private Map<String, GridCacheAdapter<Object, Object>> objViews;

    /** Range locks. */
    private ConcurrentMap<GridMongoRangeKey, GridMongoRangeReadWriteLock> rangeLocks = new GridConcurrentHashMap<>();

    /** Removed ranges. */
    private Collection<GridMongoRangeKey> rmvdRanges = new GridBoundedConcurrentLinkedHashSet<>(1024);

    /** Cleanup lock. */
    private Lock cleanupLock = new ReentrantLock();

    /** Split cleanup futures. */
    private Map<GridMongoRangeKey, GridFuture<Object>> splitCleanupMap = new HashMap<>();

    /** Backup count. */
    private int backupCnt = -1;

    /** {@inheritDoc} */
    @Override public void start(GridMongoContext ctx) throws GridException {
        // The three view maps are filled before the workers are built; the workers are only
        // constructed here, and their threads start later in afterStart.
        super.start(ctx);

        objViews = new HashMap<>();
        rangeViews = new HashMap<>();
        docViews = new HashMap<>();

        // The default data cache is set up first. initDataCache skips a name it already holds, so
        // a configured name that equals the default, or that repeats, is wired only once.
        initDataCache(ctx.config().getDefaultDataCacheName());

        for (String cacheName : ctx.config().getDataCacheNames().values())
            initDataCache(cacheName);

        partWorker = new PartitioningWorker();
        rangeSizeWorker = new RangeSizeWorker();
        cleanupQueue = new LinkedBlockingQueue<>();
        // The list is sized to the configured worker count, and exactly that many cleanup workers
        // are created to share the single blocking cleanup queue.
        cleanupWorkers = new ArrayList<>(ctx.config().getCleanupWorkers());

        for (int i = 0; i < ctx.config().getCleanupWorkers(); i++)
            cleanupWorkers.add(new CleanupWorker());
    }

    /**
     * Initializes data cache with specified name.
     *
     * @param cacheName Cache name.
     * @throws GridException In case of error.
     */
    private void initDataCache(String cacheName) throws GridException {
        // Stops hooks from being registered twice on the same cache when cache names repeat.
        if (objViews.containsKey(cacheName))
            return;

        GridCacheConfiguration cc = ctx.kernal().cache().cache(cacheName).configuration();

        // Range locking and split moves use pessimistic transactions, so an ATOMIC cache is
        // rejected with an exception before any hook is installed.
        if (cc.getAtomicityMode() == GridCacheAtomicityMode.ATOMIC)
            throw new GridException("Data cache should be transactional: " + cacheName);

        GridCacheAdapter<Object, Object> objView = (GridCacheAdapter<Object, Object>)
            ctx.kernal().cache().internalCache(cacheName);

        // Pre-locking (grabbing locks on all write operations).
        objView.beforePessimisticLock(new C2<Collection<Object>, Boolean, GridFuture<Object>>() {
            @Override public GridFuture<Object> apply(Collection<Object> keys, Boolean inTx) {
                // A null or empty key set needs no range lock, so the hook returns null and the
                // cache goes ahead without an extra future.
                if (keys != null && !keys.isEmpty())
                    return beforePessimisticLock(keys, inTx);

                return null;
            }
        });

        // Post-unlocking (releasing locks after write operations).
        objView.afterPessimisticUnlock(new CI3<Object, Boolean, GridCacheOperation>() {
            @Override public void apply(Object k, Boolean inTx, GridCacheOperation op) {
                // Called for each unlocked key; the handler ignores keys that are not range keys.
                afterPessimisticUnlock(k, inTx, op);
            }
        });

        // Preload predicate.
        objView.preloader().preloadPredicate(new P1<GridCacheEntryInfo<Object, Object>>() {
            @Override public boolean apply(GridCacheEntryInfo<Object, Object> e) {
                // Only document entries that carry a value are checked against current metadata;
                // range stubs and any other entries are always accepted for preloading.
                if (e.key() instanceof GridMongoCacheKey && e.value() != null) {
                    assert e.value() instanceof GridMongoDocument;

                    return ctx.meta()
                        .isValidDocument((GridMongoCacheKey)e.key(), (GridMongoDocument)e.value());
                }

                return true;
            }
        });

        // The same named cache is stored under three typed views: the internal adapter used for
        // hooks, affinity and DHT access; a public projection for range stubs; and an internal
        // projection for documents.
        objViews.put(cacheName, objView);

        GridCacheProjection<GridMongoRangeKey, GridMongoRangeStub> rangeView =
            (GridCacheProjection<GridMongoRangeKey, GridMongoRangeStub>)ctx.kernal().cache().cache(cacheName);

        rangeViews.put(cacheName, rangeView);

        GridCacheProjectionEx<GridMongoCacheKey, GridMongoDocument> docView =
            (GridCacheProjectionEx<GridMongoCacheKey, GridMongoDocument>)ctx.kernal().cache().internalCache(
                cacheName);

        docViews.put(cacheName, docView);
    }

    /** {@inheritDoc} */
    @Override public void afterStart() {
        // The workers start only after every data cache's preloader sync future is done, so
        // splitting and cleanup begin after preloading.
        GridCompoundFuture fut = new GridCompoundFuture<>(ctx.kernal());

        for (GridCacheAdapter<Object, Object> objView : objViews.values())
            fut.add(objView.preloader().syncFuture());

        // Marks that no more futures will be added, which lets the compound future finish once all
        // added futures are done.
        fut.markInitialized();

        fut.listenAsync(new CI1<GridFuture<?>>() {
            @Override public void apply(GridFuture<?> t) {
                // If beforeStop has already blocked the busy lock, enterBusy fails and no worker
                // thread is started.
                if (!busyLock.enterBusy()) {
                    if (log.isDebugEnabled())
                        log.debug("Will not start mongo cache manager background workers (grid is stopping).");

                    return;
                }

                try {
                    new GridThread(partWorker).start();
                    new GridThread(rangeSizeWorker).start();

                    for (GridMongoCacheManager.CleanupWorker w : cleanupWorkers)
                        new GridThread(w).start();
                }
                finally {
                    // Leaving the busy state here lets a pending block() in beforeStop go ahead.
                    busyLock.leaveBusy();
                }
            }
        });
    }

    /** {@inheritDoc} */
    @Override public void stop(boolean cancel, boolean wait) throws GridException {
        super.stop(cancel, wait);
    }

    /** {@inheritDoc} */
    @Override public void beforeStop(boolean cancel, boolean wait) throws GridException {
        super.beforeStop(cancel, wait);

        // Blocking first makes the afterStart listener refuse to start threads, so the cancel and
        // join calls below deal with a settled set of workers.
        busyLock.block();

        U.cancel(rangeSizeWorker);
        U.cancel(partWorker);
        U.cancel(cleanupWorkers);

        // Every worker is cancelled before any is joined, so they all wind down at the same time
        // instead of one after another.
        U.join(partWorker);
        U.join(rangeSizeWorker);
        U.join(cleanupWorkers, log);
    }

    /**
     * @param col Collection.
     * @param rangeKey Range key.
     * @throws GridException In case of error.
     */
    public void ensureRange(GridMongoCollectionMetadata col, GridMongoRangeKey rangeKey) throws GridException {
        // putIfAbsent keeps an existing stub, so calling this for a range that already has one
        // changes nothing.
        rangeViews.get(col.cacheName()).putIfAbsent(rangeKey, new GridMongoRangeStub(rangeKey.rangeId()));
    }

    /**
     * @param col Collection.
     * @param rangeId Range ID.
     * @return Affinity nodes.
     */
    public Collection<GridRichNode> mapRangeToNodes(GridMongoCollectionMetadata col, long rangeId) {
        // Looks up the collection's cache and asks its affinity for the nodes that own the range
        // ID, which serves as the affinity key.
        return mapRangeToNodes(objViews.get(col.cacheName()), rangeId);
    }

    /**
     * @param objView Object cache view.
     * @param rangeId Range ID.
     * @return Affinity nodes.
     */
    private Collection<GridRichNode> mapRangeToNodes(GridCacheProjection<Object, Object> objView, long rangeId) {
        return objView.affinityNodes(rangeId);
    }

    /**
     * @param col Collection.
     * @param ranges Ranges to map nodes for.
     * @return Map of nodes to range IDs.
     */
    public Map<GridRichNode, GridLongList> mapRangesToPrimaryNodes(GridMongoCollectionMetadata col,
        Collection<GridMongoRangeMetadata> ranges) {
        // Groups range IDs by primary node. For example, ranges 1 and 2 with primary A and range 3
        // with primary B give {A:[1,2], B:[3]}.
        Map<GridRichNode, GridLongList> res = new HashMap<>(ranges.size(), 1.0f);

        for (GridMongoRangeMetadata range : ranges) {
            GridRichNode primary = mapRangeToPrimaryNode(col, range);

            GridLongList l = res.get(primary);

            if (l == null)
                res.put(primary, l = new GridLongList());

            l.add(range.rangeId());
        }

        return res;
    }

    /**
     * @return Primary node for range.
     */
    public GridRichNode mapRangeToPrimaryNode(GridMongoCollectionMetadata col, GridMongoRangeMetadata range) {
        // The first node of the affinity collection is taken as the primary.
        return F.first(mapRangeToNodes(col, range.rangeId()));
    }

    /**
     * @param col Collection.
     * @param ranges Ranges to map nodes for.
     * @return Map of nodes to range IDs.
     */
    public Map<GridRichNode, GridLongList> mapRangesToNodes(GridMongoCollectionMetadata col,
        Collection<GridMongoRangeMetadata> ranges) {
        // The capacity hint is the smaller of (range count times backup count) and the number of
        // nodes holding the cache. It only sizes the map; the loop below adds every affinity node
        // of every range.
        int mapSize = Math.min(ranges.size() * backupCount(col),
            ctx.kernal().discovery().cacheNodes(col.cacheName(), -1).size());

        Map<GridRichNode, GridLongList> res = new HashMap<>(mapSize, 1.0f);

        GridCacheAdapter<Object, Object> objView = objViews.get(col.cacheName());

        for (GridMongoRangeMetadata range : ranges) {
            for (GridRichNode n : mapRangeToNodes(objView, range.rangeId())) {
                GridLongList l = res.get(n);

                if (l == null)
                    res.put(n, l = new GridLongList());

                l.add(range.rangeId());
            }
        }

        return res;
    }

    /**
     * @return Backups count.
     */
    private int backupCount(GridMongoCollectionMetadata col) {
        String cacheName = col.cacheName();

        // backupCnt starts at -1 and is filled from the first partitioned affinity seen, then
        // reused for every later call whatever the collection. For a non-partitioned affinity the
        // cache node count is returned and nothing is cached.
        if (backupCnt == -1) {
            GridCacheAffinity aff = ctx.kernal().cache().cache(cacheName).configuration().getAffinity();

            if (!(aff instanceof GridCachePartitionedAffinity))
                return ctx.kernal().discovery().cacheNodes(cacheName, -1).size();

            backupCnt = ((GridCachePartitionedAffinity)aff).getKeyBackups();
        }

        assert backupCnt >= 0;

        return backupCnt;
    }

    /**
     * @param col Collection.
     * @param node Node.
     * @param rangeId Range ID.
     * @return {@code True} if node is primary for this range ID.
     */
    public boolean primary(GridMongoCollectionMetadata col, GridRichNode node, long rangeId) {
        return primary(objViews.get(col.cacheName()), node, rangeId);
    }

    /**
     * @param cache Cache.
     * @param node Node.
     * @param rangeId Range ID.
     * @return {@code True} if node is primary for this range ID.
     */
    private boolean primary(GridCacheProjection<Object, Object> cache, GridRichNode node, long rangeId) {
        return cache.primary(node, rangeId);
    }

    /**
     * @param cache Cache.
     * @param node Node.
     * @param rangeId Range ID.
     * @return {@code True} if node is backup for this range ID.
     */
    private boolean backup(GridCacheProjection<Object, Object> cache, GridRichNode node, long rangeId) {
        return cache.backup(node, rangeId);
    }

    /**
     * Begins multi-update. Must be called before any multi-update operations to protect data
     * consistency during multi-updates.
     *
     * @param col Collection.
     * @return Topology version.
     */
    public long beginMultiUpdate(GridMongoCollectionMetadata col) throws GridException {
        return beginMultiUpdate(objViews.get(col.cacheName()));
    }

    /**
     * Begins multi-update. Must be called before any multi-update operations to protect data
     * consistency during multi-updates.
     *
     * @return Topology version.
     */
    private long beginMultiUpdate(GridCacheAdapter<Object, Object> objView) throws GridException {
        GridCacheContext<Object, Object> cctx = objView.context();

        // A replicated cache has no DHT multi-update section, so the discovery topology version is
        // returned directly, and endMultiUpdate does nothing for such a cache.
        if (cctx.isReplicated())
            return ctx.kernal().discovery().topologyVersion();

        // For a near cache the section is opened on its backing DHT cache, otherwise on the
        // colocated cache; endMultiUpdate picks the same target, so begin and end always pair up.
        GridDhtCacheAdapter cache = cctx.isNear() ? cctx.near().dht() : cctx.colocated();

        return cache.beginMultiUpdate();
    }

    /**
     * Ends multi-update started by {@link #beginMultiUpdate(GridMongoCollectionMetadata)}.
     *
     * @param col Collection.
     * @throws GridException In case of error.
     */
    public void endMultiUpdate(GridMongoCollectionMetadata col) throws GridException {
        endMultiUpdate(objViews.get(col.cacheName()));
    }

    /**
     * Ends multi-update started by {@link #beginMultiUpdate(GridMongoCollectionMetadata)}.
     *
     * @throws GridException In case of error.
     */
    private void endMultiUpdate(GridCacheAdapter<Object, Object> objView) throws GridException {
        GridCacheContext<Object, Object> cctx = objView.context();

        if (cctx.isReplicated())
            return;

        GridDhtCacheAdapter cache = cctx.isNear() ? cctx.near().dht() : cctx.colocated();

        cache.endMultiUpdate();
    }

    /**
     * Reserves partitions of given ranges for read.
     *
     * @param col Collection.
     * @param ranges Ranges to reserve.
     * @return Failed ranges or {@code null} if all partitions were successfully reserved.
     */
    @Nullable public GridLongList reservePartitions(GridMongoCollectionMetadata col, GridMongoRangeMetadata[] ranges) {
        // Replicated caches need no reservation, so this method returns null, meaning success, for
        // them as well.
        GridCacheContext<Object, Object> cctx = objViews.get(col.cacheName()).context();

        if (cctx.isReplicated())
            return null;

        GridDhtPartitionTopology<Object, Object> top = cctx.isNear() ? cctx.near().dht().topology() :
            cctx.dht().topology();

        long topVer = top.topologyVersion();

        // Each partition is tried at most once, and ranges that share a partition share its
        // outcome.
        Collection<Integer> tried = new HashSet<>();

        Collection<Integer> failedParts = null;
        GridLongList failedRanges = null;

        for (GridMongoRangeMetadata range : ranges) {
            // The range ID is the affinity key, so it decides the partition.
            int partId = cctx.affinity().partition(range.rangeId());

            if (tried.add(partId)) {
                GridDhtLocalPartition<Object, Object> part = top.localPartition(partId, topVer, false);

                // A partition that is missing locally at the current topology version, or that
                // refuses reservation, counts as failed. The failure lists are created only on the
                // first failure, so the all-success case returns null.
                if (part == null || !part.reserve()) {
                    if (failedParts == null) {
                        failedParts = new HashSet<>(ranges.length, 1.0f);

                        failedRanges = new GridLongList(ranges.length);
                    }

                    failedParts.add(partId);

                    failedRanges.add(range.rangeId());
                }
            }
            else if (failedParts != null && failedParts.contains(partId)) {
                // A later range in a partition that already failed is reported too. For example,
                // ranges 10 and 12 in failed partition 4 and range 11 in reserved partition 7 give
                // [10, 12].
                assert failedRanges != null;

                failedRanges.add(range.rangeId());
            }
        }

        // Passing this list as the ignore argument of releasePartitions skips exactly the failed
        // ranges, so only partitions that were actually reserved get released.
        return failedRanges;
    }

    /**
     * Reserves partitions of given ranges for read.
     *
     * @param col Collection.
     * @param ranges Range IDs to reserve.
     * @return Failed ranges or {@code null} if all partitions were successfully reserved.
     */
    @Nullable public GridLongList reservePartitions(GridMongoCollectionMetadata col, GridLongList ranges) {
        // Uses the same algorithm as the array overload, but works on raw range IDs instead of
        // range metadata.
        GridCacheContext<Object, Object> cctx = objViews.get(col.cacheName()).context();

        if (cctx.isReplicated())
            return null;

        GridDhtPartitionTopology<Object, Object> top = cctx.isNear() ? cctx.near().dht().topology() :
            cctx.dht().topology();

        long topVer = top.topologyVersion();

        Collection<Integer> tried = new HashSet<>();

        Collection<Integer> failedParts = null;
        GridLongList failedRanges = null;

        for (int i = 0; i < ranges.size(); i++) {
            long range = ranges.get(i);

            int partId = cctx.affinity().partition(range);

            if (tried.add(partId)) {
                GridDhtLocalPartition<Object, Object> part = top.localPartition(partId, topVer, false);

                if (part == null || !part.reserve()) {
                    if (failedParts == null) {
                        failedParts = new HashSet<>(ranges.size(), 1.0f);

                        failedRanges = new GridLongList(ranges.size());
                    }

                    failedParts.add(partId);

                    failedRanges.add(range);
                }
            }
            else if (failedParts != null && failedParts.contains(partId)) {
                assert failedRanges != null;

                failedRanges.add(range);
            }
        }

        return failedRanges;
    }

    /**
     * Releases partitions after read.
     *
     * @param col Collection.
     * @param ranges Ranges which should be released.
     * @param ignore Range IDs to skip.
     */
    public void releasePartitions(GridMongoCollectionMetadata col, GridMongoRangeMetadata[] ranges,
        @Nullable GridLongList ignore) {
        GridCacheContext<Object, Object> cctx = objViews.get(col.cacheName()).context();

        if (cctx.isReplicated())
            return;

        GridDhtPartitionTopology<Object, Object> top = cctx.isNear() ? cctx.near().dht().topology() :
            cctx.dht().topology();

        long topVer = top.topologyVersion();

        Collection<Integer> released = new HashSet<>(ranges.length);

        for (GridMongoRangeMetadata range : ranges) {
            long rangeId = range.rangeId();

            // Ranges listed in ignore are skipped. Each partition is released only once even when
            // several ranges map to it, matching the single reservation per partition.
            if (ignore == null || !ignore.contains(rangeId)) {
                int partId = cctx.affinity().partition(rangeId);

                if (released.add(partId)) {
                    GridDhtLocalPartition<Object, Object> part = top.localPartition(partId, topVer, false);

                    // A partition that is no longer present locally is skipped, not treated as an
                    // error.
                    if (part != null)
                        part.release();
                }
            }
        }
    }

    /**
     * Releases partitions after read.
     *
     * @param col Collection.
     * @param ranges Range IDs which should be released.
     * @param ignore Range IDs to skip.
     */
    public void releasePartitions(GridMongoCollectionMetadata col, GridLongList ranges,
        @Nullable GridLongList ignore) {
        GridCacheContext<Object, Object> cctx = objViews.get(col.cacheName()).context();

        if (cctx.isReplicated())
            return;

        GridDhtPartitionTopology<Object, Object> top = cctx.isNear() ? cctx.near().dht().topology() :
            cctx.dht().topology();

        long topVer = top.topologyVersion();

        Collection<Integer> released = new HashSet<>(ranges.size());

        for (int i = 0; i < ranges.size(); i++) {
            long rangeId = ranges.get(i);

            // Skips ignored ranges and releases each partition once, as the array overload does.
            if (ignore == null || !ignore.contains(rangeId)) {
                int partId = cctx.affinity().partition(rangeId);

                if (released.add(partId)) {
                    GridDhtLocalPartition<Object, Object> part = top.localPartition(partId, topVer, false);

                    if (part != null)
                        part.release();
                }
            }
        }
    }

    /**
     * @param colId Collection ID.
     * @param ranges Ranges.
     * @return Lock futures.
     */
    public Collection<GridMongoRangeLockFuture> rangesReadLock(long colId, GridMongoRangeMetadata[] ranges) {
        // Returns one future per range, in order. A range whose key is in the removed set gets a
        // future that is already finished and carries GridMongoRangeRemovedException.
        Collection<GridMongoRangeLockFuture> res = new ArrayList<>(ranges.length);

        for (GridMongoRangeMetadata range : ranges) {
            GridMongoRangeKey rangeKey = new GridMongoRangeKey(colId, range.rangeId());

            GridMongoRangeReadWriteLock lock = rangeLocks.get(rangeKey);

            if (lock == null) {
                // A lock is created only when none is mapped, and the instance that ends up in the
                // map is the one used.
                lock = F.addIfAbsent(rangeLocks, rangeKey, new GridMongoRangeReadWriteLock(range.rangeId()));

                // The removed check runs after insertion, so a lock inserted for a range that was
                // just removed is taken out again; remove(key, lock) drops only this exact
                // instance.
                if (rmvdRanges.contains(rangeKey)) {
                    rangeLocks.remove(rangeKey, lock);

                    res.add(new GridMongoRangeLockFinishedFuture(range.rangeId(),
                        new GridMongoRangeRemovedException("Failed to find range lock holder: " + rangeKey)));

                    continue;
                }
            }

            assert lock != null;

            // readLock(null) returns a future that completes with the cookie later passed to
            // rangeReadUnlock.
            res.add(lock.readLock(null));
        }

        return res;
    }

    /**
     * @param colId Collection ID.
     * @param rangeIds Ranges.
     * @param ignoreIds Range IDs to ignore.
     * @return Lock futures.
     */
    public Collection<GridMongoRangeLockFuture> rangesReadLock(long colId, GridLongList rangeIds,
        @Nullable GridLongList ignoreIds) {
        Collection<GridMongoRangeLockFuture> res = new ArrayList<>(rangeIds.size());

        for (int i = 0; i < rangeIds.size(); i++) {
            long id = rangeIds.get(i);

            // Ranges listed in ignoreIds get no future at all, so the result can be shorter than
            // rangeIds.
            if (ignoreIds == null || !ignoreIds.contains(id)) {
                GridMongoRangeKey rangeKey = new GridMongoRangeKey(colId, id);

                GridMongoRangeReadWriteLock lock = rangeLocks.get(rangeKey);

                if (lock == null) {
                    // Unlike the array overload, the removed check runs before any lock is
                    // created. A removed range gets a finished future with a null cookie whose
                    // failed() always returns true.
                    if (rmvdRanges.contains(rangeKey)) {
                        res.add(new GridMongoRangeLockFinishedFuture(id, (GridUuid)null) {
                            @Override public boolean failed() {
                                return true;
                            }
                        } );

                        continue;
                    }

                    lock = F.addIfAbsent(rangeLocks, rangeKey, new GridMongoRangeReadWriteLock(id));
                }

                assert lock != null;

                res.add(lock.readLock(null));
            }
        }

        return res;
    }

    /**
     * @param colId Collection ID.
     * @param rangeId Range ID.
     * @param readLockCookie Read lock cookie.
     */
    public void rangeReadUnlock(long colId, long rangeId, GridUuid readLockCookie) {
        // The lock entry is looked up but not removed. Entries are removed only on the
        // write-unlock path outside a transaction, or when a removed range is detected.
        assert readLockCookie != null;

        GridMongoRangeKey rangeKey = new GridMongoRangeKey(colId, rangeId);

        GridMongoRangeReadWriteLock lock = rangeLocks.get(rangeKey);

        assert lock != null : "Failed to find range RW lock for key: " + rangeKey;

        lock.readUnlock(readLockCookie);
    }

    /**
     * @param col Collection.
     * @param range Range to cleanup.
     */
    public void scheduleRangeCleanup(GridMongoCollectionMetadata col, GridMongoRangeMetadata range) {
        if (log.isDebugEnabled())
            log.debug("Scheduling range cleanup [col=" + col + ", range=" + range + ']');

        // A null counter marks a single-range cleanup; for such a task the cleanup worker also
        // completes the split cleanup future registered for this range.
        cleanupQueue.offer(F.t(col, range, (AtomicInteger)null));
    }

    /**
     * @param col Collection.
     * @throws GridException In case of error.
     */
    public void scheduleCollectionCleanup(final GridMongoCollectionMetadata col) throws GridException {
        if (log.isDebugEnabled())
            log.debug("Scheduling collection cleanup: " + col);

        // If splits of this collection are registered, queuing waits until all of them complete;
        // otherwise the ranges are queued at once on this thread.
        GridFuture<?> splitCleanupFut = splitCleanupFuture(col);

        if (splitCleanupFut == null || splitCleanupFut.isDone())
            scheduleCollectionCleanup0(col);
        else {
            splitCleanupFut.listenAsync(new CI1<GridFuture<?>>() {
                @Override public void apply(GridFuture<?> f) {
                    scheduleCollectionCleanup0(col);
                }
            });
        }

        // The indexed collection is marked deleted straight away, even when queuing is deferred.
        GridMongoIndexedCollection idxCol = ctx.indexing().collection(col.id());

        if (idxCol != null)
            idxCol.markDeleted();
    }

    /**
     * @param col Collection.
     */
    private void scheduleCollectionCleanup0(GridMongoCollectionMetadata col) {
        // All queued ranges share one counter set to the range count. Whichever worker brings it
        // to zero drops the collection from indexing; with three ranges, the last of the three to
        // finish triggers the drop.
        GridMongoRangeMap rangeMap = col.rangeMap();

        // Without a range map there is nothing in the cache to clean, so the collection is dropped
        // from indexing at once.
        if (rangeMap != null) {
            Collection<GridMongoRangeMetadata> ranges = rangeMap.ranges();

            AtomicInteger cnt = new AtomicInteger(ranges.size());

            for (GridMongoRangeMetadata range : ranges)
                cleanupQueue.offer(F.t(col, range, cnt));
        }
        else
            ctx.indexing().dropCollection(col.id());
    }

    /**
     * @param col Collection.
     * @return Future for active splits of collection or {@code null} if there are no active splits.
     */
    @Nullable private GridFuture<?> splitCleanupFuture(GridMongoCollectionMetadata col) {
        // splitCleanupMap is only read or changed under cleanupLock: here, on the split path and
        // in the cleanup workers.
        cleanupLock.lock();

        try {
            GridCompoundFuture<Object, Object> res = null;

            for (Map.Entry<GridMongoRangeKey, GridFuture<Object>> entry : splitCleanupMap.entrySet()) {
                // Collects the futures of every registered split whose old range belongs to this
                // collection; null is returned when there is none.
                if (entry.getKey().collectionId() == col.id()) {
                    if (res == null)
                        res = new GridCompoundFuture<>();

                    res.add(entry.getValue());
                }
            }

            if (res != null)
                res.markInitialized();

            return res;
        }
        finally {
            cleanupLock.unlock();
        }
    }

    /**
     * Updates document in a transaction to avoid race with range split logic.
     *
     * @param col Collection.
     * @param key Key.
     * @param dualKey Range key after split.
     * @param old Old document.
     * @param updated Updated document.
     * @return Existing document if update failed.
     * @throws GridException In case of error.
     */
    private GridMongoDocument txUpdateDocument(GridMongoCollectionMetadata col, GridMongoCacheKey key,
        GridMongoCacheKey dualKey, @Nullable GridMongoDocument old, @Nullable GridMongoDocument updated)
        throws GridException {
        // Both keys are read inside a pessimistic REPEATABLE_READ transaction, so getAll locks
        // them and the comparison and writes below see a stable value.
        Collection<GridMongoCacheKey> keys = new ArrayList<>();

        keys.add(key);

        if (dualKey != null) {
            keys.add(dualKey);

            assert key.rangeId() != dualKey.rangeId();
        }

        GridCacheProjection<GridMongoCacheKey, GridMongoDocument> docView = docViews.get(col.cacheName());

        GridCacheTx tx = docView.txStart(GridCacheTxConcurrency.PESSIMISTIC, GridCacheTxIsolation.REPEATABLE_READ);

        try {
            Map<GridMongoCacheKey, GridMongoDocument> locked = docView.getAll(keys);

            GridMongoDocument cached = locked.get(key);

            // Compare step. If old was expected but no document is stored, the method returns null
            // and writes nothing. If the stored document differs from old, or exists when an
            // insert was meant, it is returned as the conflict. For example, old=A and cached=A go
            // on to the write.
            if (cached == null) {
                if (old != null)
                    return null;
            }
            else if (old == null || !cached.equals(old))
                return cached;

            // The same value or removal is applied to both the original key and the dual key in
            // one commit, so the two stay identical during the split.
            if (updated != null) {
                docView.putx(key, updated);

                if (dualKey != null)
                    docView.putx(dualKey, updated);
            }
            else {
                docView.removex(key);

                if (dualKey != null)
                    docView.removex(dualKey);
            }

            tx.commit();
        }
        finally {
            // end() runs on every path, including the early returns above, where nothing was
            // written.
            tx.end();
        }

        return null;
    }

    /**
     * Propagates the document stored under the key to its dual key in a transaction.
     *
     * @param col Collection.
     * @param key Key.
     * @param dualKey Range key after split.
     * @throws GridException In case of error.
     */
    private void propagateUpdate(GridMongoCollectionMetadata col, GridMongoCacheKey key, GridMongoCacheKey dualKey)
        throws GridException {
        // Copies the current state of key onto dualKey while both are locked; if the two already
        // match, nothing is written.
        GridCacheProjection<GridMongoCacheKey, GridMongoDocument> docView = docViews.get(col.cacheName());

        GridCacheTx tx = docView.txStart(GridCacheTxConcurrency.PESSIMISTIC, GridCacheTxIsolation.REPEATABLE_READ);

        try {
            Map<GridMongoCacheKey, GridMongoDocument> locked = docView.getAll(F.asList(key, dualKey));

            GridMongoDocument doc1 = locked.get(key);
            GridMongoDocument doc2 = locked.get(dualKey);

            if (F.eq(doc1, doc2))
                return;

            // A missing source document is mirrored as a removal of the dual key.
            if (doc1 != null)
                docView.put(dualKey, doc1);
            else
                docView.remove(dualKey);

            tx.commit();
        }
        finally {
            tx.end();
        }
    }

    /**
     * Updates document without a transaction.
     *
     * @param col Collection.
     * @param key Key.
     * @param old Old document.
     * @param updated Updated document.
     * @return Existing document if update failed, {@code null} if update succeeded.
     * @throws GridException In case of error.
     */
    private GridMongoDocument fastUpdateDocument(GridMongoCollectionMetadata col, GridMongoCacheKey key,
        @Nullable GridMongoDocument old, @Nullable GridMongoDocument updated) throws GridException {
        GridCacheProjectionEx<GridMongoCacheKey, GridMongoDocument> docView = docViews.get(col.cacheName());

        // An insert uses putIfAbsent, which returns the existing document when one is present and
        // null when the insert happened.
        if (old == null)
            return docView.putIfAbsent(key, updated);

        // Otherwise a compare-and-remove or compare-and-replace against old is used; on failure
        // the result carries the document currently stored.
        GridCacheReturn<GridMongoDocument> res =
            updated == null ? docView.removex(key, old) : docView.replacex(key, old, updated);

        if (res.success())
            return null;

        return res.value();
    }

    /**
     * Updates document, using a transaction if its range is being split.
     *
     * @param execCtx Execution context.
     * @param key Key.
     * @param col Collection.
     * @param shardKeyDef Shard key definition.
     * @param old Old document.
     * @param updated Updated document.
     * @return Existing document if update failed, {@code null} if update succeeded.
     * @throws GridException In case of error.
     */
    public GridMongoDocument updateDocument(GridMongoExecutionContext execCtx, GridMongoCacheKey key,
        GridMongoCollectionMetadata col, GridMongoCompositeKeyDefinition shardKeyDef, @Nullable GridMongoDocument old,
        @Nullable GridMongoDocument updated) throws GridException {
        // The shard key is taken from old when present, otherwise from updated, so at least one of
        // them must be non-null.
        assert old != null || updated != null : "Both old and updated documents cannot be null";

        GridMongoSearchKey shard = new GridMongoLazyCompositeKey(execCtx, shardKeyDef, old == null ? updated : old);

        // Checked before writing: if the range already has a pending split, the original key and
        // the dual key are updated together in one transaction.
        GridMongoCacheKey dualKey = splittingKey(col, key, shard);

        if (dualKey != null)
            return txUpdateDocument(col, key, dualKey, old, updated);

        // With no split under way, a cheaper non-transactional compare-and-set is tried first; on
        // a conflict the stored document is returned.
        GridMongoDocument res = fastUpdateDocument(col, key, old, updated);

        if (res != null)
            return res;

        dualKey = splittingKey(col, key, shard); // Double-check that split has not started concurrently.

        // If a split started between the first check and the write, the split's copy may not
        // include this write, so the key's current state is copied onto the dual key.
        if (dualKey != null)
            propagateUpdate(col, key, dualKey);

        return null;
    }

    /**
     * Checks if key is during splitting range-in-progress logic.
     *
     * @param col Collection.
     * @param orig Original key.
     * @param shardKey Shard key.
     * @return Second key if range is splitting.
     * @throws GridException In case of error.
     */
    @Nullable private GridMongoCacheKey splittingKey(GridMongoCollectionMetadata col, GridMongoCacheKey orig,
        GridMongoSearchKey shardKey) throws GridException {
        // Current metadata is read again by name. A missing collection, or one with a different
        // ID, means the collection was removed, and GridMongoException is thrown.
        GridMongoCollectionMetadata updCol = ctx.meta().collection(col.name());

        if (updCol != null && updCol.id() == col.id()) {
            GridMongoRangeMetadata range = updCol.rangeMap().range(shardKey);

            assert range.rangeId() == orig.rangeId() : "Range ids don't match: " + range.rangeId() + "==" +
                orig.rangeId();

            // pendingSplit is set by beginRangeSplit. When it is present, the sub-range containing
            // the shard key gives the dual key, which keeps the global and local IDs and changes
            // only the range ID.
            GridMongoRangeMetadata[] split = range.pendingSplit();

            if (split != null) {
                for (GridMongoRangeMetadata r : split) {
                    if (r.belongs(shardKey, updCol.rangeMap().shardKeyDefinition().comparator())) {
                        assert orig.rangeId() != r.rangeId();

                        return new GridMongoCacheKey(col.id(), orig.globalId(), orig.localId(), r.rangeId());
                    }
                }

                // A pending split with no sub-range for the key is an inconsistent state and is
                // reported as an exception.
                throw new GridException("Invalid pending split [range=" + range + ", split=" + Arrays.toString(split) +
                    ", shardKey=" + shardKey + ']');
            }

            return null;
        }
        else
            throw new GridMongoException("Failed to get splitting key (collection was concurrently removed): " + col);
    }

    /**
     * @param keys Keys.
     * @param inTx In tx flag.
     * @return Lock future or {@code null} if there is nothing to lock.
     */
    @Nullable private GridFuture<Object> beforePessimisticLock(Collection<Object> keys, boolean inTx) {
        assert keys != null;
        assert !keys.isEmpty();

        // Inside a transaction no range write lock is taken here, and afterPessimisticUnlock
        // likewise does not release the write lock or remove its entry when inTx is true.
        if (inTx)
            return null;

        GridCompoundFuture<Boolean, Object> fut = null;

        for (Object k : keys) {
            // One key that is not a range key makes the whole call return null with no combined
            // future.
            if (!(k instanceof GridMongoRangeKey))
                return null;

            GridMongoRangeKey key = (GridMongoRangeKey)k;

            if (log.isDebugEnabled())
                log.debug("Acquiring write lock for mongo range key: " + key);

            GridMongoRangeReadWriteLock lock = rangeLocks.get(key);

            if (lock == null) {
                // A lock inserted for a range already marked removed is taken back out, and the
                // key is skipped without a write lock.
                lock = F.addIfAbsent(rangeLocks, key, new GridMongoRangeReadWriteLock(key.rangeId()));

                if (rmvdRanges.contains(key)) {
                    if (log.isDebugEnabled())
                        log.debug("Attempted to acquire range write lock for removed range: " + key);

                    rangeLocks.remove(key, lock);

                    continue;
                }
            }

            assert lock != null;

            GridFuture<Boolean> lockFut = lock.writeLock(ctx.kernal());

            // Only write locks not yet granted are waited on. If every lock was granted at once,
            // the method returns null and the cache goes ahead immediately.
            if (!lockFut.isDone()) {
                if (fut == null)
                    fut = new GridCompoundFuture<>(ctx.kernal());

                fut.add(lockFut);
            }
        }

        if (fut != null)
            fut.markInitialized();

        if (log.isDebugEnabled())
            log.debug("Created write lock future for keys [keys=" + keys + ", fut=" + fut + ']');

        return fut;
    }

    /**
     * @param k Key of unlocked object.
     * @param inTx Whether unlocking happens within DHT transaction.
     * @param op Cache operation.
     */
    private void afterPessimisticUnlock(Object k, Boolean inTx, GridCacheOperation op) {
        assert k != null;

        // Keys that are not range keys pass through untouched.
        if (!(k instanceof GridMongoRangeKey))
            return;

        GridMongoRangeKey key = (GridMongoRangeKey)k;

        GridMongoRangeReadWriteLock lock = rangeLocks.get(key);

        if (lock == null) {
            if (log.isDebugEnabled())
                log.debug("Failed to find range read-write lock for keys to unlock (will ignore): " + key);
        }
        else {
            // Deleting a range stub records its key in the removed set, which was created with a
            // bound of 1024 keys. Later read or write lock requests for that key then fail or are
            // skipped instead of creating a new lock.
            if (op == GridCacheOperation.DELETE)
                rmvdRanges.add(key);

            if (log.isDebugEnabled())
                log.debug("Releasing write lock for key: " + key);

            // Outside a transaction the write lock is released, and its map entry is removed only
            // if it is still the same instance.
            if (!inTx) {
                lock.writeUnlock();

                rangeLocks.remove(key, lock);
            }
        }
    }

    /**
     * @param col Collection.
     * @param range Range.
     * @throws GridException In case of error.
     */
    private void updateLocalSize(GridMongoCollectionMetadata col, GridMongoRangeMetadata range) throws GridException {
        // Counts the range's documents through the shard index over the range's bounds; with no
        // indexed collection the range is left unchanged.
        GridMongoRangeIndex shardIdx = shardIndex(col);

        if (shardIdx == null)
            return;

        GridMongoIndexFilter fltr = shardIdx.indexFilter(range.lowerBound(), range.upperBound());

        try (GridMongoIndexData<GridMongoIndexFilter> snap = shardIdx.snapshot()) {
            try (GridMongoCursor<? extends GridMongoCollectionEntry> cur = snap.apply(fltr)) {
                int size = cur.size();

                // A negative cursor size means the count is not known in advance, so the entries
                // are walked and only keys whose range ID matches are counted; a non-negative size
                // is used as it is.
                if (size < 0) {
                    size = 0;

                    GridMongoCollectionEntry doc;

                    while (( doc = cur.next()) != null) {
                        if (doc.key().rangeId() == range.rangeId())
                            size++;
                    }
                }

                // The count is written into the range object passed in; the range size worker
                // passes a copy and compares it with the original.
                range.size(size);
            }
        }
    }

    /**
     * @param col Collection.
     * @param range Range to split.
     * @throws GridException In case of error.
     */
    private void splitRange(GridMongoCollectionMetadata col, GridMongoRangeMetadata range) throws GridException {
        // Size must be positive; the partitioning worker calls this only when the size is at least
        // twice the configured range size.
        assert range.size() > 0;

        GridCacheAdapter<Object, Object> objView = objViews.get(col.cacheName());

        // Do not split range if this node is not primary for it.
        if (!primary(objView, ctx.kernal().grid().localNode(), range.rangeId()))
            return;

        GridMongoRangeKey oldKey = new GridMongoRangeKey(col.id(), range.rangeId());

        GridMongoRangeIndex shardIdx = shardIndex(col);

        if (shardIdx == null)
            return;

        GridCacheProjection<GridMongoRangeKey, GridMongoRangeStub> rangeView = rangeViews.get(col.cacheName());

        GridMongoIndexFilter fltr = shardIdx.indexFilter(range.lowerBound(), range.upperBound());

        GridCacheContext<Object, Object> cctx = objView.context();

        long start = U.currentTimeMillis();

        // The multi-update section opened here is closed in the outer finally, including on the
        // early returns below, and its topology version is used for the second primary check.
        long topVer = beginMultiUpdate(objView);

        Collection<GridMongoCacheKey> allDualKeys = new ArrayList<>(range.size());

        GridCacheProjection<GridMongoCacheKey, GridMongoDocument> docView = docViews.get(col.cacheName());

        try {
            // Primary ownership is checked again at the section's topology version, because
            // ownership may have changed since the first check.
            if (!cctx.affinity().primary(range.rangeId(), topVer).id().equals(cctx.kernalContext().localNodeId()))
                return;

            // New ranges are computed first, but beginRangeSplit returns the existing pending
            // split when one is already recorded, so a repeated attempt reuses the earlier target
            // range IDs.
            GridMongoRangeMetadata[] ranges = calculateSplit(col, shardIdx, fltr, range);

            ranges = beginRangeSplit(col, range, ranges);

            // A read lock on the old range is held for the whole copy; get() blocks until it is
            // granted and returns the cookie needed for rangeReadUnlock.
            GridUuid readLock = F.first(rangesReadLock(col.id(), new GridMongoRangeMetadata[]{range})).get();

            try {
                cleanupLock.lock();

                try {
                    // Registered before copying starts, because scheduleCollectionCleanup waits on
                    // these futures. It is completed by a cleanup worker once the old range is
                    // cleaned through scheduleRangeCleanup, or below if there is no stub or the
                    // collection is removed during the split.
                    splitCleanupMap.put(oldKey, new GridFutureAdapter<Object>(ctx.kernal()));
                }
                finally {
                    cleanupLock.unlock();
                }

                if (log.isDebugEnabled())
                    log.debug("Splitting range [col=" + col + ", range=" + range + ']');

                GridMongoRangeStub stub = rangeView.get(oldKey);

                // Without a stub there is nothing to split, and the future registered above is
                // completed so that a waiting collection cleanup is not held up.
                if (stub == null) {
                    cleanupLock.lock();

                    try {
                        GridFutureAdapter<?> rmv = (GridFutureAdapter<?>)splitCleanupMap.remove(oldKey);

                        if (rmv != null)
                            rmv.onDone();
                    }
                    finally {
                        cleanupLock.unlock();
                    }

                    return;
                }

                assert stub.rangeId() == oldKey.rangeId();

                List<GridMongoCacheKey> oldKeys = new ArrayList<>(range.size());
                List<GridMongoCacheKey> dualKeys = new ArrayList<>(range.size());

                // The snapshot is walked over the old range's bounds, and entries that belong to
                // other ranges are skipped.
                try (GridMongoIndexData<GridMongoIndexFilter> snap = shardIdx.snapshot()) {
                    try (GridMongoCursor<? extends GridMongoCollectionEntry> cursor = snap.apply(fltr)) {
                        GridMongoCollectionEntry doc;

                        int rangeIdx = 0;

                        while ((doc = cursor.next()) != null) {
                            GridMongoCacheKey cacheKey = doc.key();

                            if (cacheKey.rangeId() != range.rangeId())
                                continue;

                            GridMongoSearchKey docKey = (GridMongoSearchKey)doc;

                            // rangeIdx only moves forward, so this relies on the cursor returning
                            // entries in shard-key order that matches the order of the new ranges;
                            // each document goes to the first new range that contains its shard
                            // key.
                            while (!ranges[rangeIdx].belongs(docKey, col.rangeMap().shardKeyDefinition().comparator())) {
                                assert rangeIdx < ranges.length - 1 : "Should not fall outside of the last range";

                                rangeIdx++;
                            }

                            oldKeys.add(cacheKey);

                            // The dual key keeps the document's global and local IDs and changes
                            // only the range ID. Each dual key is also kept in allDualKeys so it
                            // can be removed if the collection is dropped during the split.
                            GridMongoCacheKey updKey = new GridMongoCacheKey(col.id(), cacheKey.globalId(),
                                cacheKey.localId(), ranges[rangeIdx].rangeId());

                            dualKeys.add(updKey);
                            allDualKeys.add(updKey);

                            // Documents are moved in batches of getRangeBatchSplitSize keys, each
                            // batch in its own transaction. For example, with a batch size of 500
                            // and 1200 documents, two full batches are moved here and the last 200
                            // after the loop.
                            if (oldKeys.size() >= ctx.config().getRangeBatchSplitSize()) {
                                moveDocuments(docView, oldKeys, dualKeys);

                                oldKeys.clear();
                                dualKeys.clear();
                            }
                        }
                    }
                }
                catch (Exception e) {
                    // Any exception from the snapshot or cursor, including one thrown on close, is
                    // rethrown through U.cast.
                    throw U.cast(e);
                }

                if (!oldKeys.isEmpty())
                    moveDocuments(docView, oldKeys, dualKeys);
            }
            finally {
                // The read lock is released before the stub is locked below.
                rangeReadUnlock(col.id(), range.rangeId(), readLock);
            }

            // With the old stub locked, the new stubs are stored, the metadata replaces the old
            // range with the new ones, and only then is the old stub removed. The old range's
            // documents are left in place here.
            rangeView.lock(oldKey);

            try {
                // The LinkedHashMap keeps the putAll order equal to the order of the new ranges.
                Map<GridMongoRangeKey, GridMongoRangeStub> rangeMap = new LinkedHashMap<>(ranges.length, 1.0f);

                for (GridMongoRangeMetadata r : ranges)
                    rangeMap.put(new GridMongoRangeKey(col.id(), r.rangeId()),
                        new GridMongoRangeStub(r.rangeId()));

                rangeView.putAll(rangeMap);

                // Meta update on old range.
                ctx.meta().updateMeta(col.name(), col.id(), new SplitRanges(range, ranges), false);

                rangeView.remove(oldKey);
            }
            finally {
                rangeView.unlock(oldKey);
            }

            long end = U.currentTimeMillis();

            if (log.isDebugEnabled())
                log.debug("Finished range split [col=" + col + ", range=" + range + ", split=" + Arrays.asList(ranges) +
                    ", splitTime=" + (end - start) + ']');
        }
        catch (GridMongoCollectionRemovedException e) {
            // On collection removal, every dual key written so far is removed in sorted batches of
            // the split batch size, the split future is completed so waiting cleanup can proceed,
            // and the exception is rethrown.
            if (log.isDebugEnabled())
                log.debug("Collection was concurrently removed, cleaning up moved keys: " + col);

            List<GridMongoCacheKey> batch = new ArrayList<>(ctx.config().getRangeBatchSplitSize());

            for (GridMongoCacheKey key : allDualKeys) {
                batch.add(key);

                if (batch.size() == ctx.config().getRangeBatchSplitSize()) {
                    docView.removeAll(sort(batch));

                    batch.clear();
                }
            }

            if (!batch.isEmpty())
                docView.removeAll(sort(batch));

            cleanupLock.lock();

            try {
                GridFutureAdapter<?> rmv = (GridFutureAdapter)splitCleanupMap.remove(oldKey);

                // Future is absent if collection was removed before split was registered.
                if (rmv != null)
                    rmv.onDone();
            }
            finally {
                cleanupLock.unlock();
            }

            throw e;
        }
        finally {
            endMultiUpdate(objView);
        }
    }

    /**
     * @param col Collection.
     * @param range Old range.
     * @param ranges New ranges.
     * @return Ranges.
     * @throws GridException In case of error.
     */
    public GridMongoRangeMetadata[] beginRangeSplit(GridMongoCollectionMetadata col, GridMongoRangeMetadata range,
        GridMongoRangeMetadata[] ranges) throws GridException {
        // An already pending split is returned unchanged, and the ranges passed in are ignored.
        if (range.pendingSplit() != null)
            return range.pendingSplit();

        // A copy of the range with the pending split set replaces the original in metadata, so
        // splittingKey sees the split before splitRange copies any document.
        GridMongoRangeMetadata rep = new GridMongoRangeMetadata(range);

        rep.pendingSplit(ranges);

        ctx.meta().updateMeta(col.name(), col.id(), new SplitRanges(range, new GridMongoRangeMetadata[]{rep}),
            false);

        return ranges;
    }

    /**
     * @param col Collection to split.
     * @param shardIdx Shard index.
     * @param fltr Filter.
     * @param range Range which will be split later.
     * @throws GridException In case of error.
     */
    private GridMongoRangeMetadata[] calculateSplit(GridMongoCollectionMetadata col, GridMongoRangeIndex shardIdx,
        GridMongoIndexFilter fltr, GridMongoRangeMetadata range) throws GridException {
        // There is one more range than split points found. Each range gets a new range ID; the
        // first keeps the old lower bound and unbounded-lower flag, and the last keeps the upper
        // ones.
        GridMongoDocumentMetadata docMeta = ctx.indexing().collection(col.id()).documentMetadata();

        GridMongoSearchKey[] splitPoints = splitPoints(docMeta, shardIdx, fltr, range);

        GridMongoRangeMetadata[] ranges = new GridMongoRangeMetadata[splitPoints.length + 1];

        // Sizes are estimates: each range gets the size divided by the range count, and the last
        // one also gets the size modulo singleSize. For size 3100 and three ranges, singleSize is
        // 1033 and the last range gets 1033 + 1 = 1034, for a total of 3100.
        int singleSize = range.size() / ranges.length;

        for (int i = 0; i < ranges.length; i++) {
            GridMongoSearchKey lower = i == 0 ? range.lowerBound() : splitPoints[i - 1];
            GridMongoSearchKey upper = i == ranges.length - 1 ? range.upperBound() : splitPoints[i];

            long rangeId = ctx.meta().nextRangeId(col, i == 0);

            ranges[i] = new GridMongoRangeMetadata(lower, upper, rangeId, range.lowerUnbounded() && i == 0,
                range.upperUnbounded() && i == ranges.length - 1);

            if (i == ranges.length - 1)
                ranges[i].size(singleSize + range.size() % singleSize);
            else
                ranges[i].size(singleSize);
        }

        return ranges;
    }

    /**
     * @param docView Cache.
     * @param old Old keys.
     * @param dual Dual keys.
     * @throws GridException In case of error.
     */
    private void moveDocuments(GridCacheProjection<GridMongoCacheKey, GridMongoDocument> docView,
        List<GridMongoCacheKey> old, List<GridMongoCacheKey> dual) throws GridException {
        // The old and dual lists must be parallel: index i pairs an old key with its dual key.
        assert old.size() == dual.size();

        // Sort to avoid invoking deadlock detection.
        List<GridMongoCacheKey> oldSorted = new ArrayList<>(old.size());
        // Sorting works on copies, because the loop below still needs the original pairing by
        // index.
        oldSorted.addAll(old);
        oldSorted = (List<GridMongoCacheKey>)sort(oldSorted);

        List<GridMongoCacheKey> dualSorted = new ArrayList<>(dual.size());
        dualSorted.addAll(dual);
        dualSorted = (List<GridMongoCacheKey>)sort(dualSorted);

        GridCacheTx tx = docView.txStart(GridCacheTxConcurrency.PESSIMISTIC, GridCacheTxIsolation.REPEATABLE_READ);

        try {
            // One getAll over both sorted lists locks every old and dual key in the pessimistic
            // transaction before any write.
            Map<GridMongoCacheKey, GridMongoDocument> locked =
                docView.getAll(F.<GridMongoCacheKey>concat(false, oldSorted, dualSorted));

            for (int i = 0; i < old.size(); i++) {
                GridMongoCacheKey oldKey = old.get(i);
                GridMongoCacheKey dualKey = dual.get(i);

                GridMongoDocument doc = locked.get(oldKey);

                // If document was concurrently removed, then will also remove it from dual range.
                if (doc == null)
                    docView.removex(dualKey);
                else
                    docView.putx(dualKey, doc);
            }

            // All pairs in the batch are written in this single commit.
            tx.commit();
        }
        finally {
            tx.end();
        }
    }

    /**
     * @param keys Keys to sort.
     * @return Sorted keys.
     */
    private Collection<GridMongoCacheKey> sort(List<GridMongoCacheKey> keys) {
        // Sorts in place with KEYS_CMP and returns the same list; a one-element list is returned
        // untouched.
        if (keys.size() == 1)
            return keys;

        Collections.sort(keys, KEYS_CMP);

        return keys;
    }

    /**
     * @param col Dropped collection.
     * @param range Range to drop.
     * @throws GridException In case of error.
     */
    private void dropRange(GridMongoCollectionMetadata col, GridMongoRangeMetadata range) throws GridException {
        // Deletes all documents of one range of a dropped collection, plus its stub, while holding
        // the stub lock inside a multi-update section.
        GridMongoRangeKey rangeKey = new GridMongoRangeKey(col.id(), range.rangeId());

        GridMongoRangeIndex shardIdx = shardIndex(col);

        if (shardIdx == null)
            return;

        GridCacheProjection<GridMongoCacheKey, GridMongoDocument> docView = docViews.get(col.cacheName());
        GridCacheProjection<GridMongoRangeKey, GridMongoRangeStub> rangeView = rangeViews.get(col.cacheName());
        GridCacheAdapter<Object, Object> objView = objViews.get(col.cacheName());

        GridMongoIndexFilter fltr = shardIdx.indexFilter(range.lowerBound(), range.upperBound());

        GridCacheContext<Object, Object> cctx = objView.context();

        long topVer = beginMultiUpdate(objView);

        try {
            rangeView.lock(rangeKey);

            try {
                GridMongoRangeStub stub = rangeView.get(rangeKey);

                // Only the primary at the section's topology version deletes; other nodes return,
                // and the finally blocks release the lock and close the section.
                if (!cctx.affinity().primary(range.rangeId(), topVer).id().equals(cctx.kernalContext().localNodeId()))
                    return;

                if (stub == null) // Nothing to delete.
                    return;

                assert stub.rangeId() == rangeKey.rangeId();

                if (log.isDebugEnabled())
                    log.debug("Dropping range contents for dropped collection [droppedCol=" + col + ", range=" +
                        range + ']');

                Collection<GridMongoCacheKey> rmv = new ArrayList<>(range.size() > 0 ? range.size() : 10);

                try (GridMongoIndexData<GridMongoIndexFilter> snap = shardIdx.snapshot()) {
                    try (GridMongoCursor<? extends GridMongoCollectionEntry> cursor = snap.apply(fltr)) {
                        GridMongoCollectionEntry doc;

                        // Every key within the range's shard-key bounds is collected, without
                        // checking the key's range ID.
                        while ((doc = cursor.next()) != null)
                            rmv.add(doc.key());

                        if (rmv.size() >= ctx.config().getRangeBatchSplitSize()) {
                            docView.removeAll(rmv);

                            rmv.clear();
                        }
                    }
                }

                // The documents are removed first, then the stub, while the lock is still held.
                docView.removeAll(rmv);

                rangeView.remove(rangeKey);
            }
            finally {
                rangeView.unlock(rangeKey);
            }
        }
        finally {
            endMultiUpdate(objView);
        }
    }

    /**
     * @param col Collection.
     * @return Shard index for collection or {@code null} if cannot get index.
     */
    @Nullable private GridMongoRangeIndex shardIndex(GridMongoCollectionMetadata col) {
        GridMongoIndexedCollection idxCol = ctx.indexing().collection(col.id());

        if (idxCol == null) // Collection is not indexed.
            return null;

        return idxCol.shardKey();
    }

    /**
     * @param docMeta Document metadata.
     * @param shardIdx Shard index.
     * @param fltr Filter.
     * @param range Range.
     * @return Split points.
     * @throws GridException In case of error.
     */
    private GridMongoSearchKey[] splitPoints(GridMongoDocumentMetadata docMeta,
        GridMongoRangeIndex shardIdx, GridMongoIndexFilter fltr, GridMongoRangeMetadata range)
        throws GridException {
        // Picks a split point every step entries of the shard index within the range's bounds.
        // With size 2500 and range size 1000, splitCnt is 2, one point is needed and step is 1250,
        // so the 1250th entry becomes the point.
        assert range.size() > 0;

        int splitCnt = range.size() / ctx.config().getRangeSize();

        // A range of at least twice the range size, as the partitioning worker requires, gives a
        // splitCnt of 2 or more, and so at least one slot.
        GridMongoSearchKey[] splits = new GridMongoSearchKey[splitCnt - 1];

        int step = range.size() / splitCnt;

        try (GridMongoIndexData<GridMongoIndexFilter> snap = shardIdx.snapshot()) {
            try (GridMongoCursor<? extends GridMongoCollectionEntry> cursor = snap.apply(fltr)) {
                GridMongoCollectionEntry doc;

                int docs = 0;

                int idx = 0;

                while ((doc = cursor.next()) != null) {
                    docs++;

                    if (docs == step) {
                        GridMongoSearchKey key = (GridMongoSearchKey)doc;

                        // Each split point is built from the copyValue and uncompressIfNeeded
                        // results of the entry's field values, not from the index entry itself.
                        GridMongoValueAdapter[] vals = new GridMongoValueAdapter[key.fields()];

                        for (int i = 0; i < vals.length; i++) {
                            GridMongoValueAdapter val = GridMongoValueAdapter.copyValue(docMeta, key.fieldValue(i));

                            vals[i] = GridMongoUtil.uncompressIfNeeded(docMeta, val);

                            assert vals[i] != GridMongoValueAdapter.NO_VALUE;
                        }

                        splits[idx] = new GridMongoCompositeKey(vals);

                        idx++;
                        // The counter restarts, so points fall at entries step, 2*step and so on.
                        docs = 0;
                    }

                    if (idx == splits.length)
                        break;
                }

                // Fewer points are returned when the cursor runs out early, which gives fewer new
                // ranges in calculateSplit.
                return idx == splits.length ? splits : Arrays.copyOf(splits, idx);
            }
        }
    }

    /**
     * @param colId Collection ID.
     * @param rangeId Range ID.
     * @return Range locker or {@code null} if range is not involved into multi-update.
     */
    @Nullable GridMongoRangeReadWriteLock lock(long colId, long rangeId) {
        // Looks up without creating a lock, so null means no read or write lock is currently
        // tracked for the range.
        return rangeLocks.get(new GridMongoRangeKey(colId, rangeId));
    }

    /**
     * @param objView Object view.
     * @return Current topology version.
     */
    private long topologyVersion(GridCacheAdapter<Object, Object> objView) {
        GridCacheContext<Object, Object> cctx = objView.context();

        // Replicated caches report 0; near caches use the topology of their backing DHT cache.
        return cctx.isReplicated() ? 0 :
            cctx.isNear() ? cctx.near().dht().topology().topologyVersion() :
            cctx.dht().topology().topologyVersion();
    }

    /**
     * @param map Range map.
     * @return {@code True} if map is empty.
     */
    private boolean empty(GridMongoRangeMap map) {
        assert map != null;

        // Returns true only when every range reports size 0; a map with no ranges also counts as
        // empty.
        Collection<GridMongoRangeMetadata> ranges = map.ranges();

        for (GridMongoRangeMetadata range : ranges) {
            if (range.size() != 0)
                return false;
        }

        return true;
    }

    /**
     * Range size worker.
     */
    private class RangeSizeWorker extends GridWorker {
        /**
         * Constructor.
         */
        private RangeSizeWorker() {
            super(ctx.kernal().gridName(), "grid-mongo-range-size-worker", log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // Each pass recomputes the local sizes of ranges this node is primary for, publishes
            // changed sizes through metadata, then sleeps for RANGE_UPDATE_PERIOD.
            while (!isCancelled()) {
                try {
                    Collection<GridMongoCollectionMetadata> allCols = ctx.meta().allCollections();

                    for (GridMongoCollectionMetadata col : allCols) {
                        // Collections with load status 1 or 2 are skipped, as are collections
                        // without a range map.
                        if (col.loadStatus() == 1 || col.loadStatus() == 2)
                            continue;

                        GridMongoRangeMap rangeMap = col.rangeMap();

                        if (rangeMap == null) // Not initialized yet.
                            continue;

                        GridCacheAdapter<Object, Object> objView =
                            objViews.get(col.cacheName());

                        Collection<GridMongoRangeMetadata> ranges = rangeMap.ranges();

                        Collection<GridTuple2<Integer, GridMongoRangeMetadata>> upd =
                            new ArrayList<>(ranges.size());

                        // idx is the range's position in rangeMap.ranges(); UpdateRangesSize
                        // applies each size at that position, so positions must follow the same
                        // order.
                        int idx = 0;

                        for (GridMongoRangeMetadata range : ranges) {
                            if (primary(objView, ctx.kernal().grid().localNode(), range.rangeId())) {
                                // The size is computed on a copy so the shared metadata object is
                                // not changed, and only sizes that differ are published.
                                GridMongoRangeMetadata updRange = new GridMongoRangeMetadata(range);

                                updateLocalSize(col, updRange);

                                if (updRange.size() != range.size())
                                    upd.add(F.t(idx, updRange));
                            }

                            idx++;
                        }

                        try {
                            // The update is sent only when something changed; a removed collection
                            // is logged at debug level and skipped.
                            if (!upd.isEmpty())
                                ctx.meta().updateMeta(col.name(), col.id(), new UpdateRangesSize(upd), true);
                        }
                        catch (GridMongoCollectionRemovedException ignored) {
                            if (log.isDebugEnabled())
                                log.debug("Failed to update ranges size (collection was removed): " + col);
                        }
                    }
                }
                catch (GridException e) {
                    // A grid error ends the current pass early, but the worker keeps running after
                    // the sleep.
                    U.error(log, "Failed to update ranges size.", e);
                }

                U.sleep(RANGE_UPDATE_PERIOD);
            }
        }
    }

    /**
     * Partitioning worker.
     */
    private class PartitioningWorker extends GridWorker {
        /**
         * Constructor.
         */
        private PartitioningWorker() {
            super(ctx.kernal().gridName(), "grid-mongo-partitioning-worker", log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // Each pass scans live collections and splits every range whose size reaches twice the
            // configured range size, for example 2000 for a range size of 1000.
            while (!isCancelled()) {
                boolean wasSplit = false;

                Collection<GridMongoCollectionMetadata> cols = ctx.meta().liveCollections(null);

                for (GridMongoCollectionMetadata col : cols) {
                    if (col.loadStatus() == 1 || col.loadStatus() == 2)
                        continue;

                    GridMongoRangeMap map = col.rangeMap();

                    if (map == null) // Not initialized yet.
                        continue;

                    Collection<GridMongoRangeMetadata> ranges = map.ranges();

                    for (GridMongoRangeMetadata range : ranges) {
                        try {
                            if (range.size() >= ctx.config().getRangeSize() * 2) {
                                splitRange(col, range);

                                wasSplit = true;
                            }
                        }
                        catch (GridMongoCollectionRemovedException ignored) {
                            if (log.isDebugEnabled())
                                log.debug("Failed to split range (collection was removed): " + col);

                            // Removal of the collection stops work on its remaining ranges; other
                            // errors are logged and the next range is tried.
                            break; // No more ranges.
                        }
                        catch (GridException e) {
                            U.error(log, "Failed to split range: " + range, e);
                        }

                        if (isCancelled())
                            break;
                    }

                    if (isCancelled())
                        break;
                }

                // The worker sleeps only after a pass with no split, so after any split the next
                // pass starts at once.
                if (!wasSplit)
                    U.sleep(1000);
            }
        }
    }

    /**
     * Cleanup worker.
     */
    private class CleanupWorker extends GridWorker {
        /**
         * Constructor.
         */
        private CleanupWorker() {
            super(ctx.kernal().gridName(), "grid-mongo-cleanup-worker", log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            while (!isCancelled()) {
                // take() blocks until a task is queued; several workers may process tasks of the
                // same collection in parallel.
                GridTuple3<GridMongoCollectionMetadata, GridMongoRangeMetadata, AtomicInteger> tup =
                    cleanupQueue.take();

                long colId = tup.get1().id();

                GridMongoRangeMetadata range = tup.get2();
                AtomicInteger cnt = tup.get3();

                try {
                    GridMongoIndexedCollection idxCol = ctx.indexing().collection(colId);

                    // Without an indexed collection nothing is cleaned, but the counter below is
                    // still decremented.
                    if (idxCol != null) {
                        GridCacheProjection<GridMongoCacheKey, GridMongoDocument> docView = docViews.get(tup.get1().cacheName());

                        GridCacheProjection<GridMongoRangeKey, GridMongoRangeStub> rangeView =
                            rangeViews.get(tup.get1().cacheName());

                        cleanRange(colId, docView, rangeView, idxCol, range);

                        // A collection cleanup (non-null counter) also clears the target ranges of
                        // a pending split, which may already hold copied documents.
                        if (cnt != null) {
                            GridMongoRangeMetadata[] pending = range.pendingSplit();

                            if (pending != null) {
                                for (GridMongoRangeMetadata r : pending)
                                    cleanRange(colId, docView, rangeView, idxCol, r);
                            }
                        }

                        // A single-range cleanup completes the split future registered under this
                        // range key, which releases any collection cleanup waiting in
                        // scheduleCollectionCleanup.
                        if (cnt == null) {
                            cleanupLock.lock();

                            try {
                                GridMongoRangeKey key = new GridMongoRangeKey(colId, range.rangeId());

                                GridFutureAdapter<?> rmv = (GridFutureAdapter<?>)splitCleanupMap.remove(key);

                                if (rmv != null)
                                    rmv.onDone();
                            }
                            finally {
                                cleanupLock.unlock();
                            }
                        }
                    }

                    // The worker that brings the shared counter to zero drops the collection from
                    // indexing.
                    if (cnt != null && cnt.decrementAndGet() == 0)
                        ctx.indexing().dropCollection(colId);
                }
                catch (GridException e) {
                    // Errors are logged, and the worker goes on to the next task.
                    U.error(log, "Failed to cleanup range data [col=" + tup.get1() + ", range=" + range + ']', e);
                }
            }
        }

        /**
         * @param colId Collection ID.
         * @param docView Document view.
         * @param rangeView Range view.
         * @param idxCol Indexed collection.
         * @param range Range for cleanup.
         * @throws GridException In case of error.
         */
        private void cleanRange(long colId, GridCacheProjection<GridMongoCacheKey, GridMongoDocument> docView,
            GridCacheProjection<GridMongoRangeKey, GridMongoRangeStub> rangeView, GridMongoIndexedCollection idxCol,
            GridMongoRangeMetadata range) throws GridException {
            // Clears from the document view every entry in the range's shard-key window whose key
            // carries this range ID.
            GridMongoRangeIndex rangeIdx = idxCol.shardKey();

            try (GridMongoIndexData snap = rangeIdx.snapshot()) {
                GridMongoRangeIndex.Filter fltr = rangeIdx.indexFilter(range.lowerBound(), range.upperBound());

                assert fltr != null : "Should provide filter for shard key.";

                GridMongoRangeKey rangeKey = new GridMongoRangeKey(colId, range.rangeId());

                // Locking and then at once unlocking the stub key waits until any current holder
                // of that lock, such as a split or drop in progress, releases it.
                rangeView.lock(rangeKey);

                rangeView.unlock(rangeKey);

                try (GridMongoCursor<GridMongoIndexedEntry> cursor = snap.apply(fltr)) {
                    GridMongoIndexedEntry doc;

                    if (log.isDebugEnabled())
                        log.debug("Cleaning range contents: " + range);

                    while ((doc = cursor.next()) != null) {
                        // The range ID check skips entries that fall in this window but belong to
                        // other ranges, such as dual keys written by a split.
                        if (doc.key().rangeId() == range.rangeId())
                            docView.clear(doc.key());
                    }
                }
            }
        }
    }

    /**
     * Closure updating range sizes in collection metadata.
     */
    private static class UpdateRangesSize extends GridClosure<GridMongoCollectionMetadata, GridMongoCollectionMetadata> {
        /** */
        private Collection<GridTuple2<Integer, GridMongoRangeMetadata>> upd;

        /**
         * @param upd Updates.
         */
        private UpdateRangesSize(Collection<GridTuple2<Integer, GridMongoRangeMetadata>> upd) {
            this.upd = upd;
        }

        /** {@inheritDoc} */
        @Override public GridMongoCollectionMetadata apply(GridMongoCollectionMetadata col) {
            // Works on a copy of the range map and returns new collection metadata, leaving the
            // given metadata unchanged; each tuple sets the size of the range at its index.
            GridMongoRangeMap map = new GridMongoRangeMap(col.rangeMap());

            for (GridTuple2<Integer, GridMongoRangeMetadata> tup : upd)
                map.updateSize(tup.get1(), tup.get2());

            return new GridMongoCollectionMetadata(col.name(), col.id(), col.cacheName(), col.compress(), map,
                col.indices(), col.loadStatus());
        }
    }

    /**
     * Closure replacing a range with its split ranges in collection metadata.
     */
    private static class SplitRanges extends GridClosure<GridMongoCollectionMetadata, GridMongoCollectionMetadata> {
        /** */
        private GridMongoRangeMetadata src;

        /** */
        private GridMongoRangeMetadata[] dst;

        /**
         * @param src Source.
         * @param dst Destinations.
         */
        private SplitRanges(GridMongoRangeMetadata src, GridMongoRangeMetadata[] dst) {
            this.src = src;
            this.dst = dst;
        }

        /** {@inheritDoc} */
        @Override public GridMongoCollectionMetadata apply(GridMongoCollectionMetadata col) {
            // Replaces src with dst in a copied range map. beginRangeSplit passes a one-element
            // dst to swap in the range with its pending split, and splitRange passes the new
            // ranges to finish the split.
            GridMongoRangeMap map = new GridMongoRangeMap(col.rangeMap());

            map.replace(src, dst);

            return new GridMongoCollectionMetadata(col.name(), col.id(), col.cacheName(), col.compress(), map,
                col.indices(), col.loadStatus());
        }
    }
}
