/* Stand-in for the grid kernel's query future: all rows, or one row after another. */
package org.renvano.grid.cache.query;

import java.util.Collection;
import org.renvano.grid.GridFuture;
import org.jetbrains.annotations.Nullable;

public interface GridCacheQueryFuture<T> extends GridFuture<Collection<T>> {
    /** @return Next row, {@code null} when there is no more. */
    @Nullable public T next();

    public boolean hasNext();
}
