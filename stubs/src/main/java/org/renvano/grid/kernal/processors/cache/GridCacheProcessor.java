/*
 * Stand-in for the grid kernel's cache processor: the node's caches, made from the configuration. A cache with a
 * DR sender configuration gets the DR manager plugged in, and a DR system cache is kept for each cache that a DR
 * sender cache or a sender hub names.
 */
package org.renvano.grid.kernal.processors.cache;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import org.renvano.grid.GridException;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.cache.GridCacheMode;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.GridProcessorAdapter;
import org.renvano.grid.kernal.processors.cache.dr.GridCacheDrManager;
import org.renvano.grid.util.typedef.internal.CU;
import org.jetbrains.annotations.Nullable;

public class GridCacheProcessor extends GridProcessorAdapter {
    /** Class of the DR manager plugged into DR sender caches. */
    private static final String DR_MGR_CLS = "org.renvano.grid.kernal.processors.cache.dr.ent.GridEntCacheDrManager";

    private final Map<String, GridCacheAdapter<?, ?>> caches = new LinkedHashMap<>();

    /** DR managers of the caches. */
    private final Collection<GridCacheManagerAdapter<?, ?>> drMgrs = new ArrayList<>();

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

        startDr();
    }

    /** Creates the DR system caches and plugs the DR manager into DR sender caches. */
    @SuppressWarnings("unchecked")
    private void startDr() throws GridException {
        Collection<String> drCaches = new LinkedHashSet<>();

        for (GridCacheAdapter<?, ?> cache : caches.values())
            if (cache.configuration().getDrSenderConfiguration() != null)
                drCaches.add(cache.name());

        if (ctx.config().getDrSenderHubConfiguration() != null && ctx.config().getDrSenderHubConfiguration().getCacheNames() != null)
            for (String name : ctx.config().getDrSenderHubConfiguration().getCacheNames())
                drCaches.add(name);

        for (String name : drCaches) {
            String sysName = CU.cacheNameForDrSystemCache(name);

            if (!caches.containsKey(sysName)) {
                GridCacheConfiguration sysCfg = new GridCacheConfiguration();

                sysCfg.setName(sysName);
                sysCfg.setCacheMode(GridCacheMode.REPLICATED);

                caches.put(sysName, new GridCacheAdapter<>(ctx, sysCfg));
            }
        }

        for (GridCacheAdapter<?, ?> cache : caches.values()) {
            if (cache.configuration().getDrSenderConfiguration() == null)
                continue;

            GridCacheManagerAdapter<Object, Object> mgr;

            try {
                mgr = (GridCacheManagerAdapter<Object, Object>)Class.forName(DR_MGR_CLS).newInstance();
            }
            catch (ReflectiveOperationException e) {
                throw new GridException("Data center replication is not available in this build (cache: " +
                    cache.name() + ')', e);
            }

            GridCacheContext<Object, Object> cctx = ((GridCacheAdapter<Object, Object>)cache).context();

            cctx.dr((GridCacheDrManager<Object, Object>)mgr);

            mgr.start(cctx);

            drMgrs.add(mgr);
        }
    }

    @Override public void addAttributes(Map<String, Object> attrs) {
        Collection<String> names = new ArrayList<>();

        for (String name : caches.keySet())
            names.add(CU.mask(name));

        attrs.put(CU.ATTR_CACHE_NAMES, names.toArray(new String[names.size()]));
    }

    @Override public void onKernalStart() throws GridException {
        for (GridCacheManagerAdapter<?, ?> mgr : drMgrs)
            mgr.onKernalStart();
    }

    @Override public void onKernalStop(boolean cancel) {
        for (GridCacheManagerAdapter<?, ?> mgr : drMgrs)
            mgr.onKernalStop(cancel);
    }

    @Override public void stop(boolean cancel) {
        for (GridCacheManagerAdapter<?, ?> mgr : drMgrs)
            mgr.stop(cancel);
    }

    /** Raw type: callers cast it to the typed view of the cache they need. */
    @SuppressWarnings("rawtypes")
    @Nullable public GridCacheAdapter internalCache(@Nullable String name) {
        return caches.get(name);
    }

    /** Raw type: callers cast it to the typed view of the cache they need. */
    @SuppressWarnings("rawtypes")
    @Nullable public GridCache cache(@Nullable String name) {
        return internalCache(name);
    }

    /** @return The user's caches (DR system caches are left out). */
    public Collection<GridCache<?, ?>> caches() {
        Collection<GridCache<?, ?>> res = new ArrayList<>();

        for (GridCacheAdapter<?, ?> cache : caches.values())
            if (cache.name() == null || !cache.name().startsWith(CU.DR_SYS_CACHE_PREFIX))
                res.add(cache);

        return res;
    }
}
