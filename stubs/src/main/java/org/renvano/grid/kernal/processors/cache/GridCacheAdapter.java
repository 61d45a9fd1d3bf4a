/*
 * Stand-in for the grid kernel's cache implementation: a node-local concurrent map that fires cache events,
 * versions its entries, tells continuous queries of updates and hands updates to the cache's DR manager.
 * Writes lock their key; pessimistic transactions of the calling thread roll back what they did not commit; the
 * Mongo processor indexes each update before it applies (a failure leaves the entry as it was).
 */
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.cache.affinity.GridCacheAffinityView;
import org.renvano.grid.cache.affinity.GridCacheAffinityFunction;
import org.renvano.grid.cache.affinity.consistenthash.GridCacheConsistentHashAffinityFunction;
import org.renvano.grid.cache.store.GridCacheStore;
import org.renvano.grid.lang.GridBiPredicate;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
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
import org.renvano.grid.GridNode;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.cache.GridCacheEntry;
import org.renvano.grid.cache.GridCacheProjection;
import org.renvano.grid.cache.GridCacheTx;
import org.renvano.grid.cache.GridCacheTxConcurrency;
import org.renvano.grid.cache.GridCacheTxIsolation;
import org.renvano.grid.dr.cache.sender.GridDrStateTransferDescriptor;
import org.renvano.grid.cache.datastructures.GridCacheAtomicSequence;
import org.renvano.grid.events.GridCacheEvent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.cache.query.GridCacheQueriesEx;
import org.renvano.grid.kernal.processors.cache.query.GridCacheSqlQueries;
import org.renvano.grid.kernal.processors.cache.dr.GridCacheDrManager;
import org.renvano.grid.kernal.processors.dr.GridDrRawEntry;
import org.renvano.grid.kernal.processors.dr.GridDrType;
import org.renvano.grid.lang.GridClosure2;
import org.renvano.grid.lang.GridInClosure3;
import org.renvano.grid.lang.GridPredicate;
import org.renvano.grid.util.typedef.C1;
import org.jetbrains.annotations.Nullable;

public class GridCacheAdapter<K, V> implements GridCache<K, V>, GridCacheProjectionEx<K, V> {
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

    @Nullable @Override public V get(K key) throws GridException {
        Tx tx = curTx.get();

        if (tx != null)
            lock(tx, key);

        V v = map.get(key);

        metrics.onRead(v != null);

        event(GridEventType.EVT_CACHE_OBJECT_READ, key, v);

        return v;
    }

    @Nullable @Override public V put(K key, V val) throws GridException {
        return update(key, val, false);
    }

    @Override public boolean putx(K key, V val) throws GridException {
        put(key, val);

        return true;
    }

    @Nullable @Override public V putIfAbsent(K key, V val) throws GridException {
        return update(key, val, true);
    }

    @Nullable @Override public V remove(K key) throws GridException {
        return update(key, null, false);
    }

    @Override public boolean removex(K key) throws GridException {
        return remove(key) != null;
    }

    /** @return Value of the key, read without locking or events. */
    @Nullable public V peek(K key) {
        return map.get(key);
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
        Tx tx = new Tx(curTx.get());

        curTx.set(tx);

        return tx;
    }

    @Override public void transform(K key, C1<V, V> transformer) throws GridException {
        V val = transformer.apply(map.get(key));

        if (val != null)
            put(key, val);
        else
            remove(key);
    }

    @Override public void removeAll(Collection<? extends K> keys) throws GridException {
        for (K key : keys)
            remove(key);
    }

    @Override public void removeAll() throws GridException {
        removeAll(new ArrayList<>(map.keySet()));
    }

    // Mongo members.

    /** Marks an entry that did not exist before a transaction changed it. */
    private static final Object ABSENT = new Object();

    /** Key locks held or awaited. */
    private final Map<Object, KeyLock> locks = new ConcurrentHashMap<>();

    /** Transaction of the calling thread. */
    private final ThreadLocal<Tx> curTx = new ThreadLocal<>();

    private final ConcurrentMap<String, AtomicLong> seqs = new ConcurrentHashMap<>();

    private volatile GridClosure2<Collection<Object>, Boolean, GridFuture<Object>> beforeLock;

    private volatile GridInClosure3<Object, Boolean, GridCacheOperation> afterUnlock;

    /**
     * @param c Called with the keys before they are locked pessimistically and whether that happens in a
     *      transaction; the future it returns (if any) is waited for.
     */
    public void beforePessimisticLock(GridClosure2<Collection<Object>, Boolean, GridFuture<Object>> c) {
        beforeLock = c;
    }

    /** @param c Called with each key after it is unlocked, whether it was in a transaction, and what was done. */
    public void afterPessimisticUnlock(GridInClosure3<Object, Boolean, GridCacheOperation> c) {
        afterUnlock = c;
    }

