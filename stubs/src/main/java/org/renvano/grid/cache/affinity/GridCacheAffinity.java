/*
 * Stand-in for the grid kernel's GridCacheAffinity (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.cache.affinity;

/** Places cache keys on nodes. */
public interface GridCacheAffinity {
    /** @return Number of partitions the cache's keys are split into. */
    public int partitions();
}
