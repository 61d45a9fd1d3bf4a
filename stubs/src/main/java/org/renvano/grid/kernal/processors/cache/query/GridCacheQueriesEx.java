/* Stand-in for the grid kernel's internal cache query facade. */
package org.renvano.grid.kernal.processors.cache.query;

import java.util.Collection;
import java.util.List;
import org.renvano.grid.GridException;
import org.renvano.grid.cache.query.GridCacheQueries;
import org.renvano.grid.cache.query.GridCacheQuery;

public interface GridCacheQueriesEx<K, V> extends GridCacheQueries<K, V> {
    /** @return SQL fields query; with {@code incMeta} its future also tells the columns. */
    public GridCacheQuery<List<?>> createSqlFieldsQuery(String qry, boolean incMeta);

    /** @return SQL metadata of the cache: its value types and their fields. */
    public Collection<GridCacheSqlMetadata> sqlMetadata() throws GridException;
}
