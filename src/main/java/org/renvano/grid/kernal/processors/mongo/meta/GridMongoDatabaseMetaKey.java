package org.renvano.grid.kernal.processors.mongo.meta;

import java.io.Serializable;
import java.util.Arrays;

import org.renvano.grid.typedef.internal.S;

import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.string;

/**
 * Meta cache key of a database: its name.
 */
public class GridMongoDatabaseMetaKey implements Serializable {
    /** Database name. */
    private final byte[] name;

    /**
     * @param name Database name.
     */
    public GridMongoDatabaseMetaKey(byte[] name) {
        this.name = name;
    }

    /** @return Database name. */
    public byte[] name() {
        return name;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        return o instanceof GridMongoDatabaseMetaKey && Arrays.equals(name, ((GridMongoDatabaseMetaKey)o).name);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return Arrays.hashCode(name);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoDatabaseMetaKey.class, this, "name", string(name));
    }
}
