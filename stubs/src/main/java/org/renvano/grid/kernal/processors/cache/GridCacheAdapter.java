/* Stand-in for the grid kernel's cache implementation: a node-local concurrent map that fires cache events. */
package org.renvano.grid.kernal.processors.cache;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import org.renvano.grid.GridEventType;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.cache.GridCacheEntry;
import org.renvano.grid.events.GridCacheEvent;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.cache.query.GridCacheQueriesEx;
import org.renvano.grid.kernal.processors.cache.query.GridCacheSqlQueries;
import org.jetbrains.annotations.Nullable;

public class GridCacheAdapter<K, V> implements GridCache<K, V> {
    protected final GridKernalContext ctx;

    private final GridCacheConfiguration cfg;

    private final ConcurrentMap<K, V> map = new ConcurrentHashMap<>();

    public GridCacheAdapter(GridKernalContext ctx, GridCacheConfiguration cfg) {
        this.ctx = ctx;
        this.cfg = cfg;
    }

    /** @return Context of the cache's node. */
    public GridKernalContext context() {
        return ctx;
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
        }

        return old;
    }

    @Nullable @Override public V remove(K key) {
        V old = map.remove(key);

        if (old != null)
            event(GridEventType.EVT_CACHE_OBJECT_REMOVED, key, old);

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
}
