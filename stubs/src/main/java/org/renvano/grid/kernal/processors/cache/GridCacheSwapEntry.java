/* Stand-in for the grid kernel's swapped-out cache entry (kernel cache internals; the stand-in swaps nothing). */
package org.renvano.grid.kernal.processors.cache;

public interface GridCacheSwapEntry<V> {
    V value();
    byte[] valueBytes();
    long ttl();
    long expireTime();
    GridCacheVersion version();
}