    @Override public Map<K, V> getAll(@Nullable Collection<? extends K> keys) throws GridException {
        Map<K, V> res = new LinkedHashMap<>();

        if (keys != null)
            for (K k : keys) {
                V v = get(k);

                if (v != null)
                    res.put(k, v);
            }

        return res;
    }

    @Override public void putAll(@Nullable Map<? extends K, ? extends V> m) throws GridException {
        if (m != null)
            for (Map.Entry<? extends K, ? extends V> e : m.entrySet())
                put(e.getKey(), e.getValue());
    }

    @Override public GridCacheReturn<V> removex(K key, @Nullable V old) throws GridException {
        return replacex(key, old, null);
    }

    @Override public GridCacheReturn<V> replacex(K key, @Nullable V old, @Nullable V val) throws GridException {
        Tx tx = curTx.get();

        boolean own = tx == null && lock(key, false);

        try {
            if (tx != null)
                lock(tx, key);

            V cur = map.get(key);

            if (cur != old && (cur == null || !cur.equals(old)))
                return new GridCacheReturn<>(cur, false);

            write(tx, key, val, cur);

            return new GridCacheReturn<>(cur, true);
        }
        finally {
            if (own)
                unlock(key, false);
        }
    }

    @Override public boolean clear(K key) {
        try {
            return remove(key) != null;
        }
        catch (GridException e) {
            ctx.log(getClass()).error("Failed to clear cache entry: " + key, e);

            return false;
        }
    }

    /**
     * Writes a value (or removes the entry when {@code val} is {@code null}) under the key's lock.
     *
     * @return Previous value ({@code ifAbsent}: the existing value, {@code null} if the value was put).
     */
    @Nullable private V update(K key, @Nullable V val, boolean ifAbsent) throws GridException {
        Tx tx = curTx.get();

        boolean own = tx == null && lock(key, false);

        try {
            if (tx != null)
                lock(tx, key);

            V old = map.get(key);

            if (ifAbsent && old != null)
                return old;

            if (val == null && old == null)
                return null;

            write(tx, key, val, old);

            return ifAbsent ? null : old;
        }
        finally {
            if (own)
                unlock(key, false);
        }
    }

    /** Applies a change: index callbacks first (a failure leaves the entry as it was), then the map and events. */
    private void write(@Nullable Tx tx, K key, @Nullable V val, @Nullable V old) throws GridException {
        org.renvano.grid.kernal.processors.mongo.GridMongoProcessor mongo = ctx.mongo();

        if (mongo != null) {
            try {
                if (val != null)
                    mongo.onEntryUpdated(key, val, old);
                else
                    mongo.onEntryRemoved(key, old);
            }
            catch (GridException e) {
                throw new GridCacheIndexUpdateException("Failed to update index for cache entry: " + key, e);
            }
        }

        if (tx != null && !tx.undo.containsKey(key))
            tx.undo.put(key, old == null ? ABSENT : old);

        KeyLock l = locks.get(key);

        if (val != null) {
            map.put(key, val);

            metrics.onWrite();

            if (l != null)
                l.op = old == null ? GridCacheOperation.CREATE : GridCacheOperation.UPDATE;

            if (old == null)
                event(GridEventType.EVT_CACHE_ENTRY_CREATED, key, val);

            event(GridEventType.EVT_CACHE_OBJECT_PUT, key, val);
        }
        else {
            map.remove(key);

            if (l != null)
                l.op = GridCacheOperation.DELETE;

            event(GridEventType.EVT_CACHE_OBJECT_REMOVED, key, old);
        }

        onUpdated(key, val);
    }

    @Override public boolean lock(K key) throws GridException {
        return lock(key, false);
    }

    @Override public void unlock(K key) throws GridException {
        unlock(key, false);
    }

    /** Locks the key for the calling thread (the pessimistic-lock callback runs when the thread does not hold it). */
    private boolean lock(Object key, boolean inTx) throws GridException {
        KeyLock l;

        synchronized (locks) {
            l = locks.get(key);

            if (l == null)
                locks.put(key, l = new KeyLock());

            l.users++;
        }

        if (!l.lock.isHeldByCurrentThread()) {
            GridClosure2<Collection<Object>, Boolean, GridFuture<Object>> c = beforeLock;

            GridFuture<Object> fut = c == null ? null : c.apply(Collections.singletonList(key), inTx);

            if (fut != null)
                fut.get();
        }

        l.lock.lock();

        return true;
    }

    private void unlock(Object key, boolean inTx) {
        KeyLock l;

        GridCacheOperation op;

        synchronized (locks) {
            l = locks.get(key);

            if (l == null || !l.lock.isHeldByCurrentThread())
                throw new IllegalStateException("Key is not locked by the current thread: " + key);

            op = l.op;

            boolean last = l.lock.getHoldCount() == 1;

            if (last)
                l.op = GridCacheOperation.READ;

            l.lock.unlock();

            if (--l.users == 0)
                locks.remove(key);

            if (!last)
                return;
        }

        GridInClosure3<Object, Boolean, GridCacheOperation> c = afterUnlock;

        if (c != null)
            c.apply(key, inTx, op);
    }

