/*
 * Stand-in for the grid kernel's GridCachePreloadMode (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.cache;

/** Cache preload modes. */
public enum GridCachePreloadMode {
    NONE,
    SYNC,
    ASYNC
}
