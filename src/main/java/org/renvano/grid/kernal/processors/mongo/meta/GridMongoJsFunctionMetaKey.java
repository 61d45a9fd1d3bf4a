package org.renvano.grid.kernal.processors.mongo.meta;

import java.io.Serializable;

/**
 * Meta cache key of a stored JavaScript function: its name.
 */
public class GridMongoJsFunctionMetaKey implements Serializable {
    /** Function name. */
    private final String name;

    /**
     * @param name Function name.
     */
    public GridMongoJsFunctionMetaKey(String name) {
        this.name = name;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        return o instanceof GridMongoJsFunctionMetaKey && name.equals(((GridMongoJsFunctionMetaKey)o).name);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return name.hashCode();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return "GridMongoJsFunctionMetaKey [name=" + name + ']';
    }
}
