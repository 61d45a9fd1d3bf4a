/* Stand-in for the grid kernel's typed cache projection: the entries of a cache whose key and value are of given classes (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.lang.GridPredicate;
import org.renvano.grid.GridException;
import org.renvano.grid.cache.GridCacheEntry;
import org.renvano.grid.cache.GridCacheProjection;
import org.renvano.grid.cache.GridCacheTx;
import org.renvano.grid.cache.GridCacheTxConcurrency;
import org.renvano.grid.cache.GridCacheTxIsolation;
import org.renvano.grid.cache.query.GridCacheQueries;
import org.renvano.grid.util.typedef.C1;

@SuppressWarnings("unchecked")
public class GridCacheProjectionImpl<K, V> implements GridCacheProjection<K, V> {
    private final GridCacheAdapter<Object, Object> cache;
    private final Class<?> keyType;
    private final Class<?> valType;

    GridCacheProjectionImpl(GridCacheAdapter<Object, Object> cache, Class<?> keyType, Class<?> valType) {
        this.cache = cache;
        this.keyType = keyType;
        this.valType = valType;
    }

    private boolean accepts(Object key, Object val) {
        return keyType.isInstance(key) && (val == null || valType.isInstance(val));
    }

    @Override public String name() { return cache.name(); }

    @Override public V get(K key) throws GridException {
        Object val = cache.get(key);
        return accepts(key, val) ? (V)val : null;
    }

    @Override public V put(K key, V val) throws GridException { return (V)cache.put(key, val); }

    @Override public boolean putx(K key, V val) throws GridException { return cache.putx(key, val); }

    @Override public V putIfAbsent(K key, V val) throws GridException { return (V)cache.putIfAbsent(key, val); }

    @Override public V remove(K key) throws GridException { return accepts(key, null) ? (V)cache.remove(key) : null; }

    @Override public boolean removex(K key) throws GridException { return remove(key) != null; }

    @Override public boolean containsKey(K key) {
        return keyType.isInstance(key) && cache.containsKey(key) && accepts(key, cache.peek(key));
    }

    @Override public int size() { return keySet().size(); }

    @Override public boolean isEmpty() { return keySet().isEmpty(); }

    @Override public Set<K> keySet() {
        Set<K> res = new LinkedHashSet<>();
        for (GridCacheEntry<K, V> e : entrySet())
            res.add(e.getKey());
        return res;
    }

    @Override public Collection<V> values() {
        Collection<V> res = new ArrayList<>();
        for (GridCacheEntry<K, V> e : entrySet())
            res.add(e.getValue());
        return res;
    }

    @Override public Set<GridCacheEntry<K, V>> entrySet() {
        Set<GridCacheEntry<K, V>> res = new LinkedHashSet<>();
        for (GridCacheEntry<Object, Object> e : cache.entrySet())
            if (accepts(e.getKey(), e.getValue()))
                res.add((GridCacheEntry<K, V>)(GridCacheEntry<?, ?>)e);
        return res;
    }

    @Override public void clearAll() {
        for (K k : keySet())
            cache.clear(k);
    }

    @Override public <K1, V1> GridCacheProjection<K1, V1> projection(Class<?> keyType, Class<?> valType) {
        return cache.projection(keyType, valType);
    }

    @Override public GridCacheQueries<K, V> queries() { return (GridCacheQueries<K, V>)(GridCacheQueries<?, ?>)cache.queries(); }

    @Override public GridCacheTx txStart(GridCacheTxConcurrency concurrency, GridCacheTxIsolation isolation) {
        return cache.txStart(concurrency, isolation);
    }

    @Override public void transform(K key, final C1<V, V> transformer) throws GridException {
        cache.transform(key, new C1<Object, Object>() {
            @Override public Object apply(Object val) {
                return transformer.apply(accepts(key, val) ? (V)val : null);
            }
        });
    }

    @Override public void removeAll(Collection<? extends K> keys) throws GridException {
        for (K key : keys)
            remove(key);
    }

    @Override public void removeAll() throws GridException { removeAll(keySet()); }

    // Mongo members.

    @Override public Set<K> keySet(GridPredicate<? super GridCacheEntry<K, V>>... filter) {
        Set<K> res = new LinkedHashSet<>();
        for (GridCacheEntry<K, V> e : entrySet(filter))
            res.add(e.getKey());
        return res;
    }

    @Override public Collection<V> values(GridPredicate<? super GridCacheEntry<K, V>>... filter) {
        Collection<V> res = new ArrayList<>();
        for (GridCacheEntry<K, V> e : entrySet(filter))
            res.add(e.getValue());
        return res;
    }

    /** @return Entries of the projection that pass all the filters. */
    private Collection<GridCacheEntry<K, V>> entrySet(GridPredicate<? super GridCacheEntry<K, V>>[] filter) {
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

    @Override public Map<K, V> getAll(Collection<? extends K> keys) throws GridException {
        Map<K, V> res = new LinkedHashMap<>();
        if (keys != null)
            for (K k : keys) {
                V v = get(k);
                if (v != null)
                    res.put(k, v);
            }
        return res;
    }

    @Override public void putAll(Map<? extends K, ? extends V> m) throws GridException { cache.putAll(m); }

    @Override public boolean clear(K key) { return cache.clear(key); }

    @Override public boolean lock(K key) throws GridException { return cache.lock(key); }

    @Override public void unlock(K key) throws GridException { cache.unlock(key); }

    @Override public GridCacheTx tx() { return cache.tx(); }

    @Override public Collection<GridRichNode> affinityNodes(K key) { return cache.affinityNodes(key); }

    @Override public boolean primary(GridNode node, K key) { return cache.primary(node, key); }

    @Override public boolean backup(GridNode node, K key) { return cache.backup(node, key); }
}
