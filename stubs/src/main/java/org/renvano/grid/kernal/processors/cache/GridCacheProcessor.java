/* Stand-in for the grid kernel's cache processor: the node's caches, made from the configuration. */
package org.renvano.grid.kernal.processors.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import org.renvano.grid.GridException;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.GridProcessorAdapter;
import org.jetbrains.annotations.Nullable;

public class GridCacheProcessor extends GridProcessorAdapter {
    private final Map<String, GridCacheAdapter<?, ?>> caches = new LinkedHashMap<>();

    public GridCacheProcessor(GridKernalContext ctx) {
        super(ctx);
    }

    @Override public void start() throws GridException {
        GridCacheConfiguration[] cfgs = ctx.config().getCacheConfiguration();

        if (cfgs != null)
            for (GridCacheConfiguration cfg : cfgs) {
                if (caches.containsKey(cfg.getName()))
                    throw new GridException("Duplicate cache name found (check configuration and assign unique " +
                        "name to each cache): " + cfg.getName());

                caches.put(cfg.getName(), new GridCacheAdapter<>(ctx, new GridCacheConfiguration(cfg)));
            }
    }

    @Nullable public <K, V> GridCacheAdapter<K, V> internalCache(@Nullable String name) {
        return (GridCacheAdapter<K, V>)caches.get(name);
    }

    @Nullable public <K, V> GridCache<K, V> cache(@Nullable String name) {
        return internalCache(name);
    }

    public Collection<GridCache<?, ?>> caches() {
        return new ArrayList<GridCache<?, ?>>(caches.values());
    }
}
