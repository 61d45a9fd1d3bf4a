/*
 * Stand-in for the grid kernel's GridCacheAffinityMapper (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.cache.affinity;

/** Maps a cache key to the key its affinity (node placement) is computed from. */
public interface GridCacheAffinityMapper {
    public Object affinityKey(Object key);

    public void reset();
}
