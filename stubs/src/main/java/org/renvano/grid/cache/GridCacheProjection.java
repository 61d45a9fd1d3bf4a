/* Stand-in for the grid kernel's cache projection: the map operations the code calls. */
package org.renvano.grid.cache;

import java.util.Collection;
import java.util.Set;
import org.renvano.grid.GridException;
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
}
