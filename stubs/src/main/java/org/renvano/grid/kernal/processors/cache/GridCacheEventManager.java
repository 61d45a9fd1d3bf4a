/* Stand-in for the grid kernel's cache event manager: local event listeners of a cache (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.managers.eventstorage.GridLocalEventListener;

public class GridCacheEventManager {
    private final GridKernalContext ctx;

    public GridCacheEventManager(GridKernalContext ctx) { this.ctx = ctx; }

    public void addListener(GridLocalEventListener lsnr, int... types) { ctx.event().addLocalEventListener(lsnr, types); }

    public void removeListener(GridLocalEventListener lsnr) { ctx.event().removeLocalEventListener(lsnr); }
}
