package org.renvano.grid.kernal.processors.mongo.meta;

import java.io.Serializable;

import org.renvano.grid.typedef.internal.S;

/**
 * Meta cache key of an index: collection ID and index name.
 */
public class GridMongoIndexMetaKey implements Serializable {
    /** Collection ID. */
    private final long colId;

    /** Index name. */
    private final String idxName;

    /**
     * @param colId Collection ID.
     * @param idxName Index name.
     */
    public GridMongoIndexMetaKey(long colId, String idxName) {
        this.colId = colId;
        this.idxName = idxName;
    }

    /** @return Collection ID. */
    public long collectionId() {
        return colId;
    }

    /** @return Index name. */
    public String indexName() {
        return idxName;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        return o instanceof GridMongoIndexMetaKey && ((GridMongoIndexMetaKey)o).colId == colId &&
            ((GridMongoIndexMetaKey)o).idxName.equals(idxName);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return 31 * (int)(colId ^ (colId >>> 32)) + idxName.hashCode();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoIndexMetaKey.class, this);
    }
}
