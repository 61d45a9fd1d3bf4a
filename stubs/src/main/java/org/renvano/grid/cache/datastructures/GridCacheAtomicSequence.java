/*
 * Stand-in for the grid kernel's GridCacheAtomicSequence (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.cache.datastructures;

/** Cache-wide sequence of longs. */
public interface GridCacheAtomicSequence {
    public long incrementAndGet();

    public long get();
}
