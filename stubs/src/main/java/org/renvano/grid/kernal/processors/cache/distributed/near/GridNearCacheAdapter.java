/*
 * Stand-in for the grid kernel's GridNearCacheAdapter (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.kernal.processors.cache.distributed.near;

import org.renvano.grid.kernal.processors.cache.distributed.dht.GridDhtCacheAdapter;

/** Near cache in front of a partitioned cache. */
public class GridNearCacheAdapter<K, V> {
    private final GridDhtCacheAdapter<K, V> dht;

    public GridNearCacheAdapter(GridDhtCacheAdapter<K, V> dht) {
        this.dht = dht;
    }

    public GridDhtCacheAdapter<K, V> dht() {
        return dht;
    }
}
