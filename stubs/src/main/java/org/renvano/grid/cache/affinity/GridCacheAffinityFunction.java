/*
 * Stand-in for the grid kernel's cache affinity function: how many partitions a cache's keys are
 * split into and which partition a key falls in.
 */
package org.renvano.grid.cache.affinity;

import java.io.Serializable;

/**
 * Affinity function.
 */
public interface GridCacheAffinityFunction extends GridCacheAffinity, Serializable {
    /** @return Number of partitions. */
    public int partitions();

    /** @return Partition of the key. */
    public int partition(Object key);
}
