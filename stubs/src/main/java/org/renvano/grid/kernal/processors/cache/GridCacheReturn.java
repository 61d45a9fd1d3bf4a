/*
 * Stand-in for the grid kernel's GridCacheReturn (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.kernal.processors.cache;

/** Result of a conditional cache operation: whether it applied, and the value found. */
public class GridCacheReturn<V> {
    private final V val;

    private final boolean success;

    public GridCacheReturn(V val, boolean success) {
        this.val = val;
        this.success = success;
    }

    public V value() {
        return val;
    }

    public boolean success() {
        return success;
    }
}
