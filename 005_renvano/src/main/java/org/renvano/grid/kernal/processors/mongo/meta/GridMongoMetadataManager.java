package org.renvano.grid.kernal.processors.mongo.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.renvano.grid.GridException;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheAtomicityMode;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.cache.GridCacheEntry;
import org.renvano.grid.cache.GridCacheProjection;
import org.renvano.grid.cache.GridCacheTx;
import org.renvano.grid.cache.GridCacheTxConcurrency;
import org.renvano.grid.cache.GridCacheTxIsolation;
import org.renvano.grid.cache.datastructures.GridCacheAtomicSequence;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoManager;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCollectionRemovedException;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoRangeKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKeyDefinition;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.lang.GridClosure;
import org.renvano.grid.lang.GridPredicate;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.P1;
import org.jetbrains.annotations.Nullable;

/**
 * Metadata manager maintains an array of the collections, their indicies and ranges.
 */
public class GridMongoMetadataManager extends GridMongoManager {
    /** Collection metadata cache. */
    private GridCache<GridMongoNamespaceKey, GridMongoCollectionMetadata> metaCache;

    /** Collection indexes cache. */
    private GridCache<GridMongoIndexMetaKey, GridMongoIndexMetadata> idxCache;

    /** JS functions cache. */
    private GridCache<GridMongoJsFunctionMetaKey, GridMongoJsFunctionMetadata> jsCache;

    /** Global collection IDs. */
    private GridCacheAtomicSequence globalColIds;

    /** Global range IDs. */
    private GridCacheAtomicSequence globalRangeIds;

    /** {@inheritDoc} */
    @Override public void start(GridMongoContext ctx) throws GridException {
        super.start(ctx);

        String metaCacheName = ctx.config().getMetaCacheName();

        // The meta cache must not be ATOMIC, because every write path below runs in a PESSIMISTIC
        // transaction. Start fails here rather than on the first metadata update.
        GridCacheConfiguration cc = ctx.kernal().cache().cache(metaCacheName).configuration();

        if (cc.getAtomicityMode() == GridCacheAtomicityMode.ATOMIC)
            throw new GridException("Data cache should be transactional: " + metaCacheName);

        // All three fields point at the same named cache with different key and value types, so
        // collection, index and JS function entries share one key space. That is why dropDatabase
        // checks the key class and the listing methods filter through a typed projection.
        metaCache = ctx.kernal().cache().cache(metaCacheName);
        idxCache = ctx.kernal().cache().cache(metaCacheName);
        jsCache = ctx.kernal().cache().cache(metaCacheName);
    }

    /**
     * Drops database by dropping all live collections of this database.
     *
     * @param dbName Database name.
     * @throws GridException If failed.
     */
    public void dropDatabase(final byte[] dbName) throws GridException {
        // Only live keys are matched, so dropped collections kept under an ID-qualified key stay
        // in place. startsWith requires the database name to be followed by '.', so "test" does
        // not match "test2.c".
        Set<GridMongoNamespaceKey> keys = metaCache.keySet(new GridPredicate<GridCacheEntry<?, ?>>() {
            @Override public boolean apply(GridCacheEntry<?, ?> e) {
                if (!(e.getKey() instanceof GridMongoNamespaceKey))
                    return false;

                GridMongoNamespaceKey key = (GridMongoNamespaceKey)e.getKey();

                return !key.deleted() && startsWith(key.name(), dbName);
            }
        });

        // Each collection is dropped in its own transaction, so the database drop as a whole is
        // not atomic. A collection removed in the meantime makes dropCollection return null and is
        // skipped.
        for (GridMongoNamespaceKey key : keys)
            dropCollection(key.name());
    }

    /**
     * Completely removes collection in a transaction.
     *
     * @param namespace Namespace.
     * @throws GridException If failed.
     * @return Current collection data.
     */
    @Nullable public GridMongoCollectionMetadata dropCollection(byte[] namespace) throws GridException {
        // Such access should be serialized.
        GridCacheTx tx = metaCache.txStart(GridCacheTxConcurrency.PESSIMISTIC, GridCacheTxIsolation.REPEATABLE_READ);

        try {
            GridMongoNamespaceKey key = new GridMongoNamespaceKey(namespace);

            // Under a pessimistic transaction this read locks the key. Concurrent drops, index
            // changes and updates of the same namespace wait until this transaction ends.
            GridMongoCollectionMetadata col = metaCache.get(key);

            // Returning here ends the transaction in the finally block without a commit, and
            // nothing has been written.
            if (col == null)
                return null;

            if (log.isDebugEnabled())
                log.debug("Removing collection: " + col);

            metaCache.remove(key);

            tx.commit();

            return col;
        }
        finally {
            tx.end();
        }
    }

