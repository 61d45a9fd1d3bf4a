/*
 * Stand-in for the grid kernel's GridCacheWriteSynchronizationMode (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.cache;

/** Cache write synchronization modes. */
public enum GridCacheWriteSynchronizationMode {
    FULL_SYNC,
    FULL_ASYNC,
    PRIMARY_SYNC
}
