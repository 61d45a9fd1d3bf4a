/* Stand-in for the grid kernel's cache query. */
package org.renvano.grid.cache.query;

import org.renvano.grid.GridProjection;

public interface GridCacheQuery<T> {
    public GridCacheQuery<T> pageSize(int pageSize);

    /** Runs the query over the caches of these nodes. */
    public GridCacheQuery<T> projection(GridProjection prj);

    public GridCacheQueryFuture<T> execute();
}
