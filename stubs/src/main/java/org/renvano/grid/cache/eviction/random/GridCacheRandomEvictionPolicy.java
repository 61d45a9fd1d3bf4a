/*
 * Stand-in for the grid kernel's random eviction policy of a cache, as configuration: Visor shows its
 * maximum size; the stand-in's caches evict nothing.
 */
package org.renvano.grid.cache.eviction.random;

import java.io.Serializable;

/**
 * Random eviction policy settings.
 */
public class GridCacheRandomEvictionPolicy implements Serializable {
    private int maxSize = 100000;

    public GridCacheRandomEvictionPolicy() {
        // No-op.
    }

    public GridCacheRandomEvictionPolicy(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