    /**
     * Gets all collections, including deleted ones. Note that the result here is not transactionally
     * safe and can contains a stale data.
     *
     * @return All collections metadata.
     */
    public Collection<GridMongoCollectionMetadata> allCollections() {
        // The projection limits the values to namespace-keyed entries, skipping index and JS
        // function entries held in the same cache.
        GridCacheProjection<GridMongoNamespaceKey, GridMongoCollectionMetadata> prj =
            metaCache.projection(GridMongoNamespaceKey.class, GridMongoCollectionMetadata.class);

        return prj.values();
    }

    /**
     * Gets collections that were not deleted. Note that the result here is not transactionally
     * safe and can contains a stale data.
     *
     * @param dbName Optional database name filter to get collections only from given database.
     * @return All collections metadata.
     */
    public Collection<GridMongoCollectionMetadata> liveCollections(@Nullable final byte[] dbName) {
        GridCacheProjection<GridMongoNamespaceKey, GridMongoCollectionMetadata> prj =
            metaCache.projection(GridMongoNamespaceKey.class, GridMongoCollectionMetadata.class);

        return prj.values(new P1<GridCacheEntry<GridMongoNamespaceKey, GridMongoCollectionMetadata>>() {
            @Override public boolean apply(GridCacheEntry<GridMongoNamespaceKey, GridMongoCollectionMetadata> e) {
                // A null dbName returns every live collection.
                return !e.getKey().deleted() && (dbName == null || startsWith(e.getKey().name(), dbName));
            }
        });
    }

    /**
     * Gets deleted collection. Note that the result here is not transactionally safe and
     * can contains a stale data.
     *
     * @return Deleted collections metadata.
     */
    public Collection<GridMongoCollectionMetadata> droppedCollections() {
        GridCacheProjection<GridMongoNamespaceKey, GridMongoCollectionMetadata> prj =
            metaCache.projection(GridMongoNamespaceKey.class, GridMongoCollectionMetadata.class);

        return prj.values(new P1<GridCacheEntry<GridMongoNamespaceKey, GridMongoCollectionMetadata>>() {
            @Override public boolean apply(GridCacheEntry<GridMongoNamespaceKey, GridMongoCollectionMetadata> e) {
                return e.getKey().deleted();
            }
        });
    }

    /**
     * Gets current collection metadata.
     *
     * @param namespace Namespace.
     * @return Current collection data or {@code null} if not such collection exists.
     * @throws GridException If failed.
     */
    @Nullable public GridMongoCollectionMetadata collection(byte[] namespace) throws GridException {
        return collection(new GridMongoNamespaceKey(namespace));
    }

    /**
     * Gets current collection metadata.
     *
     * @param ns Namespace.
     * @return Current collection data or {@code null} if not such collection exists.
     * @throws GridException If failed.
     */
    @Nullable private GridMongoCollectionMetadata collection(GridMongoNamespaceKey ns) throws GridException {
        return metaCache.get(ns);
    }

