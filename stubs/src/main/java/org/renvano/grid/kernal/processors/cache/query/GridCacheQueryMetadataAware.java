/* Stand-in for the grid kernel's query future that tells the result columns. */
package org.renvano.grid.kernal.processors.cache.query;

import java.util.List;
import org.renvano.grid.GridFuture;

public interface GridCacheQueryMetadataAware {
    /** @return Result columns; {@code null} in the future if the query failed. */
    public GridFuture<List<GridQueryFieldMetadata>> metadata();
}
