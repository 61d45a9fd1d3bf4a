/* Stand-in for the grid kernel's cache query facade. */
package org.renvano.grid.cache.query;

import java.util.List;

public interface GridCacheQueries<K, V> {
    /** @return SQL query whose rows are lists of field values. */
    public GridCacheQuery<List<?>> createSqlFieldsQuery(String qry);

    /** @return Continuous query over the cache's updates. */
    public GridCacheContinuousQuery<K, V> createContinuousQuery();
}
