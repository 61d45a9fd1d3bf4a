/* Stand-in for the grid kernel's entry seen by a sender cache entry filter (public DR API). */
package org.renvano.grid.dr.cache.sender;

public interface GridDrSenderCacheEntry<K, V> {
    K key();
    V value();
    byte dataCenterId();
}
