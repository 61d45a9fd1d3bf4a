/* Stand-in for the grid kernel's data loader: loads batches of entries into a cache (kernel API). */
package org.renvano.grid.dataload;

import java.util.Collection;
import java.util.Map;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;

public interface GridDataLoader<K, V> extends AutoCloseable {
    String cacheName();

    void perNodeBufferSize(int bufSize);

    void perNodeParallelLoadOperations(int parallelOps);

    void autoFlushFrequency(long autoFlushFreq);

    void updater(GridDataLoadCacheUpdater<K, V> updater);

    /** @return Future done when the entries are in the cache. */
    GridFuture<?> addData(Collection<? extends Map.Entry<K, V>> entries);

    void close(boolean cancel) throws GridException;

    @Override void close() throws GridException;
}