    /**
     * Creates index for key definition.
     *
     * @param namespace Namespace to create index.
     * @param idxName Index name.
     * @param idxDesc Index descriptor.
     * @param shardKey Flag indicating if this index can be used as shard key.
     * @param createAsync Flag indicating to create index asynchronously or not.
     * @param sparse Flag indicating to create sparse index or not.
     * @throws GridException If failed.
     */
    public void createIndex(byte[] namespace, String idxName, GridMongoIndexDescriptor idxDesc,
        boolean shardKey, boolean createAsync, boolean sparse) throws GridException {
        GridCacheTx tx = metaCache.txStart(GridCacheTxConcurrency.PESSIMISTIC, GridCacheTxIsolation.REPEATABLE_READ);
        try {
            GridMongoNamespaceKey ns = new GridMongoNamespaceKey(namespace);

            if (log.isDebugEnabled()) {
                log.debug("Trying to create index for collection [ns=" + ns +
                        ",idxName=" + idxName + ", idxDesc=" + idxDesc + ", shardKey=" + shardKey + ']');
            }

            // This runs inside the transaction, so the lookup and putIfAbsent in
            // createCollectionIfAbsent join it. A newly created collection is committed together
            // with its index.
            GridMongoCollectionMetadata col = createCollectionIfAbsent(ns, false);

            GridMongoIndexMetaKey idxKey = new GridMongoIndexMetaKey(col.id(), idxName);

            GridMongoIndexMetadata idxData = idxCache.get(idxKey);

            Collection<GridMongoIndexMetadata> indices = col.indices();

            // An index counts as existing if an entry is stored under the same name, or if any
            // index of the collection has the same key definition under a different name.
            boolean hasIdx = false;

            // check if index for definition already exists.
            if (idxData == null) {
                for (GridMongoIndexMetadata idx : indices) {
                    if (idx.keyDefinition().equals(idxDesc)) {
                        hasIdx = true;

                        break;
                    }
                }
            }
            else
                hasIdx = true;

            // index already exists, do not add it to collection indices.
            if (hasIdx) {
                // For an existing index only the shard flag can change. Without shardKey nothing
                // is written to the index cache and the collection keeps its index list.
                if (shardKey) {
                    // shard key can be only one per collection, it cannot be changed.
                    if (col.shardKey() != null) {
                        throw new GridMongoException("Failed to create index (shard key is already set) [idxDesc=" +
                                idxDesc + ", col=" + col + ']');
                    }

                    // idxData is null when the match came from the definition scan, so this check
                    // only applies to an index found by name.
                    if (idxData != null && !idxData.keyDefinition().equals(idxDesc)) {
                        throw new GridMongoException("Can not change shard index definition [idxDesc=" + idxDesc +
                                ", col=" + col + ']');
                    }

                    if (log.isDebugEnabled()) {
                        log.debug("Index for this key definition already exists, will mark index as shard " +
                                "key [ns=" + ns + ", idxDesc=" + idxDesc + ']');
                    }

                    GridMongoIndexMetadata shardIdx = new GridMongoIndexMetadata(idxName, idxDesc, shardKey,
                        createAsync, sparse);

                    idxCache.put(idxKey, shardIdx);

                    ArrayList<GridMongoIndexMetadata> updIndices = new ArrayList<>(indices.size());

                    for (GridMongoIndexMetadata idx : indices)
                        updIndices.add(idx.keyDefinition().equals(idxDesc) ? shardIdx : idx);

                    indices = updIndices;
                }
            }
            else {
                // A collection has at most one shard key, so a new shard index is refused once one
                // is set.
                if (shardKey && col.shardKey() != null) {
                    throw new GridMongoException("Failed to create index (shard key is already set) [idxDesc=" +
                            idxDesc + ", col=" + col + ']');
                }

                if (log.isDebugEnabled()) {
                    log.debug("Adding index to collection [col=" + col + ", idxDesc=" +
                            idxDesc + ", shardKey=" + shardKey + ']');
                }

                // in this case index was not created yet, so we need to create index data and update meta cache.
                idxData = new GridMongoIndexMetadata(idxName, idxDesc, shardKey, createAsync, sparse);

                // Copy the list so the one held by the current collection metadata is left
                // unchanged. The new list only reaches the cache through upd.
                indices = new ArrayList<>(indices);

                indices.add(idxData);

                idxCache.put(idxKey, idxData);
            }

            GridMongoCollectionMetadata upd;

            // set up initial range map if this index is the shard key.
            if (shardKey){
                // Both branches above refuse shardKey when a shard key is already set, and the
                // range map is expected to stay null until a shard key exists.
                assert col.rangeMap() == null;

                GridMongoRangeMap map = new GridMongoRangeMap(createInitialUnboundedRange(idxDesc), idxDesc);

                // Each range of the new map is ensured in the data cache before the map itself is
                // committed.
                for (GridMongoRangeMetadata range : map.ranges())
                    ctx.cache().ensureRange(new GridMongoRangeKey(col.id(), range.rangeId()));

                // Here we change range map from null to some value, need to update collection meta.
                upd = new GridMongoCollectionMetadata(col.name(), col.id(), col.compress(),
                    map, indices);
            }
            else
                upd = new GridMongoCollectionMetadata(col.name(), col.id(), col.compress(),
                        col.rangeMap(), indices);

            // upd is always written. When the index already existed and shardKey is false, it
            // carries the same range map and index list as before.
            metaCache.put(ns, upd);

            tx.commit();
        }
        finally {
            tx.end();
        }
    }

