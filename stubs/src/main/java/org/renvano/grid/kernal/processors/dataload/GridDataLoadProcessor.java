/* Stand-in for the grid kernel's data load processor: data loaders that write batches into the node's caches in its thread pool (kernel API). */
package org.renvano.grid.kernal.processors.dataload;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.dataload.GridDataLoadCacheUpdater;
import org.renvano.grid.dataload.GridDataLoader;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.util.future.GridFutureAdapter;

public class GridDataLoadProcessor {
    private final GridKernalContext ctx;

    public GridDataLoadProcessor(GridKernalContext ctx) { this.ctx = ctx; }

    public <K, V> GridDataLoader<K, V> dataLoader(final String cacheName) {
        return new GridDataLoader<K, V>() {
            private volatile GridDataLoadCacheUpdater<K, V> updater = new GridDataLoadCacheUpdater<K, V>() {
                @Override public void update(GridCache<K, V> cache, Collection<Map.Entry<K, V>> entries)
                    throws GridException {
                    for (Map.Entry<K, V> e : entries)
                        cache.putx(e.getKey(), e.getValue());
                }
            };

            private volatile boolean closed;

            @Override public String cacheName() { return cacheName; }

            @Override public void perNodeBufferSize(int bufSize) { }

            @Override public void perNodeParallelLoadOperations(int parallelOps) { }

            @Override public void autoFlushFrequency(long autoFlushFreq) { }

            @Override public void updater(GridDataLoadCacheUpdater<K, V> updater) { this.updater = updater; }

            @Override public GridFuture<?> addData(Collection<? extends Map.Entry<K, V>> entries) {
                final GridFutureAdapter<Object> fut = new GridFutureAdapter<>();
                final Collection<Map.Entry<K, V>> batch = new ArrayList<Map.Entry<K, V>>(entries);

                if (closed) {
                    fut.onDone(new GridException("Data loader has been closed: " + cacheName));

                    return fut;
                }

                ctx.executor().execute(new Runnable() {
                    @Override public void run() {
                        GridCache<K, V> cache = ctx.cache().cache(cacheName);

                        try {
                            if (cache == null)
                                throw new GridException("Failed to load data, cache is not configured on this " +
                                    "node: " + cacheName);

                            updater.update(cache, batch);

                            fut.onDone((Object)null);
                        }
                        catch (GridException | RuntimeException e) {
                            fut.onDone(e);
                        }
                    }
                });

                return fut;
            }

            @Override public void close(boolean cancel) { closed = true; }

            @Override public void close() { close(false); }
        };
    }
}
