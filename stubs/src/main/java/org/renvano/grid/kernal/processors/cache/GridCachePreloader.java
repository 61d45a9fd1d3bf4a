/* Stand-in for the grid kernel's cache preloader: a node's cache is local and complete at start, so preloading is always done (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.GridFuture;
import org.renvano.grid.util.future.GridFinishedFuture;

public class GridCachePreloader {
    private final GridFuture<?> syncFut = new GridFinishedFuture<>();

    public GridFuture<?> syncFuture() { return syncFut; }

    // Mongo members.

    /** Predicate an entry must pass to be preloaded (kept for when entries are preloaded from other nodes). */
    private volatile org.renvano.grid.lang.GridPredicate<?> preloadPred;

    public void preloadPredicate(org.renvano.grid.lang.GridPredicate<?> p) {
        preloadPred = p;
    }
}
