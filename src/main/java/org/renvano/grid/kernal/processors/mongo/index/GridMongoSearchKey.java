package org.renvano.grid.kernal.processors.mongo.index;

import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;

/**
 * Basic key used for index search.
 *
 */
public abstract class GridMongoSearchKey {
    /**
     * @param fieldIdx Field index.
     * @return Value.
     */
    public abstract GridMongoValue fieldValue(int fieldIdx);

    /**
     * @return Field count.
     */
    public abstract int fields();

    /**
     * @param fieldIdx Field index.
     * @return Comparable value.
     */
    public abstract GridMongoValueAdapter comparableValue(int fieldIdx);

    /** {@inheritDoc} */
    @Override public boolean equals(Object obj) {
        // Search keys have no equality of their own and are compared through their field values.
        // Subclasses that need equals must override it.
        throw new UnsupportedOperationException();
    }
}
