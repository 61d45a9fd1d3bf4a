/* Stand-in for the grid kernel's internal cache entry (kernel cache internals). */
package org.renvano.grid.kernal.processors.cache;

public interface GridCacheEntryEx<K, V> {
    /** @return {@code True} for the kernel's own entries (none in the stand-in). */
    boolean isInternal();

    /** @return Entry info, {@code null} if the entry is gone. */
    GridCacheEntryInfo<K, V> info();
}
