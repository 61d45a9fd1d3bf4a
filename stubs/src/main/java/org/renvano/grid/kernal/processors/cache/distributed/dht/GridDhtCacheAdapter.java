/*
 * Stand-in for the grid kernel's GridDhtCacheAdapter (the kernel is not shipped with this project): the partitioned
 * view of a cache, its partition topology and multi-updates (kernel cache internals).
 */
package org.renvano.grid.kernal.processors.cache.distributed.dht;

import org.renvano.grid.kernal.processors.cache.GridCacheContext;

public class GridDhtCacheAdapter<K, V> {
    private final GridCacheContext<K, V> cctx;

    public GridDhtCacheAdapter(GridCacheContext<K, V> cctx) {
        this.cctx = cctx;
    }

    public GridDhtPartitionTopology<K, V> topology() {
        return cctx.topology();
    }

    /** @return Topology version the update runs on. */
    public long beginMultiUpdate() {
        return cctx.discovery().topologyVersion();
    }

    public void endMultiUpdate() {
        // No-op: the partitions of this node do not move.
    }
}
