/* Stand-in for the grid kernel's local partition: the entries of a cache whose keys map to one partition (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache.distributed.dht;

import java.util.Collection;
import java.util.concurrent.atomic.AtomicInteger;
import org.renvano.grid.kernal.processors.cache.GridCacheAdapter;
import org.renvano.grid.kernal.processors.cache.GridCacheEntryEx;

public class GridDhtLocalPartition<K, V> {
    private final int id;
    private final GridCacheAdapter<K, V> cache;
    private final AtomicInteger reservations = new AtomicInteger();

    public GridDhtLocalPartition(int id, GridCacheAdapter<K, V> cache) {
        this.id = id;
        this.cache = cache;
    }

    public int id() { return id; }

    /** @return OWNING: every partition of a stand-in node's cache is local. */
    public GridDhtPartitionState state() { return GridDhtPartitionState.OWNING; }

    public boolean reserve() {
        reservations.incrementAndGet();
        return true;
    }

    public void release() { reservations.decrementAndGet(); }

    public Collection<GridCacheEntryEx<K, V>> entries() { return cache.partitionEntries(id); }
}
