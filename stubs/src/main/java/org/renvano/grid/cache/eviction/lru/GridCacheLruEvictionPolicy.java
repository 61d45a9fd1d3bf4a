/*
 * Stand-in for the grid kernel's lru eviction policy of a cache, as configuration: Visor shows its
 * maximum size; the stand-in's caches evict nothing.
 */
package org.renvano.grid.cache.eviction.lru;

import java.io.Serializable;

/**
 * Lru eviction policy settings.
 */
public class GridCacheLruEvictionPolicy implements Serializable {
    private int maxSize = 100000;

    public GridCacheLruEvictionPolicy() {
        // No-op.
    }

    public GridCacheLruEvictionPolicy(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
