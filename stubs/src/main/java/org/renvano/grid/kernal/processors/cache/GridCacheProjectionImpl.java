/* Stand-in for the grid kernel's typed cache projection: the entries of a cache whose key and value are of given classes (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;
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

    @Override public V get(K key) {
        Object val = cache.get(key);
        return accepts(key, val) ? (V)val : null;
    }

    @Override public V put(K key, V val) { return (V)cache.put(key, val); }

    @Override public boolean putx(K key, V val) { return cache.putx(key, val); }

    @Override public V putIfAbsent(K key, V val) { return (V)cache.putIfAbsent(key, val); }

    @Override public V remove(K key) { return accepts(key, null) ? (V)cache.remove(key) : null; }

    @Override public boolean removex(K key) { return remove(key) != null; }

    @Override public boolean containsKey(K key) { return keyType.isInstance(key) && get(key) != null; }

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

    @Override public void clearAll() { removeAll(); }

    @Override public <K1, V1> GridCacheProjection<K1, V1> projection(Class<?> keyType, Class<?> valType) {
        return cache.projection(keyType, valType);
    }

    @Override public GridCacheQueries<K, V> queries() { return (GridCacheQueries<K, V>)(GridCacheQueries<?, ?>)cache.queries(); }

    @Override public GridCacheTx txStart(GridCacheTxConcurrency concurrency, GridCacheTxIsolation isolation) {
        return cache.txStart(concurrency, isolation);
    }

    @Override public void transform(K key, final C1<V, V> transformer) {
        cache.transform(key, new C1<Object, Object>() {
            @Override public Object apply(Object val) {
                return transformer.apply(accepts(key, val) ? (V)val : null);
            }
        });
    }

    @Override public void removeAll(Collection<? extends K> keys) {
        for (K key : keys)
            remove(key);
    }

    @Override public void removeAll() { removeAll(keySet()); }
}
