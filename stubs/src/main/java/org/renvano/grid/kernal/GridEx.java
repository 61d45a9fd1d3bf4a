/* Stand-in for the grid kernel's extended (internal) grid interface. */
package org.renvano.grid.kernal;

import org.renvano.grid.Grid;
import org.renvano.grid.dr.GridDr;
import org.renvano.grid.kernal.processors.cache.GridCacheAdapter;
import org.jetbrains.annotations.Nullable;

public interface GridEx extends Grid {
    /** @return The node's cache of this name, with its internal members; {@code null} if none. */
    @Nullable public <K, V> GridCacheAdapter<K, V> cachex(@Nullable String name);

    /** @return Data center replication of the node, {@code null} if the node runs no DR processor. */
    @Nullable public GridDr dr();
}
