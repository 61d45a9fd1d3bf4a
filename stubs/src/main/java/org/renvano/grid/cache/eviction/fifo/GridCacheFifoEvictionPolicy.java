/*
 * Stand-in for the grid kernel's fifo eviction policy of a cache, as configuration: Visor shows its
 * maximum size; the stand-in's caches evict nothing.
 */
package org.renvano.grid.cache.eviction.fifo;

import java.io.Serializable;

/**
 * Fifo eviction policy settings.
 */
public class GridCacheFifoEvictionPolicy implements Serializable {
    private int maxSize = 100000;

    public GridCacheFifoEvictionPolicy() {
        // No-op.
    }

    public GridCacheFifoEvictionPolicy(int maxSize) {
        this.maxSize = maxSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }
}
