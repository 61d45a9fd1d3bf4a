/* Stand-in for the grid kernel's cache utilities (CU names it). */
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.GridConfiguration;
import org.jetbrains.annotations.Nullable;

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
}
