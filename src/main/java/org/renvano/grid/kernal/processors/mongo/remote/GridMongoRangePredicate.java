/*
 * Filters cache keys by range: a key passes when its range ID is in a list of range IDs. The list
 * is serialized as is, so the predicate can be sent to another node and applied there.
 */
package org.renvano.grid.kernal.processors.mongo.remote;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.typedef.P1;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.util.GridLongList;

/**
 * Accepts cache keys belonging to the given ranges.
 */
public class GridMongoRangePredicate extends P1<GridMongoCacheKey> implements Externalizable {
    private GridLongList rangeIds;

    /**
     * Empty constructor for {@link Externalizable}.
     */
    public GridMongoRangePredicate() {
        // No-op.
    }

    /**
     * @param rangeIds Range IDs.
     */
    public GridMongoRangePredicate(GridLongList rangeIds) {
        // The list must be non-null, non-empty and free of duplicates.
        assert rangeIds != null && !rangeIds.isEmpty();
        assert rangeIds.distinct();

        this.rangeIds = rangeIds;
    }

    /**
     * @return Range IDs.
     */
    public GridLongList rangeIds() {
        return rangeIds;
    }

    /** {@inheritDoc} */
    @Override public boolean apply(GridMongoCacheKey e) {
        // Keys whose range ID is not in the list are rejected.
        return rangeIds.contains(e.rangeId());
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        rangeIds.writeExternal(out);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        // A fresh list is needed because the no-arg constructor leaves rangeIds null; the
        // constructor's assertions are not checked on this path.
        rangeIds = new GridLongList();

        rangeIds.readExternal(in);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoRangePredicate.class, this);
    }
}
