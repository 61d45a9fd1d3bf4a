/* Stand-in for the grid kernel's partition topology of a cache: all partitions are local to the node (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache.distributed.dht;

import org.renvano.grid.kernal.processors.cache.GridCacheAdapter;

public class GridDhtPartitionTopology<K, V> {
    private final GridCacheAdapter<K, V> cache;

    public GridDhtPartitionTopology(GridCacheAdapter<K, V> cache) { this.cache = cache; }

    public GridDhtLocalPartition<K, V> localPartition(int part, long topVer, boolean create) {
        return part >= 0 && part < cache.context().affinity().partitions() ? new GridDhtLocalPartition<>(part, cache) : null;
    }

    public long topologyVersion() { return cache.context().discovery().topologyVersion(); }
}
