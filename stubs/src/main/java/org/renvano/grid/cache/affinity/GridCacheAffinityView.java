/*
 * Stand-in for the grid kernel's affinity of a cache (the view cache.affinity() gives): its partitions and which of them a
 * node holds.
 */
package org.renvano.grid.cache.affinity;

import org.renvano.grid.GridNode;

/**
 * Cache affinity.
 */
public interface GridCacheAffinityView<K> {
    /** @return Number of partitions. */
    public int partitions();

    /** @return Partition of the key. */
    public int partition(K key);

    /** @return Partitions the node holds as primary. */
    public int[] primaryPartitions(GridNode n);

    /** @return Partitions the node holds as backup. */
    public int[] backupPartitions(GridNode n);
}
