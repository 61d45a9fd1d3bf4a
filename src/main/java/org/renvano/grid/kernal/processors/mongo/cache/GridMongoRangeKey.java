/*
 * Names one range in a collection by the pair of collection ID and range ID.
 * GridMongoAffinityMapper maps it to its range ID, as it does GridMongoCacheKey, so a range key
 * and the item keys of that range share one affinity key.
 */
package org.renvano.grid.kernal.processors.mongo.cache;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.typedef.internal.S;

public class GridMongoRangeKey implements Externalizable, GridMongoRangeIdAware {
    private long colId;

    private long rangeId;

    public GridMongoRangeKey() {
        // No-op.
    }

    /**
     *
     * @param colId Collection ID.
     * @param rangeId Range ID.
     */
    public GridMongoRangeKey(long colId, long rangeId) {
        this.colId = colId;
        this.rangeId = rangeId;
    }

    /** {@inheritDoc} */
    @Override public long rangeId() {
        return rangeId;
    }

    /**
     * @return Collection ID.
     */
    public long collectionId() {
        return colId;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // Writes collection ID then range ID as two longs; readExternal must read them in the same
        // order.
        out.writeLong(colId);
        out.writeLong(rangeId);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        colId = in.readLong();
        rangeId = in.readLong();
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if (this == o)
            return true;

        // Exact class match, so a GridMongoCacheKey with equal IDs never equals a range key.
        if (o == null || getClass() != o.getClass())
            return false;

        GridMongoRangeKey that = (GridMongoRangeKey)o;

        return colId == that.colId && rangeId == that.rangeId;
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        // Same long folding as GridMongoCacheKey: colId 3 and rangeId 7 give 31 * 3 + 7 = 100.
        int res = (int)(colId ^ (colId >>> 32));

        res = 31 * res + (int)(rangeId ^ (rangeId >>> 32));

        return res;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoRangeKey.class, this);
    }
}
