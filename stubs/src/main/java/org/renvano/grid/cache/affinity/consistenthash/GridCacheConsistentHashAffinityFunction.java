/*
 * Stand-in for the grid kernel's consistent-hash affinity function: keys fall in partitions by their
 * hash code; its settings are shown by Visor and set from Spring XML.
 */
package org.renvano.grid.cache.affinity.consistenthash;

import org.renvano.grid.cache.affinity.GridCacheAffinityFunction;

/**
 * Consistent-hash affinity function.
 */
public class GridCacheConsistentHashAffinityFunction implements GridCacheAffinityFunction {
    /** Default number of partitions. */
    public static final int DFLT_PARTITION_CNT = 128;

    /** Default number of hash replicas per node. */
    public static final int DFLT_REPLICA_CNT = 128;

    private int parts = DFLT_PARTITION_CNT;

    private int replicas = DFLT_REPLICA_CNT;

    private boolean exclNeighbors;

    @Override public int partitions() {
        return parts;
    }

    public void setPartitions(int parts) {
        this.parts = parts;
    }

    @Override public int partition(Object key) {
        return Math.abs(key == null ? 0 : key.hashCode() % parts);
    }

    public int getDefaultReplicas() {
        return replicas;
    }

    public void setDefaultReplicas(int replicas) {
        this.replicas = replicas;
    }

    public boolean isExcludeNeighbors() {
        return exclNeighbors;
    }

    public void setExcludeNeighbors(boolean exclNeighbors) {
        this.exclNeighbors = exclNeighbors;
    }

    @Override public String toString() {
        return "GridCacheConsistentHashAffinityFunction [parts=" + parts + ", replicas=" + replicas + ']';
    }
}
