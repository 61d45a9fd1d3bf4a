/* Stand-in for the grid kernel's cache entry. */
package org.renvano.grid.cache;

import java.util.Map;

public interface GridCacheEntry<K, V> extends Map.Entry<K, V> {

    /** @return Estimated bytes the entry takes (its key and value serialized). */
    public int memorySize();

    /** @return Whether this node holds the entry as a backup copy. */
    public boolean backup();

    /**
     * Evicts the entry from this node's memory.
     *
     * @return Whether it was evicted.
     */
    public boolean evict();
}
