/* Stand-in for the grid kernel's cache: one named cache of one node. */
package org.renvano.grid.cache;

import java.util.Set;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.cache.affinity.GridCacheAffinityView;
import org.renvano.grid.lang.GridBiPredicate;
import org.renvano.grid.cache.query.GridCacheQueries;

public interface GridCache<K, V> extends GridCacheProjection<K, V> {
    public GridCacheConfiguration configuration();

    /** @return Queries over the cache's entries. */
    public GridCacheQueries<K, V> queries();

    /** @return Named sequence of this cache, made on first use. */
    public org.renvano.grid.cache.datastructures.GridCacheAtomicSequence atomicSequence(String name);

    /** @return Metrics of the cache. */
    public GridCacheMetrics metrics();

    /** Resets the metrics of the cache. */
    public void resetMetrics();

    /** @return Affinity of the cache. */
    public GridCacheAffinityView<K> affinity();

    /** @return Entries of the partition held by this node. */
    public Set<GridCacheEntry<K, V>> entrySet(int part);

    /** @return Number of entries held as primary. */
    public int primarySize();

    /** @return Number of entries in the near cache. */
    public int nearSize();

    /** @return Bytes in swap space. */
    public long swapSize() throws GridException;

    /** @return Entries in swap space. */
    public long swapKeys() throws GridException;

    /** @return Bytes allocated off heap. */
    public long offHeapAllocatedSize();

    /** @return Entries off heap. */
    public long offHeapEntriesCount();

    /**
     * Frees the memory of the entry if it holds no value.
     *
     * @return Whether it was compacted.
     */
    public boolean compact(K key) throws GridException;

    /** @return Future of preloading the partitions this node should hold from other nodes. */
    public GridFuture<?> forceRepartition();

    /**
     * Loads the cache from its store.
     *
     * @param p Entries to take.
     * @param ttl Time to live of loaded entries (0 for ever).
     * @param args Arguments for the store.
     */
    public void loadCache(GridBiPredicate<K, V> p, long ttl, Object... args) throws GridException;
}
