/*
 * Serializable holder of a single range ID, written and read as one long through Externalizable.
 */
package org.renvano.grid.kernal.processors.mongo.cache;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Range stub object.
 */
public class GridMongoRangeStub implements Externalizable {
    private long rangeId;

    /**
     * Default constructor.
     */
    public GridMongoRangeStub() {
        // No-op.
    }

    /**
     * @param rangeId Range ID.
     */
    public GridMongoRangeStub(long rangeId) {
        this.rangeId = rangeId;
    }

    /**
     * @return Range ID.
     */
    public long rangeId() {
        return rangeId;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        // The wire form is exactly eight bytes; readExternal restores them into an instance made
        // by the no-argument constructor.
        out.writeLong(rangeId);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        rangeId = in.readLong();
    }
}
