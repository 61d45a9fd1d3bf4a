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
 * Manages indexed collections.
 */
public class GridMongoIndexManager extends GridMongoManager {
    /** */
    private final ConcurrentHashMap<Long, GridMongoIndexedCollection> collections = new ConcurrentHashMap<>();

    /**
     * Puts the value for a given key.
     *
     * @param key Key.
     * @param doc Document.
     * @param old Old document or {@code null} if none.
     * @throws GridException If failed.
     */
    public void put(GridMongoCacheKey key, GridMongoDocument doc, @Nullable GridMongoDocument old)
        throws GridException {
        try {
            // The collection is created on the first write for an unknown ID, without compression.
            // The OnHeap wrapper attaches the key to the document.
            createCollectionIfAbsent(key.collectionId(), false)
                .put(
                    new GridMongoCollectionEntry.OnHeap(key, doc),
                    old == null ? null : new GridMongoCollectionEntry.OnHeap(key, old)
                );
        }
        catch (InterruptedException e) {
            // An interruption surfaces as an index update exception.
            throw new GridMongoIndexUpdateException(e);
        }
    }

    /**
     * Removes the value from a given key.
     *
     * @param key Key.
     * @param old Old document.
     * @throws GridException If failed.
     */
    public void remove(GridMongoCacheKey key, GridMongoDocument old) throws GridException {
        createCollectionIfAbsent(key.collectionId(), false)
                .remove(new GridMongoCollectionEntry.OnHeap(key, old));
    }

    /**
     * @param colId Collection ID.
     */
    public void dropCollection(long colId) {
        GridMongoIndexedCollection rmvd = collections.remove(colId);

        if (rmvd != null) {
            // Indexes are destroyed only after the collection has left the map, so new lookups can
            // no longer reach them.
            for (GridMongoIndex idx : rmvd)
                idx.destroy();
        }
    }

    /**
     * Collection by collection ID.
     *
     * @param colId Collection ID.
     * @return Collection.
     */
    @Nullable public GridMongoIndexedCollection collection(long colId) {
        return collections.get(colId);
    }

    /**
     * Create collection if it is absent yet.
     *
     * @param colId Collection ID.
     * @param compress {@code True} if compression metadata should be used.
     * @return Created collection.
     * @throws GridException If failed.
     */
    @Nullable public GridMongoIndexedCollection createCollectionIfAbsent(long colId, boolean compress)
            throws GridException {
        // Two threads may both build a collection here. putIfAbsent keeps the first one, and the
        // other thread switches to it.
        GridMongoIndexedCollection col = collections.get(colId);

        if (col == null) {
            GridMongoDocumentMetadata docMeta;

            if (compress)
                docMeta = new GridMongoCompressedFieldNamesMetadata(GridMongoCompressedNamesIndex.createNamesIndex());
            else
                docMeta = GridMongoUtil.UNCOMPRESSED_META;

            col = new GridMongoIndexedCollection(docMeta);

            try {
                // The _id_ range index is added first, so it becomes the primary key and the head
                // of the index chain.
                col.addIndex(new GridMongoRangeIndex("_id_", col, true, false,
                                Collections.singleton(GridMongoUtil._ID), false), false);
            }
            catch (InterruptedException e) {
                throw new GridMongoException(e);
            }

            GridMongoIndexedCollection old = collections.putIfAbsent(colId, col);

            if (old != null)
                col = old;
        }

        return col;
    }

    /**
     * @return All collections.
     */
    public Map<Long, GridMongoIndexedCollection> collections() {
        return collections;
    }
}
