/*
 * Wraps a namespace byte array as a serializable key whose equality and hash follow the array
 * contents rather than array identity.
 */
package org.renvano.grid.kernal.processors.mongo.cache;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;

import org.renvano.grid.typedef.internal.U;

/**
 * Load key for MongoDB.
 */
public class GridMongoLoadKey implements Externalizable {
    /** Namespace. */
    private byte[] ns;

    /**
     * Default constructor.
     */
    public GridMongoLoadKey() {
        //No-op.
    }

    /**
     * @param ns Namespace.
     */
    public GridMongoLoadKey(byte[] ns) {
        // Null is rejected only with assertions enabled; the array is kept as passed, not copied.
        assert ns != null;

        this.ns = ns;
    }

    /**
     * @return Namespace.
     */
    public byte[] namespace() {
        return ns;
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        U.writeByteArray(out, ns);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        ns = U.readByteArray(in);
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        if (this == o) return true;

        // Requires the exact same class, so a subclass instance never equals this key.
        if (o == null || getClass() != o.getClass()) return false;

        GridMongoLoadKey that = (GridMongoLoadKey)o;

        // Two keys built from separate arrays holding the same bytes are equal and, through
        // Arrays.hashCode, hash alike.
        return Arrays.equals(ns, that.ns);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return Arrays.hashCode(ns);
    }
}
