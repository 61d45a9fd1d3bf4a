/* Stand-in for the grid kernel's cache utilities (CU names it). */
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.GridConfiguration;
import org.jetbrains.annotations.Nullable;
import java.util.Arrays;
import org.renvano.grid.GridNode;

public class GridCacheUtils {
    protected GridCacheUtils() {
        // No-op.
    }

    /**
     * @return {@code True} if the cache holds GGFS data or metadata. The stand-in kernel runs no GGFS, so no
     *      configured cache is one.
     */
    public static boolean isGgfsCache(GridConfiguration cfg, @Nullable String cacheName) {
        return false;
    }

    // DR members.

    /** Node attribute holding the names of the caches a node runs (String[], default cache masked). */
    public static final String ATTR_CACHE_NAMES = "org.renvano.cache.names";

    /** Prefix of the system cache kept for a data-centre-replicated cache. */
    public static final String DR_SYS_CACHE_PREFIX = "grid-dr-sys-cache-";

    /** @return Cache name usable as a map key ({@code null} for the default cache is masked). */
    public static String mask(@Nullable String cacheName) {
        return cacheName == null ? "<default>" : cacheName;
    }

    /** @return Name of the DR system cache of a cache. */
    public static String cacheNameForDrSystemCache(@Nullable String cacheName) {
        return DR_SYS_CACHE_PREFIX + mask(cacheName);
    }

    /** @return Name of the DR system cache of a cache (older name of {@link #cacheNameForDrSystemCache}). */
    public static String cacheNameForReplicationSystemCache(@Nullable String cacheName) {
        return cacheNameForDrSystemCache(cacheName);
    }

    /** @return Topic of replication requests to sender hubs. */
    public static Object replicationTopicSend() {
        return "DR_TOPIC_SND";
    }

    /** @return Topic of replication responses to the data nodes of a cache. */
    public static Object replicationTopicReceive(@Nullable String cacheName) {
        return "DR_TOPIC_RCV-" + mask(cacheName);
    }

    /** @return {@code True} if the node runs the cache. */
    public static boolean cacheNode(@Nullable String cacheName, GridNode node) {
        String[] names = node.attribute(ATTR_CACHE_NAMES);

        return names != null && Arrays.asList(names).contains(mask(cacheName));
    }

    /** @return The oldest node of the topology that runs the context's cache. */
    public static GridNode oldest(GridCacheContext<?, ?> cctx, long topVer) {
        GridNode res = null;

        for (GridNode n : cctx.discovery().allNodes())
            if (cacheNode(cctx.name(), n) && (res == null || n.order() < res.order()))
                res = n;

        return res != null ? res : cctx.localNode();
    }

    // Mongo members.

    /** @return Whether the cache keeps a near cache on its nodes. */
    public static boolean isNearEnabled(org.renvano.grid.cache.GridCacheConfiguration cfg) {
        return cfg.getCacheMode() == org.renvano.grid.cache.GridCacheMode.PARTITIONED &&
            (cfg.getDistributionMode() == org.renvano.grid.cache.GridCacheDistributionMode.NEAR_PARTITIONED ||
            cfg.getDistributionMode() == org.renvano.grid.cache.GridCacheDistributionMode.NEAR_ONLY);
    }
}
