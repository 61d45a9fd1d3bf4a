package org.renvano.grid.kernal.processors.mongo.meta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentMap;

import org.renvano.grid.GridException;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheAtomicityMode;
import org.renvano.grid.cache.GridCacheConfiguration;
import org.renvano.grid.cache.GridCacheEntry;
import org.renvano.grid.cache.GridCacheProjection;
import org.renvano.grid.cache.GridCacheTx;
import org.renvano.grid.cache.datastructures.GridCacheAtomicSequence;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoManager;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCollectionRemovedException;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoLoadKey;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoRangeKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKeyDefinition;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexedCollection;
import org.renvano.grid.lang.GridClosure;
import org.renvano.grid.lang.GridTuple2;
import org.renvano.grid.lang.utils.GridConcurrentHashMap;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.P1;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.GridLongList;
import org.jetbrains.annotations.Nullable;

import static org.renvano.grid.cache.GridCacheTxConcurrency.PESSIMISTIC;
import static org.renvano.grid.cache.GridCacheTxIsolation.REPEATABLE_READ;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil._ID_KEY;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.databaseName;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.startsWith;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.string;

public class GridMongoMetadataManager extends GridMongoManager {
    /** Collections metadata cache. */
    private GridCache<GridMongoNamespaceKey, GridMongoCollectionMetadata> metaCache;

    /** Databases meta cache. */
    private GridCache<GridMongoDatabaseMetaKey, GridMongoDatabaseMetadata> dbCache;

    /** Index metadata cache. */
    private GridCache<GridMongoIndexMetaKey, GridMongoIndexMetadata> idxCache;

    /** JS functions cache. */
    private GridCache<GridMongoJsFunctionMetaKey, GridMongoJsFunctionMetadata> jsCache;

    /** Load status cache. */
    private GridCache<GridMongoLoadKey, Map<UUID, GridLongList>> loadCache;

    /** Global IDs for collections. */
    private GridCacheAtomicSequence globalColIds;

    /** Global IDs for ranges. */
    private GridCacheAtomicSequence globalRangeIds;

    /** Collections cache. */
    private ConcurrentMap<Long, GridTuple2<GridMongoCollectionMetadata, GridMongoCompositeKeyDefinition>> colCache =
        new GridConcurrentHashMap<>();

    /** {@inheritDoc} */
    @Override public void start(GridMongoContext ctx) throws GridException {
        super.start(ctx);

        String metaCacheName = ctx.config().getMetaCacheName();

        GridCacheConfiguration cc = ctx.kernal().cache().cache(metaCacheName).configuration();

        // All metadata changes rely on pessimistic transactions, which an atomic cache cannot
        // provide.
        if (cc.getAtomicityMode() == GridCacheAtomicityMode.ATOMIC)
            throw new GridException("Meta cache should be transactional: " + metaCacheName);

        // Every cache field points at the same meta cache under a different key and value typing.
        // A transaction started on metaCache therefore also covers writes through dbCache,
        // idxCache, jsCache and loadCache.
        metaCache = ctx.kernal().cache().cache(metaCacheName);

        dbCache = ctx.kernal().cache().cache(metaCacheName);

        idxCache = ctx.kernal().cache().cache(metaCacheName);

        jsCache = ctx.kernal().cache().cache(metaCacheName);

        loadCache = ctx.kernal().cache().cache(metaCacheName);
    }

    /**
     * Drops database with given name.
     *
     * @param dbName Database name.
     * @throws GridException If failed.
     */
    public void dropDatabase(final byte[] dbName) throws GridException {
        GridCacheTx tx = metaCache.txStart(PESSIMISTIC, REPEATABLE_READ);

        try {
            GridMongoDatabaseMetaKey dbKey = new GridMongoDatabaseMetaKey(dbName);

            GridMongoDatabaseMetadata db = dbCache.get(dbKey);

            // Returning before commit leaves nothing changed, because tx.end in the finally block
            // ends the transaction uncommitted.
            if (db == null)
                return;

            // Selects live namespace keys whose name begins with the database name bytes. Keys
            // already marked deleted are skipped.
            Set<GridMongoNamespaceKey> keys = metaCache.keySet(new P1<GridCacheEntry<?, ?>>() {
                @Override public boolean apply(GridCacheEntry<?, ?> e) {
                    if (!(e.getKey() instanceof GridMongoNamespaceKey))
                        return false;

                    GridMongoNamespaceKey key = (GridMongoNamespaceKey)e.getKey();

                    return !key.deleted() && startsWith(key.name(), dbName);
                }
            });

            // Each collection is dropped inside this transaction. If one is still loading, the
            // whole database drop fails and nothing is removed.
            for (GridMongoNamespaceKey key : keys)
                dropCollectionNoTx(key.name());

            if (log.isDebugEnabled())
                log.debug("Removing database: " + string(dbName));

            dbCache.remove(dbKey);

            tx.commit();
        }
        finally {
            tx.end();
        }
    }

    /**
     * Drops collection with given name.
     *
     * @param namespace Namespace to drop.
     * @return Removed collection metadata object.
     * @throws GridException If failed.
     */
    @Nullable public GridMongoCollectionMetadata dropCollection(byte[] namespace) throws GridException {
        GridCacheTx tx = metaCache.txStart(PESSIMISTIC, REPEATABLE_READ);

        try {
            GridMongoCollectionMetadata res = dropCollectionNoTx(namespace);

            tx.commit();

            return res;
        }
        finally {
            tx.end();
        }
    }