    /** Locks the key for the transaction once. */
    private void lock(Tx tx, Object key) throws GridException {
        if (tx.locked.add(key))
            lock(key, true);
    }

    @Nullable @Override public GridCacheTx tx() {
        return curTx.get();
    }

    @Override public GridCacheAtomicSequence atomicSequence(String name) {
        AtomicLong seq = seqs.get(name);

        if (seq == null) {
            AtomicLong old = seqs.putIfAbsent(name, seq = new AtomicLong());

            if (old != null)
                seq = old;
        }

        final AtomicLong seq0 = seq;

        return new GridCacheAtomicSequence() {
            @Override public long incrementAndGet() {
                return seq0.incrementAndGet();
            }

            @Override public long get() {
                return seq0.get();
            }
        };
    }

    @Override public Collection<GridRichNode> affinityNodes(K key) {
        return Collections.singletonList(ctx.discovery().localNode());
    }

    @Override public boolean primary(GridNode node, K key) {
        return cctx.affinity().primary(node, key, ctx.discovery().topologyVersion());
    }

    @Override public boolean backup(GridNode node, K key) {
        return false;
    }

    @Override public Set<K> keySet(GridPredicate<? super GridCacheEntry<K, V>>... filter) {
        Set<K> res = new LinkedHashSet<>();

        for (GridCacheEntry<K, V> e : entries(filter))
            res.add(e.getKey());

        return res;
    }

    @Override public Collection<V> values(GridPredicate<? super GridCacheEntry<K, V>>... filter) {
        Collection<V> res = new ArrayList<>();

        for (GridCacheEntry<K, V> e : entries(filter))
            res.add(e.getValue());

        return res;
    }

    /** @return Entries that pass all the filters. */
    private Collection<GridCacheEntry<K, V>> entries(@Nullable GridPredicate<? super GridCacheEntry<K, V>>[] filter) {
        Collection<GridCacheEntry<K, V>> res = new ArrayList<>();

        outer:
        for (GridCacheEntry<K, V> e : entrySet()) {
            if (filter != null)
                for (GridPredicate<? super GridCacheEntry<K, V>> p : filter)
                    if (p != null && !p.apply(e))
                        continue outer;

            res.add(e);
        }

        return res;
    }

    /** Lock of one key; {@code op} is what the holder did to the entry. */
    private static class KeyLock {
        private final ReentrantLock lock = new ReentrantLock();

        private int users;

        private volatile GridCacheOperation op = GridCacheOperation.READ;
    }

    /**
     * Pessimistic transaction of the calling thread: holds the cache's transaction lock, locks the keys it touches
     * and restores the values it changed unless it was committed.
     */
    private class Tx extends GridCacheTxAdapter<K, V> {
        /** Transaction the thread had before this one. */
        private final Tx prev;

        private final Set<Object> locked = new LinkedHashSet<>();

        private final Map<Object, Object> undo = new LinkedHashMap<>();

        private boolean committed;

        private boolean closed;

        private Tx(@Nullable Tx prev) {
            super(cctx.tm(), txLock, ctx.discovery().topologyVersion());

            this.prev = prev;
        }

        @Override public void commit() {
            committed = true;
        }

        @SuppressWarnings("unchecked")
        @Override public void close() throws GridException {
            if (closed)
                return;

            closed = true;

            metrics.onTxEnd(committed);

            try {
                if (!committed) {
                    java.util.List<Map.Entry<Object, Object>> changes = new ArrayList<>(undo.entrySet());

                    Collections.reverse(changes);

                    for (Map.Entry<Object, Object> e : changes) {
                        K k = (K)e.getKey();

                        write(null, k, e.getValue() == ABSENT ? null : (V)e.getValue(), map.get(k));
                    }
                }
            }
            finally {
                curTx.set(prev);

                for (Object k : locked)
                    unlock(k, true);

                super.close();
            }
        }

        @Override public String toString() {
            return "GridCacheTx [cache=" + name() + ", locked=" + locked.size() + ", committed=" + committed + ']';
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
    @Override public GridCacheAffinityView<K> affinity() {
        final GridCacheAffinityFunction f = cfg.getAffinity() instanceof GridCacheAffinityFunction ?
            (GridCacheAffinityFunction)cfg.getAffinity() : new GridCacheConsistentHashAffinityFunction();

        return new GridCacheAffinityView<K>() {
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
        GridCacheAffinityView<K> aff = affinity();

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

                    try {
                        put(k, v);
                    }
                    catch (GridException e) {
                        throw new org.renvano.grid.GridRuntimeException(e);
                    }

                    return true;
                }
            }, args);
    }
}
