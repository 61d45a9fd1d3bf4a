/* Stand-in for the grid kernel's data loader updater for DR entries: puts entries with a value, removes the others (kernel API). */
package org.renvano.grid.kernal.processors.dr;

import java.util.Collection;
import java.util.Map;
import org.renvano.grid.GridException;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.dataload.GridDataLoadCacheUpdater;

public class GridDrDataLoadCacheUpdater<K, V> implements GridDataLoadCacheUpdater<K, V> {
    @Override public void update(GridCache<K, V> cache, Collection<Map.Entry<K, V>> entries) throws GridException {
        for (Map.Entry<K, V> e : entries) {
            V val = e.getValue();
            if (val == null)
                cache.removex(e.getKey());
            else
                cache.putx(e.getKey(), val);
        }
    }
}
