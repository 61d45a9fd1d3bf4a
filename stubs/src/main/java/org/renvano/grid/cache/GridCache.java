/* Stand-in for the grid kernel's cache: one named cache of one node. */
package org.renvano.grid.cache;

public interface GridCache<K, V> extends GridCacheProjection<K, V> {
    public GridCacheConfiguration configuration();
}
