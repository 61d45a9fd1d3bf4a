/* Stand-in for the grid kernel's cache manager base: the life cycle a cache calls on each of its managers (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.GridException;
import org.renvano.grid.logger.GridLogger;

public abstract class GridCacheManagerAdapter<K, V> {
    protected GridCacheContext<K, V> cctx;

    protected GridLogger log;

    public final void start(GridCacheContext<K, V> cctx) throws GridException {
        this.cctx = cctx;
        log = cctx.logger(getClass());
        start0();
    }

    protected void start0() throws GridException { }

    public final void stop(boolean cancel) {
        stop0(cancel);
    }

    protected void stop0(boolean cancel) { }

    public final void onKernalStart() throws GridException { onKernalStart0(); }

    protected void onKernalStart0() throws GridException { }

    public final void onKernalStop(boolean cancel) { onKernalStop0(cancel); }

    protected void onKernalStop0(boolean cancel) { }
}
