package org.renvano.grid.kernal.processors.mongo.meta;

import java.io.Serializable;
import java.util.Collection;

import org.renvano.grid.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.string;

/**
 * Metadata of a collection, kept in the meta cache under its namespace key. Immutable: every change
 * puts a new object.
 */
public class GridMongoCollectionMetadata implements Serializable {
    /** Namespace ({@code db.collection}). */
    private final byte[] name;

    /** Collection ID. */
    private final long id;

    /** Data cache name. */
    private final String cacheName;

    /** Compressed field names. */
    private final boolean compress;

    /** Range map, {@code null} until the shard key is set. */
    private final GridMongoRangeMap rangeMap;

    /** Indexes. */
    private final Collection<GridMongoIndexMetadata> indices;

    /** Load status: 0 loaded, 1 loading, 2 loading failed. */
    private final int loadStatus;

    /**
     * @param name Namespace.
     * @param id Collection ID.
     * @param cacheName Data cache name.
     * @param compress Compressed field names.
     * @param rangeMap Range map.
     * @param indices Indexes.
     * @param loadStatus Load status.
     */
    public GridMongoCollectionMetadata(byte[] name, long id, String cacheName, boolean compress,
        @Nullable GridMongoRangeMap rangeMap, Collection<GridMongoIndexMetadata> indices, int loadStatus) {
        this.name = name;
        this.id = id;
        this.cacheName = cacheName;
        this.compress = compress;
        this.rangeMap = rangeMap;
        this.indices = indices;
        this.loadStatus = loadStatus;
    }

    /** @return Namespace. */
    public byte[] name() {
        return name;
    }

    /** @return Collection ID. */
    public long id() {
        return id;
    }

    /** @return Data cache name. */
    public String cacheName() {
        return cacheName;
    }

    /** @return Compressed field names. */
    public boolean compress() {
        return compress;
    }

    /** @return Range map or {@code null}. */
    @Nullable public GridMongoRangeMap rangeMap() {
        return rangeMap;
    }

    /** @return Shard key definition (the range map's), or {@code null} when not set. */
    @Nullable public GridMongoIndexDescriptor shardKey() {
        return rangeMap != null ? rangeMap.shardKeyDefinition() : null;
    }

    /** @return Indexes. */
    public Collection<GridMongoIndexMetadata> indices() {
        return indices;
    }

    /** @return Load status. */
    public int loadStatus() {
        return loadStatus;
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoCollectionMetadata.class, this, "name", string(name));
    }
}
