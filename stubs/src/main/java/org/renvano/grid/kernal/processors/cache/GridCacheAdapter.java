/*
 * Stand-in for the grid kernel's cache implementation: a node-local concurrent map that fires cache events,
 * versions its entries, tells continuous queries of updates and hands updates to the cache's DR manager.
 */
package org.renvano.grid.kernal.processors.cache;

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
import org.renvano.grid.dr.cache.sender.GridDrStateTransferDescriptor;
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

        event(GridEventType.EVT_CACHE_OBJECT_READ, key, v);

        return v;
    }

    @Nullable @Override public V put(K key, V val) {
        V old = map.put(key, val);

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
            res.add(new Entry<>(e.getKey(), e.getValue()));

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
    private static class Entry<K, V> extends AbstractMap.SimpleEntry<K, V> implements GridCacheEntry<K, V> {
        private Entry(K k, V v) {
            super(k, v);
        }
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

    /** @return The cache's running state transfers. */
    public Collection<GridDrStateTransferDescriptor> drListStateTransfers() throws GridException {
        return drManager().listStateTransfers();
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
