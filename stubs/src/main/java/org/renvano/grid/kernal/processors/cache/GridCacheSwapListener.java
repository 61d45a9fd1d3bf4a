/* Stand-in for the grid kernel's listener of entries read back from swap (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

public interface GridCacheSwapListener<K, V> {
    void onEntryUnswapped(int part, K key, byte[] keyBytes, V val, byte[] valBytes, GridCacheVersion ver, long ttl,
        long expireTime);
}