    /**
     * Saves JS function to meta cache.
     *
     * @param name JS function name.
     * @param body Function body.
     * @throws GridException If failed.
     */
    public void saveJsFunction(String name, String body) throws GridException {
        assert name != null;
        assert body != null;

        GridMongoJsFunctionMetaKey key = new GridMongoJsFunctionMetaKey(name);
        GridMongoJsFunctionMetadata val = new GridMongoJsFunctionMetadata(body);

        // This write runs outside any transaction, and a later save under the same name replaces
        // the body.
        jsCache.putx(key, val);
    }

    /**
     * Gets saved JS function body from meta cache.
     *
     * @param name JS function name.
     * @return JS function body or {@code null} if function not set.
     * @throws GridException If operation failed.
     */
    @Nullable public String jsFunctionBody(String name) throws GridException {
        assert name != null;

        GridMongoJsFunctionMetaKey key = new GridMongoJsFunctionMetaKey(name);
        GridMongoJsFunctionMetadata val = jsCache.get(key);

        return val != null ? val.body() : null;
    }

    /**
     * Delete all indexes form the index map.
     *
     * @param namespace Collection namespace.
     */
    public void dropAllIndexes(byte[] namespace) throws GridException {
        GridMongoCollectionMetadata col = collection(new GridMongoNamespaceKey(namespace));

        // A missing collection is a no-op.
        if (col == null) return;

        // The loop walks the index list read before any drop. Each dropIndex call runs its own
        // transaction, so a failure partway leaves the earlier indexes dropped.
        for (GridMongoIndexMetadata idx : col.indices()) {
            // Don't drop shard index and '_id' index.
            if (!idx.shardIndex() && !idx.keyDefinition().equals(GridMongoUtil._ID_KEY))
                dropIndex(namespace, idx.indexName());
        }
    }

    /**
     * Deletes index from the map.
     *
     * @param namespace Collection namespace.
     * @param idxDesc Index descriptor.
     * @throws GridMongoException In case of error accessing collection metadata.
     */
    public boolean dropIndex(byte[] namespace, GridMongoIndexDescriptor idxDesc) throws GridException {
        // The _id index is refused by definition before any lookup. The name-based overload only
        // refuses shard indexes.
        if (idxDesc.equals(GridMongoUtil._ID_KEY))
            throw new GridMongoException("Failed to remove index (default index on _id cannot be removed)");

        GridMongoNamespaceKey ns = new GridMongoNamespaceKey(namespace);

        GridMongoCollectionMetadata col = collection(ns);

        if (col == null) {
            if (log.isDebugEnabled())
                log.debug("Failed to drop index, collection not found [ns=" + ns + ']');

            return false;
        }

        // Only the first index with a matching definition is dropped. The name-based overload
        // rechecks the collection and the index under a lock.
        for (GridMongoIndexMetadata idx : col.indices()) {
            if (idx.keyDefinition().equals(idxDesc))
                return dropIndex(namespace, idx.indexName());
        }

        if (log.isDebugEnabled())
            log.debug("Failed to drop index, index not found [ns=" + ns + ", idxDesc=" + idxDesc + ']');

        return false;
    }

    /**
     * Drops index for definition.
     *
     * @param namespace Namespace to drop index from.
     * @param idxName Index name.
     * @throws GridException If failed.
     * @return {@code True} if index was dropped, {@code false} if it was not found.
     */
    public boolean dropIndex(byte[] namespace, String idxName) throws GridException {
        GridCacheTx tx = metaCache.txStart(GridCacheTxConcurrency.PESSIMISTIC, GridCacheTxIsolation.REPEATABLE_READ);
        try {
            GridMongoNamespaceKey ns = new GridMongoNamespaceKey(namespace);

            if (log.isDebugEnabled()) {
                log.debug("Trying to drop index for collection [ns=" + ns +
                    ", idxName=" + idxName + ']');
            }

            // Returning false inside the try ends the transaction without a commit.
            GridMongoCollectionMetadata col = collection(ns);

            if (col == null) {
                if (log.isDebugEnabled())
                    log.debug("Failed to drop index, collection not found [ns=" + ns + ']');

                return false;
            }

            GridMongoIndexMetaKey idxKey = new GridMongoIndexMetaKey(col.id(), idxName);

            GridMongoIndexMetadata idxData = idxCache.get(idxKey);

            if (idxData == null) {
                if (log.isDebugEnabled()){
                    log.debug("Failed to drop index, index not found [ns=" + ns +
                            ", idxName=" + idxName + ']');
                }

                return false;
            }

            // The shard index backs the range map and cannot be dropped. Throwing ends the
            // transaction without a commit, so nothing is removed.
            if (idxData.shardIndex())
                throw new GridMongoException("Failed to remove index (shard key index cannot be removed) " +
                        "[col=" + col + ", idxName=" + idxName + ']');

            // The index entry and the collection's index list are changed in the same transaction
            // and are committed together.
            idxCache.removex(idxKey);

            Collection<GridMongoIndexMetadata> indices = col.indices();

            indices = new ArrayList<>(indices);

            indices.remove(idxData);

            GridMongoCollectionMetadata upd = new GridMongoCollectionMetadata(col.name(), col.id(), col.compress(),
                col.rangeMap(), indices);

            metaCache.put(ns, upd);

            tx.commit();
        }
        finally {
            tx.end();
        }

        return true;
    }

