/* Stand-in for the grid kernel's continuous query: registered with the cache while executing, told of each update (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

import java.util.AbstractMap;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import org.renvano.grid.cache.query.GridCacheContinuousQuery;
import org.renvano.grid.lang.GridBiPredicate;

public class GridCacheContinuousQueryAdapter<K, V> implements GridCacheContinuousQuery<K, V> {
    private final GridCacheAdapter<K, V> cache;
    private GridBiPredicate<java.util.UUID, Collection<Map.Entry<K, V>>> cb;

    public GridCacheContinuousQueryAdapter(GridCacheAdapter<K, V> cache) { this.cache = cache; }

    @Override public void callback(GridBiPredicate<java.util.UUID, Collection<Map.Entry<K, V>>> cb) { this.cb = cb; }

    @Override public void execute() { cache.addQuery(this); }

    @Override public void close() { cache.removeQuery(this); }

    void onUpdate(K key, V val) {
        Map.Entry<K, V> e = new AbstractMap.SimpleImmutableEntry<>(key, val);
        cb.apply(cache.context().localNodeId(), Collections.singletonList(e));
    }
}
