/*
 * Stand-in for the grid kernel's cache implementation: a node-local concurrent map that fires cache events,
 * versions its entries, tells continuous queries of updates and hands updates to the cache's DR manager.
 */
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.lang.GridBiPredicate;
import org.renvano.grid.cache.store.GridCacheStore;
import org.renvano.grid.cache.affinity.consistenthash.GridCacheConsistentHashAffinityFunction;
import org.renvano.grid.cache.affinity.GridCacheAffinityFunction;
import org.renvano.grid.cache.affinity.GridCacheAffinity;
import org.renvano.grid.GridNode;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReentrantLock;
import org.renvano.grid.GridEventType;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.cache.GridCacheEntry;
import org.renvano.grid.cache.GridCacheProjection;
import org.renvano.grid.cache.GridCacheTx;
import org.renvano.grid.cache.GridCacheTxConcurrency;
import org.renvano.grid.cache.GridCacheTxIsolation;
import org.renvano.grid.events.GridCacheEvent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.cache.query.GridCacheQueriesEx;
import org.renvano.grid.kernal.processors.cache.query.GridCacheSqlQueries;
import org.renvano.grid.kernal.processors.cache.dr.GridCacheDrManager;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.GridDrType;
import org.renvano.grid.util.typedef.C1;
import org.jetbrains.annotations.Nullable;

public class GridCacheAdapter<K, V> implements GridCache<K, V> {
    protected final GridKernalContext ctx;

    private final GridCacheConfiguration cfg;

    private final ConcurrentMap<K, V> map = new ConcurrentHashMap<>();

    /** Versions of the entries. */
    private final ConcurrentMap<K, GridCacheVersion> vers = new ConcurrentHashMap<>();

    private final AtomicLong verOrder = new AtomicLong();

    private final GridCacheContext<K, V> cctx;

    private final GridCacheMetricsAdapter metrics;

    private final GridCachePreloader preldr = new GridCachePreloader();

    /** Lock of the transactions on this cache. */
    private final ReentrantLock txLock = new ReentrantLock();

    private final Collection<GridCacheContinuousQueryAdapter<K, V>> qrys = new CopyOnWriteArrayList<>();

    public GridCacheAdapter(GridKernalContext ctx, GridCacheConfiguration cfg) {
        this.ctx = ctx;
        this.cfg = cfg;

        cctx = new GridCacheContext<>(ctx, this);
        metrics = new GridCacheMetricsAdapter(cctx);
    }

    @Override public GridCacheQueriesEx<K, V> queries() {
        return new GridCacheSqlQueries<>(this);
    }

    @Nullable @Override public String name() {
        return cfg.getName();
    }

    @Override public GridCacheConfiguration configuration() {
        return cfg;
    }

    @Nullable @Override public V get(K key) {
        V v = map.get(key);

        metrics.onRead(v != null);

        event(GridEventType.EVT_CACHE_OBJECT_READ, key, v);

        return v;
    }

    @Nullable @Override public V put(K key, V val) {
        V old = map.put(key, val);

        metrics.onWrite();

        if (old == null)
            event(GridEventType.EVT_CACHE_ENTRY_CREATED, key, val);

        event(GridEventType.EVT_CACHE_OBJECT_PUT, key, val);

        onUpdated(key, val);

        return old;
    }

    @Override public boolean putx(K key, V val) {
        put(key, val);

        return true;
    }

    @Nullable @Override public V putIfAbsent(K key, V val) {
        V old = map.putIfAbsent(key, val);

        if (old == null) {
            event(GridEventType.EVT_CACHE_ENTRY_CREATED, key, val);
            event(GridEventType.EVT_CACHE_OBJECT_PUT, key, val);

            onUpdated(key, val);
        }

        return old;
    }

    @Nullable @Override public V remove(K key) {
        V old = map.remove(key);

        if (old != null) {
            event(GridEventType.EVT_CACHE_OBJECT_REMOVED, key, old);

            onUpdated(key, null);
        }

        return old;
    }

    @Override public boolean removex(K key) {
        return remove(key) != null;
    }

    @Override public boolean containsKey(K key) {
        return map.containsKey(key);
    }

    @Override public int size() {
        return map.size();
    }

    @Override public boolean isEmpty() {
        return map.isEmpty();
    }

