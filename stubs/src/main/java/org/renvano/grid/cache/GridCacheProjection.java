/* Stand-in for the grid kernel's cache projection: the map operations the code calls. */
package org.renvano.grid.cache;

import java.util.Collection;
import java.util.Map;
import java.util.Set;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.lang.GridPredicate;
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

    // Mongo members.

    /** @return Keys of the entries that pass all the filters. */
    public Set<K> keySet(GridPredicate<? super GridCacheEntry<K, V>>... filter);

    /** @return Values of the entries that pass all the filters. */
    public Collection<V> values(GridPredicate<? super GridCacheEntry<K, V>>... filter);

    public Map<K, V> getAll(@Nullable Collection<? extends K> keys) throws GridException;

    public void putAll(@Nullable Map<? extends K, ? extends V> m) throws GridException;

    /** Evicts the entry from this node. */
    public boolean clear(K key);

    /** Locks the key for the calling thread until {@link #unlock(Object)}. */
    public boolean lock(K key) throws GridException;

    public void unlock(K key) throws GridException;

    /** @return Transaction of the calling thread, or {@code null}. */
    @Nullable public GridCacheTx tx();

    /** @return Nodes the key is kept on, primary first. */
    public Collection<GridRichNode> affinityNodes(K key);

    public boolean primary(GridNode node, K key);

    public boolean backup(GridNode node, K key);
}
