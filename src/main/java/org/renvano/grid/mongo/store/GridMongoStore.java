package org.renvano.grid.mongo.store;

import org.renvano.grid.GridException;

/**
 * External store that Mongo collections are loaded from (the {@code $renvano: load} command).
 * Optional: set through {@code GridMongoConfiguration.getStore()}, {@code null} by default.
 */
public interface GridMongoStore {
    /**
     * @param db Database name.
     * @param col Collection name.
     * @return Collection of the store.
     * @throws GridException If failed.
     */
    public GridMongoStoreCollection collection(String db, String col) throws GridException;
}