    @Override public Set<K> keySet() {
        return map.keySet();
    }

    @Override public Collection<V> values() {
        return map.values();
    }

    @Override public Set<GridCacheEntry<K, V>> entrySet() {
        Set<GridCacheEntry<K, V>> res = new LinkedHashSet<>();

        for (Map.Entry<K, V> e : map.entrySet())
            res.add(new Entry(e.getKey(), e.getValue()));

        return res;
    }

    @Override public void clearAll() {
        map.clear();
    }

    private void event(int type, K key, @Nullable V val) {
        if (ctx.event().isRecordable(type))
            ctx.event().record(new GridCacheEvent(ctx.discovery().localNode(), name(), type, key, val));
    }

    /** Entry snapshot. */
    private class Entry extends AbstractMap.SimpleEntry<K, V> implements GridCacheEntry<K, V> {
        private Entry(K k, V v) {
            super(k, v);
        }

        @Override public int memorySize() {
            return serializedSize(getKey()) + serializedSize(getValue());
        }

        /** The stand-in's nodes keep no backup copies. */
        @Override public boolean backup() {
            return false;
        }

        @Override public boolean evict() {
            return clear(getKey());
        }
    }

    /** @return Bytes of the object serialized, 0 if it can't be serialized. */
    private static int serializedSize(@Nullable Object o) {
        if (o == null)
            return 0;

        try {
            java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();

            try (java.io.ObjectOutputStream out = new java.io.ObjectOutputStream(bos)) {
                out.writeObject(o);
            }

            return bos.size();
        }
        catch (java.io.IOException e) {
            return 0;
        }
    }

    @Override public void resetMetrics() {
        metrics.reset();
    }

    /**
     * Affinity of the cache. Each node keeps its own entries, so it holds every partition as primary and
     * none as backup.
     */
    @Override public GridCacheAffinity<K> affinity() {
        final GridCacheAffinityFunction f = cfg.getAffinity() != null ? cfg.getAffinity() :
            new GridCacheConsistentHashAffinityFunction();

        return new GridCacheAffinity<K>() {
            @Override public int partitions() {
                return f.partitions();
            }

            @Override public int partition(K key) {
                return f.partition(key);
            }

            @Override public int[] primaryPartitions(GridNode n) {
                if (!n.id().equals(ctx.discovery().localNode().id()))
                    return new int[0];

                int[] res = new int[f.partitions()];

                for (int i = 0; i < res.length; i++)
                    res[i] = i;

                return res;
            }

            @Override public int[] backupPartitions(GridNode n) {
                return new int[0];
            }
        };
    }

    @Override public Set<GridCacheEntry<K, V>> entrySet(int part) {
        GridCacheAffinity<K> aff = affinity();

        Set<GridCacheEntry<K, V>> res = new LinkedHashSet<>();

        for (Map.Entry<K, V> e : map.entrySet())
            if (aff.partition(e.getKey()) == part)
                res.add(new Entry(e.getKey(), e.getValue()));

        return res;
    }

    @Override public int primarySize() {
        return map.size();
    }

    /** The stand-in's caches have no near cache. */
    @Override public int nearSize() {
        return 0;
    }

    /* The stand-in's caches keep all entries on heap: no swap, no off-heap. */

    @Override public long swapSize() {
        return 0;
    }

    @Override public long swapKeys() {
        return 0;
    }

    @Override public long offHeapAllocatedSize() {
        return 0;
    }

    @Override public long offHeapEntriesCount() {
        return 0;
    }

    @Override public boolean clear(Object key) {
        return map.remove(key) != null;
    }

    /** Entries always hold a value here, so there is nothing to compact. */
    @Override public boolean compact(K key) {
        return map.containsKey(key) && map.get(key) == null;
    }

    /** Each node keeps its own entries: there is nothing to preload from other nodes. */
    @Override public GridFuture<?> forceRepartition() {
        return preldr.syncFuture();
    }

    /** Loads the entries that the configured store gives and the predicate takes; none without a store. */
    @Override public void loadCache(final GridBiPredicate<K, V> p, long ttl, Object... args) throws GridException {
        Object store = cfg.getStore();

        if (store instanceof GridCacheStore)
            ((GridCacheStore<K, V>)store).loadCache(new GridBiPredicate<K, V>() {
                @Override public boolean apply(K k, V v) {
                    if (p != null && !p.apply(k, v))
                        return false;

                    put(k, v);

                    return true;
                }
            }, args);
    }