    /**
     * Drops collection with given name.
     *
     * @param namespace Namespace to drop.
     * @return Removed collection metadata object.
     * @throws GridException If failed.
     */
    @Nullable public GridMongoCollectionMetadata dropCollectionNoTx(byte[] namespace) throws GridException {
        // Must run inside a transaction started by the caller. The result is the removed metadata,
        // or null if nothing was stored under the name.
        assert metaCache.tx() != null;

        GridMongoNamespaceKey key = new GridMongoNamespaceKey(namespace);

        GridMongoCollectionMetadata col = metaCache.get(key);

        // Load status 1 is loading in progress, 2 is loading failed.
        if (col != null && (col.loadStatus() == 1 || col.loadStatus() == 2))
            throw new GridException("Failed to drop collection - it is loading from an external store now: " +
                string(namespace));

        // Collections with load status 0 or no metadata fall through to removal. Removing an
        // absent key returns null.
        col = metaCache.remove(key);

        if (log.isDebugEnabled())
            log.debug("Collection removed: " + col);

        return col;
    }

    /**
     * @return All collections.
     */
    public Collection<GridMongoCollectionMetadata> allCollections() {
        GridCacheProjection<GridMongoNamespaceKey, GridMongoCollectionMetadata> prj =
            metaCache.projection(GridMongoNamespaceKey.class, GridMongoCollectionMetadata.class);

        return prj.values();
    }

    /**
     * @param dbName Database name.
     * @return Live collections for the specified database name.
     */
    public Collection<GridMongoCollectionMetadata> liveCollections(@Nullable final byte[] dbName) {
        GridCacheProjection<GridMongoNamespaceKey, GridMongoCollectionMetadata> prj =
            metaCache.projection(GridMongoNamespaceKey.class, GridMongoCollectionMetadata.class);

        return prj.values(new P1<GridCacheEntry<GridMongoNamespaceKey, GridMongoCollectionMetadata>>() {
            @Override public boolean apply(GridCacheEntry<GridMongoNamespaceKey, GridMongoCollectionMetadata> e) {
                // A null database name returns live collections of all databases.
                return !e.getKey().deleted() && (dbName == null || startsWith(e.getKey().name(), dbName));
            }
        });
    }

    /**
     * @return Collections that are dropped but not deleted yet.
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
     * Gets metadata for collection of given name.
     *
     * @param namespace Namespace to get metadata.
     * @return Collection metadata or {@code null} if collection is not found.
     * @throws GridException If failed.
     */
    @Nullable public GridMongoCollectionMetadata collection(byte[] namespace) throws GridException {
        return collection(new GridMongoNamespaceKey(namespace));
    }

    /**
     * Gets collection by collection ID.
     *
     * @param colId Collection ID.
     * @return Collection or {@code null} if collection not found.
     */
    @Nullable public GridMongoCollectionMetadata collection(long colId) {
        GridTuple2<GridMongoCollectionMetadata, GridMongoCompositeKeyDefinition> t2 = colCache.get(colId);

        // Served from the local colCache filled by update callbacks, not from the meta cache.
        return t2 != null ? t2.<GridMongoCollectionMetadata>get1() : null;
    }

    /**
     * Gets metadata for collection of given name.
     *
     * @param ns Namespace key.
     * @return Collection metadata or {@code null} if collection is not found.
     * @throws GridException If failed.
     */
    @Nullable private GridMongoCollectionMetadata collection(GridMongoNamespaceKey ns) throws GridException {
        return metaCache.get(ns);
    }

