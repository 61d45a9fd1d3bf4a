/* Stand-in for the grid kernel's cache context: what a cache's managers reach the cache and the node through (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import java.util.UUID;
import org.renvano.grid.GridConfiguration;
import org.renvano.grid.GridNode;
import org.renvano.grid.cache.GridCacheAtomicityMode;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.cache.GridCacheMode;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.managers.communication.GridIoManager;
import org.renvano.grid.kernal.managers.discovery.GridDiscoveryManager;
import org.renvano.grid.kernal.processors.cache.distributed.dht.GridDhtPartitionTopology;
import org.renvano.grid.kernal.processors.cache.dr.GridCacheDrManager;
import org.renvano.grid.kernal.processors.closure.GridClosureProcessor;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.marshaller.GridMarshaller;

/**
 * Gathers what a cache's managers reach: it keeps the kernel context and the cache, builds the
 * affinity, partition topology, event and closure helpers once when constructed, and answers
 * configuration and node queries by delegating to the kernel context or the cache. The affinity
 * manager gets this context before construction finishes, and each dht(), near() or colocated()
 * call creates a new partitioned adapter rather than returning a kept one.
 */
public class GridCacheContext<K, V> {
    private final GridKernalContext ctx;
    private final GridCacheAdapter<K, V> cache;
    private final GridCacheAffinityManager<K, V> aff;
    private final GridDhtPartitionTopology<K, V> top;
    private final GridCacheSwapManager<K, V> swap = new GridCacheSwapManager<>();
    private final GridCacheTxManager tm = new GridCacheTxManager();
    private final GridCacheEventManager evts;
    private final GridClosureProcessor closures;
    private GridCacheDrManager<K, V> dr;

    public GridCacheContext(GridKernalContext ctx, GridCacheAdapter<K, V> cache) {
        this.ctx = ctx;
        this.cache = cache;
        aff = new GridCacheAffinityManager<>(this);
        top = new GridDhtPartitionTopology<>(cache);
        evts = new GridCacheEventManager(ctx);
        closures = new GridClosureProcessor(ctx);
    }

    public GridKernalContext kernalContext() { return ctx; }

    public GridConfiguration gridConfig() { return ctx.config(); }

    public GridCacheConfiguration config() { return cache.configuration(); }

    public String name() { return cache.name(); }

    public String gridName() { return ctx.gridName(); }

    public GridNode localNode() { return ctx.discovery().localNode(); }

    public UUID localNodeId() { return ctx.localNodeId(); }

    public GridLogger logger(Class<?> cls) { return ctx.log(cls); }

    public GridMarshaller marshaller() { return ctx.config().getMarshaller(); }

    public boolean atomic() { return config().getAtomicityMode() == GridCacheAtomicityMode.ATOMIC; }

    public boolean isReplicated() { return config().getCacheMode() == GridCacheMode.REPLICATED; }

    /** @return {@code True} if the cache replicates its updates to other data centres. */
    public boolean isDrEnabled() { return config().getDrSenderConfiguration() != null; }

    public boolean isSwapOrOffheapEnabled() { return false; }

    public GridCacheAdapter<K, V> cache() { return cache; }

    public GridCacheAffinityManager<K, V> affinity() { return aff; }

    public GridDhtPartitionTopology<K, V> topology() { return top; }

    public GridCacheSwapManager<K, V> swap() { return swap; }

    public GridCacheTxManager tm() { return tm; }

    public GridCacheEventManager events() { return evts; }

    public GridClosureProcessor closures() { return closures; }

    public GridDiscoveryManager discovery() { return ctx.discovery(); }

    public GridIoManager gridIO() { return ctx.io(); }

    /** @return DR manager plugged into the cache, {@code null} if none. */
    public GridCacheDrManager<K, V> dr() { return dr; }

    void dr(GridCacheDrManager<K, V> dr) { this.dr = dr; }

    // Mongo members.

    /** @return Whether the cache keeps a near cache in front of its partitions. */
    public boolean isNear() { return GridCacheUtils.isNearEnabled(config()); }

    public org.renvano.grid.kernal.processors.cache.distributed.near.GridNearCacheAdapter<K, V> near() {
        return new org.renvano.grid.kernal.processors.cache.distributed.near.GridNearCacheAdapter<>(dht());
    }

    /** @return Partitioned view of the cache. */
    public org.renvano.grid.kernal.processors.cache.distributed.dht.GridDhtCacheAdapter<K, V> dht() {
        return new org.renvano.grid.kernal.processors.cache.distributed.dht.GridDhtCacheAdapter<>(this);
    }

    public org.renvano.grid.kernal.processors.cache.distributed.dht.GridDhtCacheAdapter<K, V> colocated() {
        return dht();
    }
}
