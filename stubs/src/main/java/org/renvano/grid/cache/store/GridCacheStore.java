/*
 * Stand-in for the grid kernel's cache store (persistent storage behind a cache), as far as loading
 * a cache from it goes.
 */
package org.renvano.grid.cache.store;

import org.renvano.grid.GridException;
import org.renvano.grid.lang.GridBiPredicate;

/**
 * Cache store.
 */
public interface GridCacheStore<K, V> {
    /**
     * Loads all entries of the store.
     *
     * @param c Receives each loaded key and value (returns whether it was taken).
     * @param args Arguments of the load.
     */
    public void loadCache(GridBiPredicate<K, V> c, Object... args) throws GridException;
}
