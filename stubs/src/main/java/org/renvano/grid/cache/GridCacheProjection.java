/* Stand-in for the grid kernel's cache projection: the map operations the code calls. */
package org.renvano.grid.cache;

import java.util.Collection;
import java.util.Set;
import org.renvano.grid.GridException;
import org.renvano.grid.cache.query.GridCacheQueries;
import org.renvano.grid.util.typedef.C1;
import org.jetbrains.annotations.Nullable;

public interface GridCacheProjection<K, V> {
    @Nullable public String name();

    @Nullable public V get(K key) throws GridException;

    @Nullable public V put(K key, V val) throws GridException;

    /** Puts without returning the previous value. */
    public boolean putx(K key, V val) throws GridException;

    @Nullable public V putIfAbsent(K key, V val) throws GridException;

    @Nullable public V remove(K key) throws GridException;

    public boolean removex(K key) throws GridException;

    public boolean containsKey(K key);

    public int size();

    public boolean isEmpty();

    public Set<K> keySet();

    public Collection<V> values();

    public Set<GridCacheEntry<K, V>> entrySet();

    /** Removes all entries from this node's cache. */
    public void clearAll();

    /** @return View of the entries whose key and value are of the given classes. */
    public <K1, V1> GridCacheProjection<K1, V1> projection(Class<?> keyType, Class<?> valType);

    public GridCacheQueries<K, V> queries();

    /** Starts a transaction of the calling thread. */
    public GridCacheTx txStart(GridCacheTxConcurrency concurrency, GridCacheTxIsolation isolation);

    /** Replaces the value with the transformer's result on it ({@code null} removes the entry). */
    public void transform(K key, C1<V, V> transformer) throws GridException;

    public void removeAll(Collection<? extends K> keys) throws GridException;

    /** Removes all entries of the projection. */
    public void removeAll() throws GridException;
}