    /**
     * Calculates range ID for document.
     *
     * @param docMeta MongoDB document meta info.
     * @param col Collection metadata.
     * @param doc Document.
     * @return Range ID.
     * @throws GridException If failed.
     * @throws GridException If collection was dropped concurrently.
     */
    public GridMongoRangeMetadata range(GridMongoDocumentMetadata docMeta,
        GridMongoCollectionMetadata col, GridMongoByteBuffer doc) throws GridException {
        assert col != null;
        assert doc != null;

        GridMongoIndexDescriptor shardDesc = col.shardKey();

        // If collection was created during current insert, shard key is not set yet for meta info cached on a client.
        // Update collection metadata with latest shard key.
        if (shardDesc == null) {
            GridCacheTx tx = metaCache.txStart(GridCacheTxConcurrency.PESSIMISTIC, GridCacheTxIsolation.REPEATABLE_READ);

            try {
                // This transaction only reads, so ending it without a commit writes nothing.
                GridMongoCollectionMetadata col0 = metaCache.get(new GridMongoNamespaceKey(col.name()));

                // A matching name with another ID means the collection was dropped and recreated,
                // so the caller's metadata is stale.
                if (col0 == null || col.id() != col0.id())
                    throw new GridMongoException("Failed to get range ID (collection was dropped): " + col);

                col = col0;

                shardDesc = col.shardKey();
            }
            finally {
                tx.end();
            }
        }

        // Still null after the refresh means no shard key has been set for this collection.
        if (shardDesc == null)
            throw new GridMongoException("Failed to get range ID (shard key was not set): " + col);

        // Calculate shard key value.
        GridMongoCompositeKeyDefinition def = new GridMongoCompositeKeyDefinition(shardDesc.paths());
        GridMongoCompositeKey shardKey = new GridMongoCompositeKey(docMeta, def, doc);

        // Shard key can not contain arrays or missing fields.
        for (int i = 0; i < shardKey.fields(); i++) {
            GridMongoValueAdapter val = shardKey.fieldValue(i);

            // Missing field.
            if (val.type() == 0)
                throw new GridMongoException("Shard key field not found.");

            // Array field.
            if (val.type() == 4)
                throw new GridMongoException("Array can not be part of shard key.");
        }

        // rangeMap is expected to be non-null once a shard key is set, since both are written in
        // the same metadata update.
        return col.rangeMap().range(shardKey);
    }

    /**
     * Calculates range ID for document.
     *
     * @param docMeta MongoDB document meta info.
     * @param col Collection metadata.
     * @param doc Document.
     * @return Range ID.
     * @throws GridException If failed.
     */
    public long rangeId(GridMongoDocumentMetadata docMeta,
        GridMongoCollectionMetadata col, GridMongoByteBuffer doc) throws GridException {
        return range(docMeta, col, doc).rangeId();
    }

    /**
     * Creates new collection meta with all IDs or returns old one if it already exists.
     *
     * @param ns Namespace.
     * @param compress Whether to use compression.
     * @return Collection meta.
     * @throws GridException If failed.
     */
    public GridMongoCollectionMetadata createCollectionIfAbsent(byte[] ns, boolean compress) throws GridException {
        return createCollectionIfAbsent(new GridMongoNamespaceKey(ns), compress);
    }

