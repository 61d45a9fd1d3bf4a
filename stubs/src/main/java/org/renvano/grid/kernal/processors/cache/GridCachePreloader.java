/* Stand-in for the grid kernel's cache preloader: a node's cache is local and complete at start, so preloading is always done (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.GridFuture;
import org.renvano.grid.util.future.GridFinishedFuture;

public class GridCachePreloader {
    private final GridFuture<?> syncFut = new GridFinishedFuture<>();

    public GridFuture<?> syncFuture() { return syncFut; }
}
