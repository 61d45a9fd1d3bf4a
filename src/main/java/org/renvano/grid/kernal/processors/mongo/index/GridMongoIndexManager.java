package org.renvano.grid.kernal.processors.mongo.index;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoManager;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.compress.GridMongoCompressedFieldNamesMetadata;
import org.renvano.grid.kernal.processors.mongo.compress.GridMongoCompressedNamesIndex;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.jetbrains.annotations.Nullable;

/**
 * Index manager.
 */
public class GridMongoIndexManager extends GridMongoManager {
    /** Collections. */
    private final ConcurrentHashMap<Long, GridMongoIndexedCollection> collections = new ConcurrentHashMap<>();

    /**
     * Put entry.
     *
     * @param key Key.
     * @param doc Document.
     * @param old Old document.
     * @throws GridException Exception.
     */
    public void put(GridMongoCacheKey key, GridMongoDocument doc, @Nullable GridMongoDocument old)
        throws GridException {
        try {
            // The collection must already exist with metadata. createCollectionIfAbsent sets that
            // up.
            GridMongoIndexedCollection col = collection(key.collectionId());

            assert col != null;
            assert col.documentMetadata() != null;

            // Both entries share the same key. The old entry is passed only when an old document
            // exists.
            col.put(new GridMongoCollectionEntry.OnHeap(key, doc),
                old == null ? null : new GridMongoCollectionEntry.OnHeap(key, old));
        }
        catch (InterruptedException e) {
            // Interruption while updating indexes surfaces as an index update failure.
            throw new GridMongoIndexUpdateException(e);
        }
    }

    /**
     * Removes entry.
     *
     * @param key Key.
     * @param old Expected document.
     * @throws GridException Exception.
     */
    public void remove(GridMongoCacheKey key, GridMongoDocument old) throws GridException {
        GridMongoIndexedCollection col = collection(key.collectionId());

        assert col != null;
        assert col.documentMetadata() != null;

        col.remove(new GridMongoCollectionEntry.OnHeap(key, old));
    }

    /**
     * Drops collection.
     *
     * @param colId Collection id.
     */
    public void dropCollection(long colId) {
        // Removing the collection from the map first means new lookups stop seeing it before its
        // indexes are destroyed.
        GridMongoIndexedCollection rmvd = collections.remove(colId);

        if (rmvd != null)
            for (GridMongoIndex idx : rmvd)
                idx.destroy();
    }

    /**
     * Gets collection.
     *
     * @param colId Collection id.
     * @return Collection or {@code null} if not exists.
     */
    @Nullable public GridMongoIndexedCollection collection(long colId) {
        return collections.get(colId);
    }

    /**
     * @param colId Collection id.
     * @return Collection stub.
     */
    public GridMongoIndexedCollection createStubCollectionIfAbsent(long colId) throws GridException {
        // A stub has no document metadata, and a later createCollectionIfAbsent fills it in.
        GridMongoIndexedCollection col = collections.get(colId);

        if (col == null)
            col = createCollection(colId, null);

        return col;
    }

    /**
     * Creates indexed collection if none exists.
     *
     * @param colId Collection id.
     * @param compress {@code true} if compression should be used.
     * @return Indexed collection.
     */
    public GridMongoIndexedCollection createCollectionIfAbsent(long colId, boolean compress) throws GridException {
        GridMongoIndexedCollection col = collections.get(colId);

        if (col == null)
            return createCollection(colId, documentMetadata(compress));

        // Fills in metadata for a collection created as a stub. Metadata that is already set is
        // never replaced.
        if (col.documentMetadata() == null)
            col.documentMetadata(documentMetadata(compress));

        return col;
    }

    /**
     * Creates indexed collection.
     *
     * @param colId Collection id.
     * @param docMeta metadata.
     * @return Collection.
     */
    private GridMongoIndexedCollection createCollection(long colId, @Nullable GridMongoDocumentMetadata docMeta) throws GridException {
        // The collection is built fully before it is published, so the primary index exists by the
        // time another thread can see it.
        GridMongoIndexedCollection col = new GridMongoIndexedCollection(docMeta);

        // Always have at least primary key.
        try {
            col.addIndex(new GridMongoRangeIndex("_id_", col, true, false,
                Collections.singleton(GridMongoUtil._ID), false), false);
        }
        catch (InterruptedException e) {
            throw new GridMongoException(e);
        }

        // If another thread published first, its collection is used and this one is discarded.
        // Metadata is added only when the winner has none.
        GridMongoIndexedCollection old = collections.putIfAbsent(colId, col);

        if (old != null) {
            col = old;

            if (docMeta != null) {
                if (col.documentMetadata() == null)
                    col.documentMetadata(docMeta);
            }
        }

        return col;
    }

    /**
     * Returns document meta depending on compression.
     *
     * @param compress Compression.
     * @return Metadata.
     */
    private static GridMongoDocumentMetadata documentMetadata(boolean compress) {
        // Compressed metadata gets a new names index for each call, while uncompressed collections
        // share one instance.
        return compress ? new GridMongoCompressedFieldNamesMetadata(GridMongoCompressedNamesIndex.createNamesIndex()) :
            GridMongoUtil.UNCOMPRESSED_META;
    }

    /**
     * @return Collections.
     */
    public Map<Long, GridMongoIndexedCollection> collections() {
        // Returns the live concurrent map, not a copy.
        return collections;
    }
}