    /**
     * Creates new collection meta with all IDs or returns old one if it already exists.
     *
     * @param ns Namespace.
     * @param compress Whether to use compression.
     * @return Collection meta.
     * @throws GridException If failed.
     */
    public GridMongoCollectionMetadata createCollectionIfAbsent(GridMongoNamespaceKey ns, boolean compress)
        throws GridException {
        // Reading first avoids consuming a collection ID when the collection already exists.
        GridMongoCollectionMetadata col = metaCache.get(ns);

        if (col != null)
            return col;

        // If the putIfAbsent below loses a race, this ID is discarded, so collection IDs can have
        // gaps.
        long colId = nextCollectionId();

        if (log.isDebugEnabled())
            log.debug("Generated next collection ID, will attempt to create new collection [ns=" + ns + ", colId=" + colId + ']');

        // A new collection starts with only the _id index and no range map. The range map is added
        // when a shard key is set.
        col = new GridMongoCollectionMetadata(ns.name(), colId, compress, null,
            F.asList(GridMongoIndexMetadata.ID_IDX_META));

        GridMongoCollectionMetadata old = metaCache.putIfAbsent(ns, col);

        // On a lost race the existing metadata is returned, with its own compress flag rather than
        // the one passed here.
        if (old != null)
            // Unlucky put - concurrently added collection meta.
            return old;

        return col;
    }

    /**
     * Does nothing if shard key is present for collection. Otherwise automatically sets
     * shard key definition for collection based on certain rules and returns modified
     * collection meta info.
     *
     * If user configures custom shard key, it must be set, otherwise shard key will be set
     * from index with the name {@code _id_}.
     *
     * @param check Collection meta info.
     * @param create {@code True} if shard key is not present we should save automatic shard key to meta cache.
     * @return Collection meta info with initialized shard key.
     * @throws GridException If setting shard key failed.
     */
    public GridMongoCollectionMetadata ensureShardKey(GridMongoCollectionMetadata check, boolean create)
        throws GridException {
        assert check != null;

        // This fast path takes no lock when the passed metadata already carries a shard key.
        if (check.shardKey() != null)
            return check;

        GridCacheTx tx = metaCache.txStart(GridCacheTxConcurrency.PESSIMISTIC, GridCacheTxIsolation.REPEATABLE_READ);

        try {
            // Re-lock collection meta and check again if shard index has been set concurrently.
            GridMongoNamespaceKey ns = new GridMongoNamespaceKey(check.name());

            // Re-read under lock, because check may be stale and the shard key may have been set
            // in between.
            GridMongoCollectionMetadata col = metaCache.get(ns);

            // An ID mismatch means the name now belongs to a different collection.
            if (col == null || col.id() != check.id())
                throw new GridMongoException("Failed to set shard key (collection was concurrently deleted): " + ns);

            if (col.shardKey() != null) {
                assert ctx.indexing().collection(col.id()).shardKey() != null;

                return col;
            }

            // With create false the caller only accepts an existing shard key, so its absence is
            // an error rather than a reason to set a default.
            if (!create)
                throw new GridMongoException("Shard key is not present for collection: " + check);

            // Now we are sure that we have no shard key in collection meta and can safely set it.

            GridMongoIndexDescriptor dfltShardKey = GridMongoUtil._ID_KEY;

            if (log.isDebugEnabled()) {
                log.debug("Creating default shard key for collection [col=" +
                    col + ", dfltShardKey=" + dfltShardKey + ']');
            }

            // The default shard key is the _id definition, starting with one range over its whole
            // key span.
            GridMongoRangeMap map = new GridMongoRangeMap(createInitialUnboundedRange(dfltShardKey), dfltShardKey);

            for (GridMongoRangeMetadata range : map.ranges())
                ctx.cache().ensureRange(new GridMongoRangeKey(col.id(), range.rangeId()));

            GridMongoCollectionMetadata updCol = new GridMongoCollectionMetadata(check.name(),
                col.id(), col.compress(), map, col.indices());

            metaCache.put(ns, updCol);

            // The "_id_" index entry is rewritten with the shard flag set, so dropIndex by name
            // refuses to drop it afterwards.
            idxCache.put(new GridMongoIndexMetaKey(col.id(), "_id_"),
                    new GridMongoIndexMetadata("_id_", dfltShardKey, true, false, false));

            tx.commit();

            return updCol;
        }
        finally {
            tx.end();
        }
    }

