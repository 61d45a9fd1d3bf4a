/*
 * Stand-in for the grid kernel's GridCachePartitionedAffinity (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.cache.affinity.partitioned;

import org.renvano.grid.cache.affinity.GridCacheAffinity;

/** Affinity of a partitioned cache: a primary node and a number of backups per key. */
public class GridCachePartitionedAffinity implements GridCacheAffinity {
    private int keyBackups;

    public int getKeyBackups() {
        return keyBackups;
    }

    public void setKeyBackups(int keyBackups) {
        this.keyBackups = keyBackups;
    }

    /** Number of partitions. */
    private int parts = 128;

    @Override public int partitions() {
        return parts;
    }

    public void setPartitions(int parts) {
        this.parts = parts;
    }
}
