/* Stand-in for the grid kernel's sender cache entry filter (entries it rejects are not replicated) (public DR API). */
package org.renvano.grid.dr.cache.sender;

public interface GridDrSenderCacheEntryFilter<K, V> {
    boolean accept(GridDrSenderCacheEntry<K, V> entry);
}
