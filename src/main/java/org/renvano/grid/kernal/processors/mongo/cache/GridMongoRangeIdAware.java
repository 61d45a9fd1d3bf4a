/*
 * Exposes a range ID; GridMongoAffinityMapper returns it as a key's affinity key.
 */
package org.renvano.grid.kernal.processors.mongo.cache;

public interface GridMongoRangeIdAware {
    /**
     * @return Range ID.
     */
    public long rangeId();
}
