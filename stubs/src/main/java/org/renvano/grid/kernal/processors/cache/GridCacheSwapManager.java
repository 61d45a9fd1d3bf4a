/* Stand-in for the grid kernel's cache swap manager: the stand-in keeps all entries in memory, so there is no swap or off-heap space (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import java.util.Map;
import org.renvano.grid.util.lang.GridCloseableIterator;

public class GridCacheSwapManager<K, V> {
    public void addSwapListener(int part, GridCacheSwapListener<K, V> lsnr) { }

    public void removeSwapListener(int part, GridCacheSwapListener<K, V> lsnr) { }

    public void addOffHeapListener(int part, GridCacheSwapListener<K, V> lsnr) { }

    public void removeOffHeapListener(int part, GridCacheSwapListener<K, V> lsnr) { }

    /** @return Iterator over the partition's swapped entries, {@code null} as nothing is swapped. */
    public GridCloseableIterator<Map.Entry<byte[], GridCacheSwapEntry<V>>> iterator(int part) { return null; }
}
