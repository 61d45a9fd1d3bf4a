/* Stand-in for the grid kernel's cache entry. */
package org.renvano.grid.cache;

import java.util.Map;

public interface GridCacheEntry<K, V> extends Map.Entry<K, V> {
}
