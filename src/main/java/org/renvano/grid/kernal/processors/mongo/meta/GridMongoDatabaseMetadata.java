package org.renvano.grid.kernal.processors.mongo.meta;

import java.io.Serializable;

/**
 * Meta cache value that marks a database as existing.
 */
public class GridMongoDatabaseMetadata implements Serializable {
    /** {@inheritDoc} */
    @Override public String toString() {
        return "GridMongoDatabaseMetadata []";
    }
}
