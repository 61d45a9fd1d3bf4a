/* Stand-in for the grid kernel's cache: one named cache of one node. */
package org.renvano.grid.cache;

import org.renvano.grid.cache.query.GridCacheQueries;

public interface GridCache<K, V> extends GridCacheProjection<K, V> {
    public GridCacheConfiguration configuration();

    /** @return Queries over the cache's entries. */
    public GridCacheQueries<K, V> queries();

    /** @return Named sequence of this cache, made on first use. */
    public org.renvano.grid.cache.datastructures.GridCacheAtomicSequence atomicSequence(String name);
}