    /**
     * Atomically updates collection metadata with the given closure.
     *
     * @param colName Collection name.
     * @param colId Collection ID.
     * @param c Closure to update collection if it was found.
     * @param updateDropped Whether to update dropped collection.
     * @throws GridException If failed.
     * @throws GridMongoCollectionRemovedException If collection with this ID was already removed.
     * @throws GridException If updating collection data (indexes or range map) failed.
     */
    public void updateMeta(byte[] colName, long colId,
        GridClosure<GridMongoCollectionMetadata, GridMongoCollectionMetadata> c,
        boolean updateDropped) throws GridException {
        GridCacheTx tx = metaCache.txStart(GridCacheTxConcurrency.PESSIMISTIC, GridCacheTxIsolation.REPEATABLE_READ);
        try {
            GridMongoNamespaceKey ns = new GridMongoNamespaceKey(colName);

            GridMongoCollectionMetadata col = metaCache.get(ns);

            // If collection with such name has been dropped when we can qualify delete mark.
            if (col == null && updateDropped) {
                // A dropped collection is stored under its name plus its ID. This second lookup
                // runs only when updateDropped is set and no live collection has the name.
                ns = new GridMongoNamespaceKey(colName, colId);

                col = metaCache.get(ns);
            }

            // Got collection with same name, but different ID, or never existed.
            if (col == null || col.id() != colId)
                throw new GridMongoCollectionRemovedException("Failed to update collection (collection not found) " +
                    "[ns=" + ns + ", colId=" + colId + ']');

            // The closure runs while the key is locked. Its result is stored under whichever key
            // matched, so a dropped collection stays marked as dropped.
            metaCache.put(ns, c.apply(col));

            tx.commit();
        }
        finally {
            tx.end();
        }
    }

    /**
     * Will wait for unique range ID. If {@code loc} is set, will wait for range ID
     * which is primary on local node.
     *
     * @param loc {@code True} if we need to wait for range primary on local node.
     * @return Range ID.
     * @throws GridException If failed.
     */
    public long nextRangeId(boolean loc) throws GridException {
        // The sequence is created lazily on first use from the shared meta cache.
        if (globalRangeIds == null)
            globalRangeIds = idxCache.atomicSequence("gg-mongo-range-ids");

        // Set up new ID for range.
        long rangeId;

        // With loc set, IDs not primary on the local node are drawn and discarded until one is.
        // Each skipped ID is lost, so range IDs are unique but not contiguous.
        do {
            rangeId = globalRangeIds.incrementAndGet();
        }
        while (loc && !ctx.cache().primary(ctx.kernal().grid().localNode(), rangeId));

        return rangeId;
    }

    /**
     * Generates next collection ID.
     *
     * @return Guaranteed to be unique across whole cluster collection ID.
     * @throws GridException If global ID generation failed.
     */
    private long nextCollectionId() throws GridException {
        if (globalColIds == null)
            globalColIds = idxCache.atomicSequence("gg-mongo-col-ids");

        // IDs come from a cluster-wide sequence, so each call returns a value no other node
        // receives.
        return globalColIds.incrementAndGet();
    }

    /**
     * Generates initial unbounded range for collection.
     *
     * @param idxDesc Shard key definition.
     * @return Initial unbounded range.
     */
    private GridMongoRangeMetadata[] createInitialUnboundedRange(GridMongoIndexDescriptor idxDesc) {
        GridMongoRangeMetadata[] ranges = new GridMongoRangeMetadata[1];

        // A single range spans from the descriptor's minimum key to its maximum key, so every
        // shard key value falls into it.
        ranges[0] = new GridMongoRangeMetadata(idxDesc.minKey(), idxDesc.maxKey(), 0, true, true);

        return ranges;
    }

    /**
     * Check if byte array starts with some array.
     *
     * @param name Byte array.
     * @param dbName Prefix for name.
     * @return {@code true} if starts with dbName followed by '.' on success or {@code false} otherwise.
     */
    private boolean startsWith(byte[] name, byte[] dbName) {
        // This check also keeps name[dbName.length] in bounds. With dbName "db" (2 bytes), "db.c"
        // (4 bytes) passes and matches, while "db." (3 bytes) returns false, so at least one byte
        // must follow the dot.
        if (dbName.length + 1 >= name.length)
            return false;

        for (int i = 0; i < dbName.length; i++) {
            if (name[i] != dbName[i])
                return false;
        }

        return name[dbName.length] == '.';
    }
}