    @Override public String toString() {
        return "GridCacheAdapter [name=" + name() + ", mode=" + cfg.getCacheMode() + ", size=" + size() + ']';
    }

    // DR members.

    /**
     * Versions an update, tells the continuous queries and hands it to the DR manager.
     *
     * @param key Key.
     * @param val New value, {@code null} if removed.
     */
    private void onUpdated(K key, @Nullable V val) {
        GridCacheVersion ver = new GridCacheVersion((int)ctx.discovery().topologyVersion(),
            verOrder.incrementAndGet(), ctx.config().getDataCenterId());

        if (val != null)
            vers.put(key, ver);
        else
            vers.remove(key);

        for (GridCacheContinuousQueryAdapter<K, V> qry : qrys)
            qry.onUpdate(key, val);

        GridCacheDrManager<K, V> dr = cctx.dr();

        if (dr != null)
            dr.replicate(new GridDrRawEntry<>(key, null, val, null, 0, 0, ver), GridDrType.DR_PRIMARY);
    }

    /** @return Context of the cache (its node's context is {@code context().kernalContext()}). */
    public GridCacheContext<K, V> context() {
        return cctx;
    }

    public GridCacheMetricsAdapter metrics() {
        return metrics;
    }

    public GridCacheMetricsAdapter metrics0() {
        return metrics;
    }

    public GridCachePreloader preloader() {
        return preldr;
    }

    private GridCacheDrManager<K, V> drManager() throws GridException {
        if (cctx.dr() == null)
            throw new GridException("Data center replication is not enabled for cache: " + name());

        return cctx.dr();
    }

    /** Pauses replication of the cache to other data centres. */
    public void drPause() throws GridException {
        drManager().pause();
    }

    /** Resumes replication of the cache to other data centres. */
    public void drResume() throws GridException {
        drManager().resume();
    }

    /** Starts a state transfer of the cache's entries to the data centres. */
    public GridFuture<?> drFullStateTransfer(Collection<Byte> dataCenterIds) throws GridException {
        return drManager().stateTransfer(dataCenterIds);
    }

    /** @return Entries of a partition. */
    public Collection<GridCacheEntryEx<K, V>> partitionEntries(int part) {
        Collection<GridCacheEntryEx<K, V>> res = new ArrayList<>();

        for (final K key : map.keySet()) {
            if (cctx.affinity().partition(key) != part)
                continue;

            res.add(new GridCacheEntryEx<K, V>() {
                @Override public boolean isInternal() {
                    return false;
                }

                @Override public GridCacheEntryInfo<K, V> info() {
                    V val = map.get(key);
                    GridCacheVersion ver = vers.get(key);

                    if (val == null || ver == null)
                        return null;

                    GridCacheEntryInfo<K, V> info = new GridCacheEntryInfo<>();

                    info.key(key);
                    info.value(val);
                    info.version(ver);

                    return info;
                }
            });
        }

        return res;
    }

    @Override public <K1, V1> GridCacheProjection<K1, V1> projection(Class<?> keyType, Class<?> valType) {
        return new GridCacheProjectionImpl<>((GridCacheAdapter<Object, Object>)this, keyType, valType);
    }

    void addQuery(GridCacheContinuousQueryAdapter<K, V> qry) {
        qrys.add(qry);
    }

    void removeQuery(GridCacheContinuousQueryAdapter<K, V> qry) {
        qrys.remove(qry);
    }

    @Override public GridCacheTx txStart(GridCacheTxConcurrency concurrency, GridCacheTxIsolation isolation) {
        return new GridCacheTxAdapter<K, V>(cctx.tm(), txLock, ctx.discovery().topologyVersion());
    }

    @Override public void transform(K key, C1<V, V> transformer) {
        V val = transformer.apply(map.get(key));

        if (val != null)
            put(key, val);
        else
            remove(key);
    }

    @Override public void removeAll(Collection<? extends K> keys) {
        for (K key : keys)
            remove(key);
    }

    @Override public void removeAll() {
        removeAll(new ArrayList<>(map.keySet()));
    }
}
