/* Stand-in for the grid kernel's data loader cache updater: writes a batch of loaded entries into a cache (kernel API). */
package org.renvano.grid.dataload;

import java.util.Collection;
import java.util.Map;
import org.renvano.grid.GridException;
import org.renvano.grid.cache.GridCache;

public interface GridDataLoadCacheUpdater<K, V> {
    void update(GridCache<K, V> cache, Collection<Map.Entry<K, V>> entries) throws GridException;
}
