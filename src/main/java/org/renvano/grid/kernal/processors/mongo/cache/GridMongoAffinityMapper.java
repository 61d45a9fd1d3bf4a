package org.renvano.grid.kernal.processors.mongo.cache;

import org.renvano.grid.cache.affinity.GridCacheAffinityMapper;

/**
 * Key affinity mapper that maps key to range identifier.
 *
 */
public class GridMongoAffinityMapper implements GridCacheAffinityMapper {
    /** {@inheritDoc} */
    @Override public Object affinityKey(Object key) {
        // Keys carrying a range ID are colocated by that ID; any other key is its own affinity
        // key.
        if (key instanceof GridMongoRangeIdAware)
            return ((GridMongoRangeIdAware) key).rangeId();

        return key;
    }

    /** {@inheritDoc} */
    @Override public void reset() {
        // No-op.
    }
}
