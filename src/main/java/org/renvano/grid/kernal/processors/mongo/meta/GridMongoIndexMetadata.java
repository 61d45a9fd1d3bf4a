package org.renvano.grid.kernal.processors.mongo.meta;

import java.io.Serializable;

import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil._ID_KEY;

/**
 * Metadata of one index of a collection, kept in the meta cache.
 */
public class GridMongoIndexMetadata implements Serializable {
    /** The index on {@code _id} every collection starts with. */
    public static final GridMongoIndexMetadata ID_IDX_META = new GridMongoIndexMetadata("_id_", _ID_KEY, false, false,
        false);

    /** Index name. */
    private final String idxName;

    /** Key definition. */
    private final GridMongoIndexDescriptor keyDef;

    /** Index is the shard key. */
    private final boolean shardIdx;

    /** Index is built in the background. */
    private final boolean createAsync;

    /** Documents without the indexed field are skipped. */
    private final boolean sparse;

    /** Name of the index this one replaces (re-index), or {@code null}. */
    private final String replacedIdxName;

    /**
     * @param idxName Index name.
     * @param keyDef Key definition.
     * @param shardIdx Index is the shard key.
     * @param createAsync Index is built in the background.
     * @param sparse Sparse index.
     */
    public GridMongoIndexMetadata(String idxName, GridMongoIndexDescriptor keyDef, boolean shardIdx,
        boolean createAsync, boolean sparse) {
        this(idxName, keyDef, shardIdx, createAsync, sparse, null);
    }

    /**
     * @param idxName Index name.
     * @param keyDef Key definition.
     * @param shardIdx Index is the shard key.
     * @param createAsync Index is built in the background.
     * @param sparse Sparse index.
     * @param replacedIdxName Name of the index this one replaces, or {@code null}.
     */
    public GridMongoIndexMetadata(String idxName, GridMongoIndexDescriptor keyDef, boolean shardIdx,
        boolean createAsync, boolean sparse, @Nullable String replacedIdxName) {
        this.idxName = idxName;
        this.keyDef = keyDef;
        this.shardIdx = shardIdx;
        this.createAsync = createAsync;
        this.sparse = sparse;
        this.replacedIdxName = replacedIdxName;
    }

    /** @return Index name. */
    public String indexName() {
        return idxName;
    }

    /** @return Key definition. */
    public GridMongoIndexDescriptor keyDefinition() {
        return keyDef;
    }

    /** @return Index is the shard key. */
    public boolean shardIndex() {
        return shardIdx;
    }

    /** @return Index is built in the background. */
    public boolean createAsync() {
        return createAsync;
    }

    /** @return Sparse index. */
    public boolean sparse() {
        return sparse;
    }

    /** @return Name of the index this one replaces, or {@code null}. */
    @Nullable public String replacedIndexName() {
        return replacedIdxName;
    }

    /** {@inheritDoc} */
    @Override public boolean equals(Object o) {
        return o instanceof GridMongoIndexMetadata && F.eq(idxName, ((GridMongoIndexMetadata)o).idxName) &&
            F.eq(keyDef, ((GridMongoIndexMetadata)o).keyDef);
    }

    /** {@inheritDoc} */
    @Override public int hashCode() {
        return idxName.hashCode();
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoIndexMetadata.class, this);
    }
}
