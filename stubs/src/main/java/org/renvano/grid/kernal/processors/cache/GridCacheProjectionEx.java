/*
 * Stand-in for the grid kernel's GridCacheProjectionEx (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.kernal.processors.cache;

import org.renvano.grid.GridException;
import org.renvano.grid.cache.GridCacheProjection;
import org.jetbrains.annotations.Nullable;

/** Internal cache projection: conditional operations that report what they found. */
public interface GridCacheProjectionEx<K, V> extends GridCacheProjection<K, V> {
    /** Removes the entry if its value is {@code old}. */
    public GridCacheReturn<V> removex(K key, @Nullable V old) throws GridException;

    /** Replaces the entry's value with {@code val} if its value is {@code old}. */
    public GridCacheReturn<V> replacex(K key, @Nullable V old, @Nullable V val) throws GridException;
}
