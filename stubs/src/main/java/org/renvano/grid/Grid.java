/* Stand-in for the grid kernel's grid: one node started in this JVM and its view of the topology. */
package org.renvano.grid;

import java.util.concurrent.ConcurrentMap;
import org.renvano.grid.logger.GridLogger;
import java.util.Collection;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.product.GridProduct;
import org.jetbrains.annotations.Nullable;

public interface Grid extends GridProjection {
    /** @return Grid (node) name, {@code null} for the default grid. */
    @Nullable public String name();

    public GridRichNode localNode();

    public GridConfiguration configuration();

    public GridProduct product();

    @Nullable public <K, V> GridCache<K, V> cache(@Nullable String name);

    public Collection<GridCache<?, ?>> caches();

    /** @return Mongo API of the node, {@code null} if its configuration has no Mongo configuration. */
    @Nullable public org.renvano.grid.mongo.GridMongo mongo();

    /** @return Events of the local node. */
    public GridEvents events();

    /** @return Map of values that this node keeps for its jobs. */
    public <K, V> ConcurrentMap<K, V> nodeLocalMap();

    /** @return Local scheduler. */
    public GridScheduler scheduler();

    /** @return Logger of the node. */
    public GridLogger log();
}