    /**
     * Adds new index for given collection.
     *
     * @param namespace Namespace name.
     * @param idxName Index name.
     * @param idxDesc Index definition.
     * @param shardKey {@code True} if index should be set as current shard key if index is created
     *      or already exists.
     * @param createAsync If {@code true} sets index as being created asynchronously.
     * @param sparse {@code True} is index is sparse (skipping documents that don't have indexed field).
     * @param replacedIdxName Optional name of index that should be replaced by this index.
     * @param preparedRanges Optional pre-created ranges (only for new case when index is shard index).
     * @throws GridException If failed.
     */
    public void createIndex(byte[] namespace, String idxName, GridMongoIndexDescriptor idxDesc, boolean shardKey,
        boolean createAsync, boolean sparse, @Nullable String replacedIdxName, @Nullable GridMongoRangeMap preparedRanges)
        throws GridException {
        // Prepared ranges are accepted only for a shard index and must use the same key definition
        // as the new index.
        assert preparedRanges == null || shardKey;
        assert preparedRanges == null || idxDesc.equals(preparedRanges.shardKeyDefinition());

        GridCacheTx tx = metaCache.txStart(PESSIMISTIC, REPEATABLE_READ);

        try {
            GridMongoNamespaceKey ns = new GridMongoNamespaceKey(namespace);

            if (log.isDebugEnabled())
                log.debug("Trying to create index for collection [ns=" + ns + ",idxName=" + idxName +
                    ", idxDesc=" + idxDesc + ", shardKey=" + shardKey + ']');

            // Gets or creates collection.
            GridMongoCollectionMetadata col = metaCache.get(ns);

            // Creating the collection here takes part in the surrounding transaction, so it is
            // rolled back if the index creation fails.
            if (col == null)
                col = createCollection(ns, false, 0);

            GridMongoIndexMetaKey idxKey = new GridMongoIndexMetaKey(col.id(), idxName);

            GridMongoIndexMetadata idxData = idxCache.get(idxKey);

            Collection<GridMongoIndexMetadata> indices = col.indices();

            boolean hasIdx = false;

            if (idxData == null) {
                // With a replaced index name the equal-definition check is skipped. A new index is
                // then added even if one with the same definition exists.
                if (replacedIdxName == null) {
                    for (GridMongoIndexMetadata idx : indices) {
                        if (idx.keyDefinition().equals(idxDesc)) {
                            // A matching definition whose hashed flag differs is rejected rather
                            // than treated as an existing index.
                            if (idx.keyDefinition().hashed() != idxDesc.hashed()) {
                                throw new GridMongoException("Currently regular and hashed " +
                                    "indexes cannot be created on the same field.");
                            }

                            hasIdx = true;

                            break;
                        }
                    }
                }
            }
            else
                hasIdx = true;

            // An existing index is left untouched unless it is being made the shard key. In that
            // case its metadata is rewritten with the shard flag.
            if (hasIdx) {
                if (shardKey) {
                    // Cannot set shard key as key definition is already set.
                    if (col.shardKey() != null)
                        throw new GridMongoException("Failed to create index (shard key is already set) [idxDesc=" +
                            idxDesc + ", col=" + col + ']');

                    // A stored index under the same name must have the same definition to become
                    // the shard index.
                    if (idxData != null && !idxData.keyDefinition().equals(idxDesc))
                        throw new GridMongoException("Can not change shard index definition [idxDesc=" +
                            idxDesc + ", col=" + col + ']');

                    if (log.isDebugEnabled()) {
                        log.debug("Index for this key definition already exists, will mark index as shard key " +
                            "[ns=" + ns + ", idxDesc=" + idxDesc + ']');
                    }

                    // Marking index as shard index.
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
                if (shardKey && col.shardKey() != null)
                    throw new GridMongoException("Failed to create index (shard key is already set) [idxDesc=" +
                        idxDesc + ", col=" + col + ']');

                if (log.isDebugEnabled())
                    log.debug("Adding index to collection [col=" + col + ", idxDesc=" + idxDesc +
                        ", shardKey=" + shardKey + ']');

                // Adding index.
                idxData = new GridMongoIndexMetadata(idxName, idxDesc, shardKey, createAsync, sparse, replacedIdxName);

                // Copied so the list held by the current metadata object is not modified before
                // the new metadata is put.
                indices = new ArrayList<>(indices);

                indices.add(idxData);

                idxCache.put(idxKey, idxData);
            }

            // Adding or changing shard index as needed.
            GridMongoCollectionMetadata upd;

            if (shardKey) {
                // Reaching here with shardKey set means the collection had no shard key, so it
                // must not have a range map yet.
                assert col.rangeMap() == null;

                // Init range map.
                GridMongoRangeMap map = preparedRanges == null ? new GridMongoRangeMap(createInitialUnboundedRange(
                    idxDesc), idxDesc) : preparedRanges;

                // Create range data records.
                for (GridMongoRangeMetadata range : map.ranges())
                    ctx.cache().ensureRange(col, new GridMongoRangeKey(col.id(), range.rangeId()));

                // Construct new collection metadata.
                upd = new GridMongoCollectionMetadata(col.name(), col.id(), col.cacheName(),
                    col.compress(), map, indices, col.loadStatus());
            }
            else
                upd = new GridMongoCollectionMetadata(col.name(), col.id(), col.cacheName(),
                    col.compress(), col.rangeMap(), indices, col.loadStatus());

            // The collection metadata is always rewritten, even when only the index cache changed
            // or nothing changed.
            metaCache.put(ns, upd);

            tx.commit();
        }
        finally {
            tx.end();
        }
    }

    /**
     * @param name Function name.
     * @param body Function body.
     * @throws GridException If failed.
     */
    public void saveJsFunction(String name, String body) throws GridException {
        assert name != null;
        assert body != null;

        GridMongoJsFunctionMetaKey key = new GridMongoJsFunctionMetaKey(name);

        GridMongoJsFunctionMetadata val = new GridMongoJsFunctionMetadata(body);

        // An existing body under the same name is replaced.
        jsCache.putx(key, val);
    }

    /**
     * @param name Function name.
     * @return Function body.
     * @throws GridException If failed.
     */
    @Nullable public String jsFunctionBody(String name) throws GridException {
        assert name != null;

        GridMongoJsFunctionMetaKey key = new GridMongoJsFunctionMetaKey(name);

        GridMongoJsFunctionMetadata val = jsCache.get(key);

        return val != null ? val.body() : null;
    }

    /**
     * Drop all indexes from given collection.
     *
     * @param namespace Namespace value.
     * @throws GridException If failed.
     */
    public void dropAllIndexes(byte[] namespace) throws GridException {
        GridMongoCollectionMetadata col = collection(new GridMongoNamespaceKey(namespace));

        if (col == null)
            return;

        // The shard index and the _id index are kept. Each other index is dropped in its own
        // transaction, so a failure midway leaves the earlier drops in place.
        for (GridMongoIndexMetadata idx : col.indices())
            if (!idx.shardIndex() && !idx.keyDefinition().equals(_ID_KEY))
                dropIndex(namespace, idx.indexName());
    }

    /**
     * Drops index with given index descriptor from collection.
     *
     * @param namespace Namespace value.
     * @param idxDesc Index description.
     * @throws GridException If failed.
     */
    public boolean dropIndex(byte[] namespace, GridMongoIndexDescriptor idxDesc) throws GridException {
        // The _id index is checked by definition before any lookup, so it is rejected even for a
        // missing collection.
        if (idxDesc.equals(_ID_KEY))
            throw new GridMongoException("Failed to remove index (default index on _id cannot be removed)");

        GridMongoNamespaceKey ns = new GridMongoNamespaceKey(namespace);

        GridMongoCollectionMetadata col = collection(ns);

        if (col == null) {
            if (log.isDebugEnabled())
                log.debug("Failed to drop index, collection not found [ns=" + ns + ']');

            return false;
        }

        // Only the first index with an equal definition is dropped.
        for (GridMongoIndexMetadata idx : col.indices())
            if (idx.keyDefinition().equals(idxDesc))
                return dropIndex(namespace, idx.indexName());

        if (log.isDebugEnabled())
            log.debug("Failed to drop index, index not found [ns=" + ns + ", idxDesc=" + idxDesc + ']');

        return false;
    }

    /**
     * Drops index from collection.
     *
     * @param namespace Namespace to search index.
     * @param idxName Name of the index.
     * @throws GridException If failed.
     */
    public boolean dropIndex(byte[] namespace, String idxName) throws GridException {
        // Start transaction.
        GridCacheTx tx = metaCache.txStart(PESSIMISTIC, REPEATABLE_READ);

        try {
            GridMongoNamespaceKey ns = new GridMongoNamespaceKey(namespace);

            if (log.isDebugEnabled())
                log.debug("Trying to drop index for collection [ns=" + ns + ", idxName=" + idxName + ']');

            // Get collection metadata.
            GridMongoCollectionMetadata col = collection(ns);

            if (col == null) {
                if (log.isDebugEnabled())
                    log.debug("Failed to drop index, collection not found [ns=" + ns + ']');

                // Early returns leave the transaction uncommitted, so nothing is changed.
                return false;
            }

            GridMongoIndexMetaKey idxKey = new GridMongoIndexMetaKey(col.id(), idxName);

            GridMongoIndexMetadata idxData = idxCache.get(idxKey);

            if (idxData == null) {
                if (log.isDebugEnabled())
                    log.debug("Failed to drop index, index not found [ns=" + ns + ", idxName=" + idxName + ']');

                return false;
            }

            // Cannot remove shard index.
            if (idxData.shardIndex())
                throw new GridMongoException("Failed to remove index (shard key index cannot be removed) " +
                    "[col=" + col + ", idxName=" + idxName + ']');

            // Remove index.
            idxCache.removex(idxKey);

            Collection<GridMongoIndexMetadata> indices = col.indices();

            indices = new ArrayList<>(indices);

            // Removing index.
            indices.remove(idxData);

            // Construct new collection metadata.
            GridMongoCollectionMetadata upd = new GridMongoCollectionMetadata(col.name(), col.id(), col.cacheName(),
                col.compress(), col.rangeMap(), indices, col.loadStatus());

            metaCache.put(ns, upd);

            tx.commit();
        }
        finally {
            tx.end();
        }

        return true;
    }

    /**
     * Rebuilds all indexes of given collection.
     *
     * @param namespace Namespace value.
     * @throws GridException If failed.
     */
    public void reIndex(byte[] namespace) throws GridException {
        GridMongoCollectionMetadata col = collection(new GridMongoNamespaceKey(namespace));

        if (col == null)
            return;

        for (GridMongoIndexMetadata idx : col.indices()) {
            // The random suffix keeps the temporary name from colliding with an existing index
            // name.
            String tmpIdxName = idx.indexName() + "_reIndex_" + UUID.randomUUID();

            // Passing the original name as the replaced index skips the equal-definition check
            // that would otherwise treat the temporary index as already present.
            createIndex(namespace, tmpIdxName, idx.keyDefinition(), false, false, idx.sparse(), idx.indexName(), null);

            dropIndex(namespace, tmpIdxName);
        }
    }

    /**
     * Gets range for document in given collection.
     *
     * @param docMeta Current document metadata.
     * @param col Collection to get range for.
     * @param doc Document to get range for.
     * @return Range metadata.
     * @throws GridException If failed. If failed to associate document with range this exception contains
     *      MongoDB-compatible error information.
     */
    public GridMongoRangeMetadata range(GridMongoDocumentMetadata docMeta, GridMongoCollectionMetadata col,
        GridMongoByteBuffer doc) throws GridException {
        assert col != null;
        assert doc != null;

        GridMongoIndexDescriptor shardDesc = col.shardKey();

        // The passed metadata may be stale. When it lacks a shard key, the current state is read
        // under a pessimistic lock before giving up.
        if (shardDesc == null) {
            // Make sure we operate with actual collection state.
            GridCacheTx tx = metaCache.txStart(PESSIMISTIC, REPEATABLE_READ);

            try {
                GridMongoCollectionMetadata col0 = metaCache.get(new GridMongoNamespaceKey(col.name()));

                // Comparing IDs detects a collection that was dropped and recreated under the same
                // name.
                if (col0 == null || col.id() != col0.id())
                    throw new GridMongoException("Failed to get range ID (collection was dropped): " + col);

                col = col0;

                shardDesc = col.shardKey();
            }
            finally {
                // The transaction is used only for a consistent read, so it ends without commit.
                tx.end();
            }

        }

        if (shardDesc == null)
            throw new GridMongoException("Failed to get range ID (shard key was not set): " + col);

        // The shard key values are extracted from the raw document using the shard key paths.
        GridMongoCompositeKeyDefinition def = new GridMongoCompositeKeyDefinition(shardDesc.paths());

        GridMongoCompositeKey shardKey = new GridMongoCompositeKey(docMeta, def, doc);

        for (int i = 0; i < shardKey.fields(); i++) {
            GridMongoValueAdapter val = shardKey.fieldValue(i);

            // Type 0 is a missing field, type 4 is an array.
            if (val.type() == GridMongoValue.TYPE_NO_VALUE)
                throw new GridMongoException("Shard key field not found.");
            if (val.type() == GridMongoValue.TYPE_ARRAY)
                throw new GridMongoException("Array can not be part of shard key.");
        }

        // Assumes a collection with a shard key always has a range map.
        return col.rangeMap().range(shardKey);
    }

    /**
     * Gets range for document in given collection.
     *
     * @param docMeta Current document metadata.
     * @param col Collection to get range for.
     * @param doc Document to get range for.
     * @return Range ID.
     * @throws GridException If failed. If failed to associate document with range this exception contains
     *      MongoDB-compatible error information.
     */
    public long rangeId(GridMongoDocumentMetadata docMeta, GridMongoCollectionMetadata col, GridMongoByteBuffer doc)
        throws GridException {
        return range(docMeta, col, doc).rangeId();
    }

    /**
     * Creates new collection or gets existing one.
     *
     * @param ns Namespace to create.
     * @return Collection metadata object.
     * @throws GridException If failed.
     */
    public GridMongoCollectionMetadata createCollectionIfAbsent(byte[] ns) throws GridException {
        return createCollectionIfAbsent(ns, ctx.config().getDefaultFieldNamesCompression());
    }

    /**
     * Creates new collection or gets existing one.
     *
     * @param ns Namespace to create.
     * @param compress {@code True} if created collection should have compressed field names.
     * @return Collection metadata object.
     * @throws GridException If failed.
     */
    public GridMongoCollectionMetadata createCollectionIfAbsent(byte[] ns, boolean compress) throws GridException {
        return createCollectionIfAbsent(ns, compress, 0);
    }

    /**
     * Creates new collection or gets existing one.
     *
     * @param ns Namespace to create.
     * @param compress {@code True} if created collection should have compressed field names.
     * @param loadStatus Current load status.
     * @return Collection metadata object.
     * @throws GridException If failed.
     */
    private GridMongoCollectionMetadata createCollectionIfAbsent(byte[] ns,
        boolean compress, int loadStatus) throws GridException {
        GridMongoNamespaceKey nsKey = new GridMongoNamespaceKey(ns);

        GridMongoCollectionMetadata col = metaCache.get(nsKey);

        // Fast path without a transaction. An existing collection is returned, except when a load
        // is being started.
        if (col != null) {
            if (loadStatus == 1)
                throw new GridException("Loading collection exists: " + string(ns));

            return col;
        }

        // createCollection repeats the existence check with putIfAbsent, so a collection created
        // concurrently after the check above is still handled.
        GridCacheTx tx = metaCache.txStart(PESSIMISTIC, REPEATABLE_READ);

        try {
            col = createCollection(nsKey, compress, loadStatus);

            tx.commit();

            return col;
        }
        finally {
            tx.end();
        }
    }

    /**
     * Register callback for collection update.
     *
     * @param colId Collection ID.
     * @param col Collection metadata updated.
     */
    public void onUpdated(long colId, GridMongoCollectionMetadata col) {
        GridMongoRangeMap map = col.rangeMap();

        GridMongoCompositeKeyDefinition def = null;

        // A collection without a range map is cached with a null key definition.
        if (map != null)
            def = new GridMongoCompositeKeyDefinition(map.shardKeyDefinition().paths());

        colCache.put(colId, F.t(col, def));
    }

    /**
     * Register callback for collection removed.
     *
     * @param colId Collection ID.
     * @param col Collection metadata removed.
     */
    public void onRemoved(long colId, GridMongoCollectionMetadata col) {
        GridTuple2<GridMongoCollectionMetadata, GridMongoCompositeKeyDefinition> rmv = colCache.remove(colId);

        // Uses an identity comparison, so an equal but different metadata object in colCache still
        // causes the warning.
        if (rmv == null || rmv.get1() != col)
            U.warn(log, "Unexpected collection object removed from collection cache: " + col);
    }

    /**
     * Checks if document with given key and value is valid and will not be skipped during preloading.
     *
     * @param key Key to check.
     * @param doc Document value to check.
     * @return {@code True} if document is valid and it can be preloaded.
     */
    public boolean isValidDocument(GridMongoCacheKey key, GridMongoDocument doc) {
        GridTuple2<GridMongoCollectionMetadata, GridMongoCompositeKeyDefinition> tup =
            colCache.get(key.collectionId());

        // colCache is filled only by onUpdated callbacks. A key whose collection has not been
        // reported yet is treated as invalid.
        if (tup == null) {
            if (log.isDebugEnabled()) {
                log.debug("Failed to find collection for key (will be skipped during preloading) " +
                    "[key=" + key + ", doc=" + doc + ']');
            }

            return false;
        }

        GridMongoCollectionMetadata col = tup.get1();

        GridMongoRangeMap map = col.rangeMap();

        assert map != null : "Failed to find range map for document preloading check [key=" + key +
            ", doc=" + doc + ", col=" + col + ']';

        GridMongoCompositeKeyDefinition def = tup.get2();

        assert def != null;

        GridMongoIndexedCollection idxCol = ctx.indexing().collection(key.collectionId());

        if (idxCol == null)
            return false;

        GridMongoCompositeKey shardKey = new GridMongoCompositeKey(idxCol.documentMetadata(), def, doc);

        GridMongoRangeMetadata range = map.range(shardKey);

        if (range.rangeId() == key.rangeId())
            return true;

        // A range that is being split may still hold documents under the ID of one of its pending
        // sub-ranges. The document is accepted if the first sub-range that contains its shard key
        // has the key's range ID.
        if (range.pendingSplit() != null) {
            for (GridMongoRangeMetadata r : range.pendingSplit()) {
                if (r.belongs(shardKey, map.shardKeyDefinition().comparator())) {
                    if (r.rangeId() == key.rangeId())
                        return true;

                    // Only the first sub-range containing the shard key is compared, so the search
                    // stops there.
                    break;
                }
            }
        }

        if (log.isDebugEnabled()) {
            log.debug("Failed to find range for key (will be skipped during preloading) " +
                "[key=" + key + ", doc=" + doc + ", col=" + col + ']');
        }

        return false;
    }

    /**
     * @param ns Namespace to create.
     * @param compress {@code True} if created collection should have compressed field names.
     * @param loadStatus Load status.
     * @return Collection metadata object.
     * @throws GridException If failed.
     */
    private GridMongoCollectionMetadata createCollection(GridMongoNamespaceKey ns, boolean compress, int loadStatus)
        throws GridException {
        long colId = nextCollectionId();

        if (log.isDebugEnabled())
            log.debug("Generated next collection ID, will attempt to create new collection [ns=" + ns +
                ", colId=" + colId + ']');

        byte[] name = ns.name();

        // Registers the database on first use; an existing database entry is kept.
        dbCache.putIfAbsent(new GridMongoDatabaseMetaKey(databaseName(name)), new GridMongoDatabaseMetadata());

        // Get name of cache which should store this collection data.
        String cacheName = ctx.config().getDataCacheNames().get(string(ns.name()));

        if (cacheName == null)
            cacheName = ctx.config().getDefaultDataCacheName();

        // A new collection starts with only the _id index and no range map.
        GridMongoCollectionMetadata col = new GridMongoCollectionMetadata(name, colId, cacheName, compress, null,
            F.asList(GridMongoIndexMetadata.ID_IDX_META), loadStatus);

        // putIfAbsent resolves a race with another creator. The existing collection wins and the
        // ID drawn above stays unused.
        GridMongoCollectionMetadata old = metaCache.putIfAbsent(ns, col);

        if (old != null) {
            // Status 1 means a load is starting, and a load is never allowed into an existing
            // collection.
            if (loadStatus == 1)
                throw new GridException("Loading collection exists: " + ns);

            return old;
        }

        return col;
    }

    /**
     * Assigns shard key for collection.
     *
     * @param check Collection metadata to check.
     * @param create If {@code true} creates shard key if it is absent.
     * @throws GridException If collection was deleted, shard key is absent and not created, or assignment failed.
     * @return Collection metadata with shard key.
     */
    public GridMongoCollectionMetadata ensureShardKey(GridMongoCollectionMetadata check, boolean create)
        throws GridException {
        assert check != null;

        if (check.shardKey() != null)
            return check;

        // Make sure we operate with actual collection state.
        GridCacheTx tx = metaCache.txStart(PESSIMISTIC, REPEATABLE_READ);

        try {
            GridMongoNamespaceKey ns = new GridMongoNamespaceKey(check.name());

            GridMongoCollectionMetadata col = metaCache.get(ns);

            if (col == null || col.id() != check.id())
                throw new GridMongoException("Failed to set shard key (collection was concurrently deleted): " + ns);

            // Another caller may have set the shard key between the unlocked check and this locked
            // read. The current metadata is then returned unchanged.
            if (col.shardKey() != null) {
                assert ctx.indexing().collection(col.id()).shardKey() != null;

                return col;
            }

            if (!create)
                throw new GridMongoException("Shard key is not present for collection: " + check);

            // Shard key definition is not set, will set default key and index.
            GridMongoIndexDescriptor dfltShardKey = _ID_KEY;

            if (log.isDebugEnabled())
                log.debug("Creating default shard key for collection [col=" + col + ", dfltShardKey=" + dfltShardKey + ']');

            // Init range map.
            GridMongoRangeMap map = new GridMongoRangeMap(createInitialUnboundedRange(dfltShardKey), dfltShardKey);

            // Create range data records.
            for (GridMongoRangeMetadata range : map.ranges())
                ctx.cache().ensureRange(col, new GridMongoRangeKey(col.id(), range.rangeId()));

            GridMongoCollectionMetadata updCol = new GridMongoCollectionMetadata(check.name(), col.id(),
                col.cacheName(), col.compress(), map, col.indices(), col.loadStatus());

            metaCache.put(ns, updCol);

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
     * @param colName  Name of the collection to be updated.
     * @param colId    Collection ID.
     * @param c        Closure to be applied.
     * @throws GridException In case of error.
     */
    public void updateMeta(byte[] colName, long colId, GridClosure<GridMongoCollectionMetadata,
        GridMongoCollectionMetadata> c, boolean updateDropped) throws GridException {
        GridCacheTx tx = metaCache.txStart(PESSIMISTIC, REPEATABLE_READ);
        try {
            GridMongoNamespaceKey ns = new GridMongoNamespaceKey(colName);

            GridMongoCollectionMetadata col = metaCache.get(ns);

            if (col == null && updateDropped) {
                // When no entry exists under the plain name and dropped collections may be updated,
                // the key that also carries the collection ID is tried. The ID check below rejects a different collection that
                // reuses the name.
                ns = new GridMongoNamespaceKey(colName, colId);

                col = metaCache.get(ns);
            }

            if (col == null || col.id() != colId)
                throw new GridMongoCollectionRemovedException("Failed to update collection (collection not found) " +
                    "[ns=" + ns + ", colId=" + colId + ']');

            // The closure's result replaces the stored metadata under whichever key was found.
            metaCache.put(ns, c.apply(col));

            tx.commit();
        } finally {
            tx.end();
        }
    }

    /**
     * Allocates next range ID for collection. In case if {@code loc} flag is set to {@code true} will allocate
     * and ID that will be initially mapped on this node (but it may migrate over time).
     *
     * @param col Collection.
     * @param loc {@code True} if allocated range ID must be mapped on this node.
     * @return Range ID.
     * @throws GridException If failed.
     */
    public long nextRangeId(GridMongoCollectionMetadata col, boolean loc) throws GridException {
        // The sequence is looked up lazily on first use and stored in the meta cache under this
        // fixed name.
        if (globalRangeIds == null)
            globalRangeIds = idxCache.atomicSequence("gg-mongo-range-ids");

        long rangeId;

        // IDs are drawn from the shared sequence until one maps to a primary on the local node.
        // IDs drawn and rejected are never reused, so range IDs have gaps.
        do {
            rangeId = globalRangeIds.incrementAndGet();
        }
        while (loc && !ctx.cache().primary(col, ctx.kernal().grid().localNode(), rangeId));

        return rangeId;
    }

    /**
     * Gets next collection ID.
     *
     * @return Next collection ID.
     * @throws GridException If failed.
     */
    private long nextCollectionId() throws GridException {
        // Same lazy lookup as for range IDs, with its own sequence name.
        if (globalColIds == null)
            globalColIds = idxCache.atomicSequence("gg-mongo-col-ids");

        return globalColIds.incrementAndGet();
    }

    /**
     * Creates a single range covering all values of given index key.
     *
     * @param idxDesc Index descriptor.
     * @return Array with one unbounded range.
     */
    public static GridMongoRangeMetadata[] createInitialUnboundedRange(GridMongoIndexDescriptor idxDesc) {
        // The single range spans the index's minimum to maximum key.
        GridMongoRangeMetadata[] ranges = new GridMongoRangeMetadata[1];

        // Full bounds.
        ranges[0] = new GridMongoRangeMetadata(idxDesc.minKey(), idxDesc.maxKey(), 0, true, true);

        return ranges;
    }

    /**
     * Begins collection load operation.
     *
     * @param ns Namespace.
     * @param compress {@code True} if collection has compressed field names.
     * @return Collection metadata.
     * @throws GridException If failed or collection already exists.
     */
    public GridMongoCollectionMetadata beginLoadCollection(byte[] ns, boolean compress) throws GridException {
        // Status 1 marks the new collection as loading and makes creation fail if it already
        // exists.
        return createCollectionIfAbsent(ns, compress, 1);
    }

    /**
     * Initializes load map and ranges for loading process.
     *
     * @param col Collection.
     * @param ranges Ranges to load.
     * @throws GridException If failed.
     */
    public void initRangesLoad(GridMongoCollectionMetadata col, GridMongoRangeMap ranges) throws GridException {
        // Calculate load map.
        Map<UUID, GridLongList> loadMap = new HashMap<>();

        // Range IDs are copied into a fresh list per node, keyed by node ID.
        for (Map.Entry<GridRichNode, GridLongList> e : ctx.cache().mapRangesToPrimaryNodes(col, ranges.ranges()).entrySet()) {
            GridLongList r = new GridLongList(e.getValue().size());

            for (int i = 0; i < e.getValue().size(); i++)
                r.add(e.getValue().get(i));

            loadMap.put(e.getKey().id(), r);
        }

        GridCacheTx tx = loadCache.txStart(PESSIMISTIC, REPEATABLE_READ);

        try {
            Map<UUID, GridLongList> old = loadCache.put(new GridMongoLoadKey(col.name()), loadMap);

            // Only one load map may exist per collection name.
            assert old == null;

            tx.commit();
        }
        finally {
            tx.end();
        }
    }

    /**
     * Finishes load for given ranges.
     *
     * @param ns Namespace.
     * @param finished Finished ranges.
     * @param fail {@code True} if load process failed.
     * @throws GridException If failed.
     */
    public void finishRangesLoad(byte[] ns, GridLongList finished, boolean fail) throws GridException {
        UUID locNodeId = ctx.kernal().localNodeId();

        GridMongoLoadKey key = new GridMongoLoadKey(ns);

        GridMongoNamespaceKey colKey = new GridMongoNamespaceKey(ns);

        GridCacheTx tx = metaCache.txStart(PESSIMISTIC, REPEATABLE_READ);

        try {
            GridMongoCollectionMetadata col = metaCache.get(colKey);

            Map<UUID, GridLongList> loadMap = loadCache.get(key);

            // The load map for a collection exists only while its status is 1 or 2. Status 2 is
            // set by the first node that finishes with failure, so later finishing nodes inherit
            // the failure through the fail flag.
            assert col.loadStatus() == 1 || col.loadStatus() == 2;
            assert loadMap != null;

            GridLongList ranges = loadMap.get(locNodeId);

            assert ranges != null;

            // Only the local node's entry is changed here. For example, with a map {A=[1,2],
            // B=[3]}, local node A finishing [1,2] removes A, but the load is not last because B
            // still holds 3.
            ranges = ranges.copyWithout(finished);

            if (ranges.isEmpty())
                loadMap.remove(locNodeId);
            else
                loadMap.put(locNodeId, ranges);

            boolean last = loadMap.isEmpty();

            fail = fail || (col.loadStatus() == 2);

            // Only the node that empties the map decides the outcome. On failure it removes the
            // collection metadata; on success it resets the status to 0, which ends loading.
            // Either way the load map is deleted.
            if (last) {
                if (fail) {
                    U.error(log, "Dropping loaded collection due to preceding errors " +
                        "(check all nodes logs for the root cause): " + string(ns));

                    // Drop collection.
                    metaCache.remove(colKey);
                }
                else {
                    metaCache.put(colKey, new GridMongoCollectionMetadata(col.name(), col.id(), col.cacheName(),
                        col.compress(), col.rangeMap(), col.indices(), 0));
                }

                loadCache.remove(key);
            }
            else {
                if (col.loadStatus() != 2 && fail) {
                    metaCache.put(colKey, new GridMongoCollectionMetadata(col.name(), col.id(), col.cacheName(),
                        col.compress(), col.rangeMap(), col.indices(), 2));
                }

                // The changed map is written back explicitly, so the reduced ranges are only
                // stored through this put.
                loadCache.put(key, loadMap);
            }

            tx.commit();
        }
        finally {
            tx.end();
        }
    }

    /**
     * Updates loading for failovered nodes.
     *
     * @param ns Namespace.
     * @throws GridException If failed.
     */
    public void pullRangesForLoad(byte[] ns) throws GridException {
        GridMongoCollectionMetadata col = ctx.meta().collection(ns);

        // The collection must exist while its ranges are still being loaded.
        assert col != null;

        pullRangesForLoad(col);
    }

    /**
     * Updates loading for failovered nodes.
     *
     * @param col Collection.
     * @throws GridException If failed.
     */
    public void pullRangesForLoad(GridMongoCollectionMetadata col) throws GridException {
        UUID locNodeId = ctx.kernal().localNodeId();

        GridMongoLoadKey key = new GridMongoLoadKey(col.name());

        GridLongList failovered = new GridLongList();

        GridCacheTx tx = loadCache.txStart(PESSIMISTIC, REPEATABLE_READ);

        try {
            Map<UUID, GridLongList> loadMap = loadCache.get(key);

            if (loadMap == null)
                return;

            // Only entries of nodes that discovery no longer reports alive are examined. Of their
            // ranges, the local node claims those for which it is now primary.
            for (Iterator<Map.Entry<UUID, GridLongList>> ei = loadMap.entrySet().iterator(); ei.hasNext();) {
                Map.Entry<UUID, GridLongList> loadEntry = ei.next();

                if (ctx.kernal().discovery().alive(loadEntry.getKey()))
                    continue;

                GridLongList val = loadEntry.getValue();

                for (int i = 0; i < val.size(); i++) {
                    long rangeId = val.get(i);

                    if (ctx.cache().primary(col, ctx.kernal().discovery().richNode(locNodeId), rangeId))
                        failovered.add(rangeId);
                }

                // The accumulated failovered list is removed from each dead node's ranges. An
                // entry left with nothing is dropped, otherwise the reduced list replaces it.
                val = val.copyWithout(failovered);

                if (val.isEmpty())
                    ei.remove();
                else
                    loadEntry.setValue(val);
            }

            // Claimed ranges are appended to the local node's entry, which is created when absent.
            // The map is written only when something was claimed.
            if (!failovered.isEmpty()) {
                GridLongList oldRanges = loadMap.get(locNodeId);

                if (oldRanges == null) {
                    oldRanges = new GridLongList();

                    loadMap.put(locNodeId, oldRanges);
                }

                oldRanges.addAll(failovered);

                loadCache.put(key, loadMap);
            }

            tx.commit();
        }
        finally {
            tx.end();
        }
    }
}
