/* Stand-in: the short name of the grid kernel's cache utilities (GridCacheUtils). */
package org.renvano.grid.typedef.internal;

import org.renvano.grid.kernal.processors.cache.GridCacheUtils;

public class CU extends GridCacheUtils {
    private CU() {
        // No-op.
    }
}
