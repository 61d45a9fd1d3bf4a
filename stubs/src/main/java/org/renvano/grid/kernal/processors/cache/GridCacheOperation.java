/*
 * Stand-in for the grid kernel's GridCacheOperation (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.kernal.processors.cache;

/** Kind of a cache entry operation. */
public enum GridCacheOperation {
    READ,
    CREATE,
    UPDATE,
    DELETE
}
