/* Stand-in for the grid kernel's continuous query: a callback told of each update of the cache (kernel API). */
package org.renvano.grid.cache.query;

import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import org.renvano.grid.GridException;
import org.renvano.grid.lang.GridBiPredicate;

public interface GridCacheContinuousQuery<K, V> extends AutoCloseable {
    /** @param cb Gets the ID of the node that saw the updates and the updated entries (value {@code null} if removed). */
    void callback(GridBiPredicate<UUID, Collection<Map.Entry<K, V>>> cb);

    void execute() throws GridException;

    @Override void close() throws GridException;
}
