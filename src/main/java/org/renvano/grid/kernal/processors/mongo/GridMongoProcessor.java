/*
 * Wires the Mongo managers into the grid kernal lifecycle, checks that the Mongo meta and data
 * caches are set up correctly on this node and match every remote node, and routes cache update
 * and remove callbacks to the right manager by key type. The managers are started in the order
 * given by the context's managers() list, first with start() and then with afterStart() at kernal
 * start, and they get beforeStop() and stop() in reverse order. The shared context field stays
 * null until start() runs on an enabled node, so every other method depends on start() having
 * succeeded. Document keys feed the indexes, index metadata keys build, rebuild or drop indexes,
 * namespace keys drive collection creation, range split cleanup and drop handling, and load keys
 * start store loads for ranges newly assigned to this node.
 */
package org.renvano.grid.kernal.processors.mongo;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.renvano.grid.GridEdition;
import org.renvano.grid.GridException;
import org.renvano.grid.GridNode;
import org.renvano.grid.cache.GridCache;
import org.renvano.grid.cache.GridCacheMode;
import org.renvano.grid.cache.GridCachePreloadMode;
import org.renvano.grid.cache.GridCacheWriteSynchronizationMode;
import org.renvano.grid.cache.affinity.GridCacheAffinityMapper;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.GridProcessorAdapter;
import org.renvano.grid.kernal.processors.cache.GridCacheAdapter;
import org.renvano.grid.kernal.processors.cache.GridCacheUtils;
import org.renvano.grid.kernal.processors.license.GridLicenseUseRegistry;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoAffinityMapper;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheManager;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoLoadKey;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoStoreManager;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecuteManager;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexManager;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexedCollection;
import org.renvano.grid.kernal.processors.mongo.io.GridMongoIoManager;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoCollectionMetadata;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoDatabaseMetaKey;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexMetaKey;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexMetadata;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoMetadataManager;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoNamespaceKey;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoRangeMetadata;
import org.renvano.grid.kernal.processors.mongo.optimize.GridMongoOptimizeManager;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.renvano.grid.kernal.processors.mongo.remote.GridMongoRemoteExecuteManager;
import org.renvano.grid.kernal.processors.mongo.scripting.GridMongoScriptingManager;
import org.renvano.grid.kernal.processors.mongo.server.GridMongoServer;
import org.renvano.grid.mongo.GridMongo;
import org.renvano.grid.mongo.GridMongoConfiguration;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.GridLongList;
import org.renvano.grid.util.worker.GridWorker;

/**
 * Processor for Mongo data structures in grid.
 *
 */
public class GridMongoProcessor extends GridProcessorAdapter {
    /** Processor Context */
    private GridMongoContext mngCtx;

    /**
     * Create GridMongoProcessor  
     * 
     * @param ctx Kernal context.
     */
    public GridMongoProcessor(GridKernalContext ctx) {
        super(ctx);
    }

    /** {@inheritDoc} */
    @Override public void start() throws GridException {
        // Daemon nodes and nodes without a Mongo configuration skip all setup, so the context
        // field stays null for the life of the processor.
        if (!enabled())
            return;

        GridLicenseUseRegistry.onUsage(GridEdition.MONGO, getClass());
        
        // Validation runs before any manager is built, so a misconfigured meta or data cache makes
        // start() fail with no manager started.
        validateLocalConfiguration(ctx.config().getMongoConfiguration());

        GridMongoCacheManager cache = new GridMongoCacheManager();
        GridMongoExecuteManager exec = new GridMongoExecuteManager();
        GridMongoIndexManager idx = new GridMongoIndexManager();
        GridMongoMetadataManager meta = new GridMongoMetadataManager();
        GridMongoParseManager parser = new GridMongoParseManager();
        GridMongoOptimizeManager optimizer = new GridMongoOptimizeManager();
        GridMongoIoManager io = new GridMongoIoManager();
        GridMongoRemoteExecuteManager remote = new GridMongoRemoteExecuteManager();
        GridMongoScriptingManager scripting = new GridMongoScriptingManager();
        GridMongoServer srv = new GridMongoServer(log);
        GridMongoStoreManager store = new GridMongoStoreManager();

        // The context holds every manager together with the kernal context and the Mongo
        // configuration; its managers() list sets the start order used here and the reverse order
        // used in stop().
        mngCtx = new GridMongoContext(ctx, ctx.config().getMongoConfiguration(),
            parser, exec, optimizer, idx, cache, meta, io, remote, scripting, store, srv);

        // Each manager is started with the shared context; if one throws, the exception propagates
        // and the managers after it are never started.
        for (GridMongoManager mgr : mngCtx.managers())
            mgr.start(mngCtx);
    }

    /** {@inheritDoc} */
    @Override public void onKernalStart() throws GridException {
        if (!enabled())
            return;

        // Every remote node known to discovery is compared with the local node before any
        // afterStart() call, so a mismatched grid aborts kernal start early.
        for (GridNode n : ctx.discovery().remoteNodes())
            validateRemoteConfiguration(n);
        
        // afterStart() runs only once all managers have been started and every remote
        // configuration has matched.
        for (GridMongoManager mgr : mngCtx.managers())
            mgr.afterStart();
    }

    /** {@inheritDoc} */
    @Override public void stop(boolean cancel, boolean wait) throws GridException {
        if (!enabled())
            return;

        // The context can still be null here when start() threw before creating it, for example on
        // a validation failure.
        if (mngCtx != null) {
            List<GridMongoManager> mgrs = mngCtx.managers();

            // The walk is in reverse order, so the managers started last are stopped first.
            for (int i = mgrs.size() - 1; i >= 0; i--) {
                GridMongoManager mgr = mgrs.get(i);

                // A failing manager is logged and skipped, so every remaining manager still gets
                // its stop() callback.
                try {
                    mgr.stop(cancel, wait);
                }
                catch (GridException e) {
                    U.error(log, "Failed to execute stop() callback on Mongo manager (will ignore): " +
                        mgr.getClass().getSimpleName(), e);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override public void onKernalStop(boolean cancel, boolean wait) {
        if (!enabled())
            return;

        if (mngCtx != null) {
            List<GridMongoManager> mgrs = mngCtx.managers();

            // Like stop(), this walks in reverse start order and logs failures instead of
            // rethrowing them, so every manager receives beforeStop().
            for (int i = mgrs.size() - 1; i >= 0; i--) {
                GridMongoManager mgr = mgrs.get(i);

                try {
                    mgr.beforeStop(cancel, wait);
                }
                catch (GridException e) {
                    U.error(log, "Failed to execute beforeStop() callback on Mongo manager (will ignore): " +
                        mgr.getClass().getSimpleName(), e);
                }
            }
        }
    }

    /** {@inheritDoc} */
    @Override public void addAttributes(Map<String, Object> attrs) throws GridException {
        // The base attributes are added before the enabled check, so a disabled node still
        // publishes them but adds no Mongo attributes.
        super.addAttributes(attrs);

        if (!enabled())
            return;

        GridMongoAttributes attr = new GridMongoAttributes(ctx.config().getMongoConfiguration());

        // Remote nodes read the attributes back under this same key in
        // validateRemoteConfiguration(); a node without them is skipped there.
        attrs.put("org.renvano.mongo", attr);
    }

    /**
     * Update callback for data and indexes.
     *
     * @param key Key.
     * @param val New value.
     * @param old Old value.
     * @throws GridException For any exceptions occurred during update handling.
     */
    @SuppressWarnings("unchecked")
    public void onEntryUpdated(Object key, Object val, Object old) throws GridException {
        if (key instanceof GridMongoCacheKey) {
            assert val instanceof GridMongoDocument : "Failed to update index (wrong value type) [key=" + key +
                    ", val=" + val + ']';
            assert old == null || old instanceof GridMongoDocument :
                    "Failed to update index (wrong old value type) [key=" + key + ", old=" + old + ']';

            if (log.isDebugEnabled())
                log.debug("Updating mongo document index [key=" + key + ", val=" + val + ", old=" + old + ']');

            // The previous document is passed along with the new one; it is null when the key had
            // no earlier value.
            mngCtx.indexing().put((GridMongoCacheKey) key, (GridMongoDocument) val, (GridMongoDocument) old);
        }
        else if (key instanceof GridMongoIndexMetaKey) {
            GridMongoIndexMetaKey idxKey = (GridMongoIndexMetaKey)key;
            
            assert val instanceof GridMongoIndexMetadata;

            if (log.isDebugEnabled())
                log.debug("Received index key callback, will create index for collection [idxKey=" + idxKey + ']');

            GridMongoIndexMetadata idxData = (GridMongoIndexMetadata)val;

            // Gets the indexed collection for the key's collection id and creates a stub when none
            // exists, so the index metadata always has a collection to act on.
            GridMongoIndexedCollection idxCol = mngCtx.indexing().createStubCollectionIfAbsent(idxKey.collectionId());

            // With no replaced index name, a new index is built either on a separate thread, so
            // this callback returns at once and failures are only logged by the worker, or inline,
            // blocking the callback; when a replaced name is set, reIndex always runs inline.
            if (idxData.replacedIndexName() == null)
                if (idxData.createAsync())
                    new GridThread(new CreateIndexWorker(idxCol, idxKey, idxData)).start();
                else
                    createIndex(idxCol, idxKey, idxData);
            else
                reIndex(idxCol, idxKey, idxData);
        }
        else if (key instanceof GridMongoNamespaceKey) {
            // Namespace keys carry collection metadata as values; the old value is null when the
            // namespace is seen for the first time.
            GridMongoCollectionMetadata updMeta = (GridMongoCollectionMetadata)val;
            GridMongoCollectionMetadata oldMeta = (GridMongoCollectionMetadata)old;

            // Existing metadata means an update, which is checked for a range split; no previous
            // metadata means a new collection, so its indexed collection is created with the
            // metadata's compress flag.
            if (oldMeta != null) {
                assert updMeta != null;

                GridMongoRangeMetadata diff = checkSplit(updMeta, oldMeta);

                if (diff != null) {
                    if (log.isDebugEnabled())
                        log.debug("Detected range split, scheduling range cleanup [diff=" + diff +
                            ", oldMeta=" + oldMeta + ", updMeta=" + updMeta + ']');

                    // Only the old range that checkSplit() returns is passed for cleanup, together
                    // with the updated metadata.
                    mngCtx.cache().scheduleRangeCleanup(updMeta, diff);
                }
            }
            else
                mngCtx.indexing().createCollectionIfAbsent(updMeta.id(), updMeta.compress());

            // The metadata manager is told about the new metadata on both paths, after any split
            // cleanup has been scheduled.
            mngCtx.meta().onUpdated(updMeta.id(), updMeta);
        }
        else if (key instanceof GridMongoLoadKey) {
            GridMongoLoadKey lKey = (GridMongoLoadKey)key;

            // Load key values map node ids to lists of range ids; either map may be null.
            Map<UUID, GridLongList> oldMap = (Map)old;
            Map<UUID, GridLongList> newMap = (Map)val;

            // Only the ranges assigned to the local node matter on this node.
            GridLongList oldRanges = oldMap != null ? oldMap.get(ctx.localNodeId()) : null;
            GridLongList newRanges = newMap != null ? newMap.get(ctx.localNodeId()) : null;

            // Nothing is assigned to this node in the new map, so there is nothing to load.
            if (newRanges == null)
                return;

            GridLongList newLoads;

            // On first assignment all ranges are loaded; otherwise only those missing from the old
            // list are kept, so with old [1, 2] and new [1, 2, 3] only 3 is left to load.
            if (oldRanges == null)
                newLoads = newRanges;
            else
                newLoads = newRanges.copyWithout(oldRanges);

            // The last argument tells the store manager whether a previous assignment map existed
            // for this key.
            if (!newLoads.isEmpty())
                mngCtx.store().loadRanges(lKey.namespace(), newLoads, old != null);
        }
    }

    /**
     * Performs index creation for specified index metadata in a blocked manner.
     *
     * @param idxCol Indexed collection.
     * @param idxKey Index key.
     * @param idxMeta Index metadata
     * @throws GridException For any exceptions occurred during index creation.
     */
    private void createIndex(GridMongoIndexedCollection idxCol,
        GridMongoIndexMetaKey idxKey,
        GridMongoIndexMetadata idxMeta
    ) throws GridException {
        try {
            // addIndex can block and may be interrupted while building the index.
            idxCol.addIndex(idxMeta);
        }
        catch (InterruptedException e) {
            // The interrupt flag is restored before wrapping, so callers up the stack still see
            // that the thread was interrupted.
            Thread.currentThread().interrupt();

            throw new GridMongoException("Failed to create index (thread was interrupted) [idxKey=" + idxKey +
                ", idxCol=" + idxCol + ", shardKey=" + idxMeta + ']', e);
        }
    }
    
    /**
     * Performs re-indexing for specified index metadata in a blocked manner.
     *
     * @param idxCol Indexed collection.
     * @param idxKey Index key.
     * @param idxMeta Index metadata
     * @throws GridException For any exceptions occurred during re-indexing.
     */
    private void reIndex(GridMongoIndexedCollection idxCol,
        GridMongoIndexMetaKey idxKey,
        GridMongoIndexMetadata idxMeta
    ) throws GridException {
        try {
            // Same blocking and interrupt handling as createIndex(), but it rebuilds the index
            // described by the metadata.
            idxCol.reIndex(idxMeta);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new GridMongoException("Failed to reIndex (thread was interrupted) [idxKey=" + idxKey +
                ", idxCol=" + idxCol + ", shardKey=" + idxMeta + ']', e);
        }
    }

    /**
     * Worker for asynchronous creation of index for specified index metadata.
     */
    private class CreateIndexWorker extends GridWorker {
        /** Indexed collection. */
        private GridMongoIndexedCollection idxCol;

        /** Index key. */
        private GridMongoIndexMetaKey idxKey;
        
        /** Index metadata. */
        private GridMongoIndexMetadata idxMeta;

        /**
         * Create CreateIndexWorker
         * 
         * @param idxCol  Indexed collection.
         * @param idxKey  Index key.
         * @param idxMeta Index metadata.
         */
        private CreateIndexWorker(GridMongoIndexedCollection idxCol, GridMongoIndexMetaKey idxKey,
            GridMongoIndexMetadata idxMeta) {
            // The worker is named after the grid and uses the processor's log; it reads the
            // context field, so it can only be built after start().
            super(mngCtx.kernal().gridName(), "mongo-create-index-worker", GridMongoProcessor.this.log);

            this.idxCol = idxCol;
            this.idxKey = idxKey;
            this.idxMeta = idxMeta;
        }

        /** {@inheritDoc} */
        @Override protected void body() {
            try {
                // Runs the blocking index build on the worker's own thread; a failure is only
                // logged, and the update callback that launched it never sees it.
                createIndex(idxCol, idxKey, idxMeta);
            }
            catch (GridException e) {
                U.error(GridMongoProcessor.this.log, "Failed to create index", e);
            }
        }
    }
    
    /**
     * Remove callback for data and indexes.
     *
     * @param key Key.
     * @param val Old value.
     * @throws GridException Thrown in case of any errors.
     */
    public void onEntryRemoved(Object key, Object val) throws GridException {
        // A null removed value means there is no document to take out of the index.
        if (key instanceof GridMongoCacheKey) {
            if (val == null)
                return;

            assert val instanceof GridMongoDocument : "Unexpected value type: " + val;

            if (log.isDebugEnabled())
                log.debug("Removing mongo document from index [key=" + key + ", val=" + val + ']');

            mngCtx.indexing().remove((GridMongoCacheKey)key, (GridMongoDocument)val);
        }
        else if (key instanceof GridMongoIndexMetaKey) {
            GridMongoIndexMetaKey idxKey = (GridMongoIndexMetaKey) key;
            
            // The indexed collection may be absent, and in that case the drop is skipped quietly.
            GridMongoIndexedCollection idxCol = mngCtx.indexing().collection(idxKey.collectionId());

            if (val != null) {
                if (idxCol != null) {
                    // Drop actual index.
                    GridMongoIndexMetadata idxMeta = (GridMongoIndexMetadata)val;
    
                    idxCol.dropIndex(idxMeta);
                }
            } else {
                if (log.isDebugEnabled())
                    log.debug("Index meta is null for index key (will ignore): " + key);
            }
        }
        else if (key instanceof GridMongoNamespaceKey) {
            // A null value means no collection metadata was removed, so no cleanup or drop
            // notification is sent.
            if (val != null) {
                GridMongoCollectionMetadata col = (GridMongoCollectionMetadata)val;

                if (log.isDebugEnabled())
                    log.debug("Scheduling collection cleanup: " + col);

                // The metadata manager is told first, then cleanup of the collection's data is
                // scheduled, and then the server is notified with the collection name wrapped as a
                // byte buffer.
                mngCtx.meta().onRemoved(col.id(), col);
                mngCtx.cache().scheduleCollectionCleanup(col);

                mngCtx.server().onCollectionDropped(GridMongoByteBuffer.wrap(col.name()));
            }
        }
        else if (key instanceof GridMongoDatabaseMetaKey)
            mngCtx.server().onDatabaseDropped(GridMongoByteBuffer.wrap(((GridMongoDatabaseMetaKey)key).name()));
    }

    /**
     * @return GridMongoContext
     */
    public GridMongoContext context() {
        // Returns null before start() or when the processor is disabled.
        return mngCtx;
    }
    
    /**
     * @return Mongo API.
     */
    public GridMongo mongoApi() {
        // A new API wrapper is created on each call around the shared context; callers get null
        // when the processor never started.
        return mngCtx != null ? new GridMongoImpl(mngCtx) : null;
    }

    /**
     * @return Whether processor is enabled.
     */
    private boolean enabled() {
        // Both conditions are read live from the kernal context on each call, so every lifecycle
        // method and addAttributes() follow the same rule.
        return !ctx.isDaemon() && ctx.config().getMongoConfiguration() != null;
    }

    /**
     * Checks if ranges in updated meta was split comparing to old meta.
     *
     * @param updated Updated meta.
     * @param old Old meta.
     * @return Old split range, or {@code null} if no split detected.
     */
    private GridMongoRangeMetadata checkSplit(GridMongoCollectionMetadata updated,
        GridMongoCollectionMetadata old) {
        // A split is looked for only when both versions have a range map and their range counts
        // differ; equal counts always give null.
        if (updated.rangeMap() != null && old.rangeMap() != null) {
            Collection<GridMongoRangeMetadata> updRanges = updated.rangeMap().ranges();
            Collection<GridMongoRangeMetadata> oldRanges = old.rangeMap().ranges();

            if (oldRanges.size() != updRanges.size()) {
                // Only growth in the range count is expected; a shrink fails this assertion when
                // assertions are enabled.
                assert updRanges.size() > oldRanges.size();

                Iterator<GridMongoRangeMetadata> oldIt = oldRanges.iterator();
                Iterator<GridMongoRangeMetadata> updIt = updRanges.iterator();

                // The loop is bounded by the old ranges, and the updated list is longer, so
                // updIt.next() always has an element; e.g. old ids [1, 2, 3] against updated [1,
                // 4, 2, 3] differ at the second position and return old range 2, while new ranges
                // appended only at the end give null.
                while (oldIt.hasNext()) {
                    GridMongoRangeMetadata oldRange = oldIt.next();
                    GridMongoRangeMetadata updRange = updIt.next();

                    if (oldRange.rangeId() != updRange.rangeId())
                        // New range appeared.
                        return oldRange;
                }
            }
        }

        return null;
    }

    /**
     * Validates local grid configuration.
     *
     * @param cfg Configuration.
     * @throws GridException If failed.
     */
    private void validateLocalConfiguration(GridMongoConfiguration cfg) throws GridException {
        // The metadata cache must exist as an internal cache under the configured name.
        GridCacheAdapter<Object, Object> metaCache = ctx.cache().internalCache(cfg.getMetaCacheName());

        if (metaCache == null)
            throw new GridMongoException("Metadata cache is not configured for Mongo: " + cfg); 
        
        // A LOCAL meta cache is exempt; any other mode needs FULL_SYNC writes and SYNC preloading.
        if (metaCache.configuration().getCacheMode() != GridCacheMode.LOCAL &&
            metaCache.configuration().getWriteSynchronizationMode() != GridCacheWriteSynchronizationMode.FULL_SYNC)
            throw new GridMongoException("FULL_SYNC write synchronization mode should be set for mongo meta cache.");

        if (metaCache.configuration().getCacheMode() != GridCacheMode.LOCAL && 
            metaCache.configuration().getPreloadMode() != GridCachePreloadMode.SYNC)
            throw new GridMongoException("Preload mode should be SYNC for mongo meta cache.");

        // F.isEmpty rejects both a null and an empty default data cache name.
        if (F.isEmpty(cfg.getDefaultDataCacheName()))
            throw new GridMongoException("Default data cache is not configured for Mongo: " + cfg);

        // The default cache and every mapped data cache are checked the same way; a name used in
        // both places is checked twice.
        validateDataCache(cfg.getDefaultDataCacheName(), metaCache);

        for (String dataCacheName: cfg.getDataCacheNames().values())
            validateDataCache(dataCacheName, metaCache);
    }

    /**
     * @param cacheName Cache name.
     * @param metaCache Meta cache.
     * @throws GridException If failed.
     */
    private void validateDataCache(String cacheName, GridCache<Object, Object> metaCache) throws GridException {
        GridCacheAdapter<Object, Object> dataCache = ctx.cache().internalCache(cacheName);

        if (dataCache == null)
            throw new GridMongoException("Invalid mongo data cache name: " + cacheName);

        // The data cache name must differ from the meta cache name.
        if (F.eq(cacheName, metaCache.name()))
            throw new GridMongoException("Cannot use same cache as both data and meta cache: " + cacheName);

        // As with the meta cache, only a non-LOCAL data cache needs FULL_SYNC writes.
        if (dataCache.configuration().getCacheMode() != GridCacheMode.LOCAL && 
            dataCache.configuration().getWriteSynchronizationMode() != GridCacheWriteSynchronizationMode.FULL_SYNC)
            throw new GridMongoException("FULL_SYNC write synchronization mode should be set for mongo data cache: " + 
                cacheName);
        
        // In PARTITIONED mode the data cache must use the Mongo affinity mapper and have no near
        // cache.
        if (dataCache.configuration().getCacheMode() == GridCacheMode.PARTITIONED) {
            GridCacheAffinityMapper mapper = dataCache.configuration().getAffinityMapper();
        
            if (!(mapper instanceof GridMongoAffinityMapper))
                throw new GridMongoException("Mongo affinity mapper should be configured for mongo data cache in " +
                    "PARTITIONED mode [cacheName=" + cacheName + ']');
        
            if (GridCacheUtils.isNearEnabled(dataCache.configuration()))
                throw new GridMongoException("Near cache should be disabled for mongo data cache in PARTITIONED " +
                    "mode [cacheName=" + cacheName + ']');
        }
        
        // Both preload orders must be non-zero, and the meta cache order must be strictly lower:
        // meta 1 with data 2 passes, meta 2 with data 2 fails, and data 0 fails before the meta
        // cache is checked.
        if (dataCache.configuration().getPreloadOrder() == 0)
            throw new GridException("Data cache should be configured with preload order greater than meta cache " +
                "[cacheName=" +  cacheName + ", order=" + dataCache.configuration().getPreloadOrder() + ']');

        if (metaCache.configuration().getPreloadOrder() == 0 || 
            metaCache.configuration().getPreloadOrder() >= dataCache.configuration().getPreloadOrder())
            throw new GridException("Meta cache should be configured with preload order less than data cache " +
                "[cacheName=" + metaCache.configuration().getName() + ", order=" + 
                metaCache.configuration().getPreloadOrder() + ']');
    }

    /**
     * @param rmtNode Remote node.
     * @throws GridException If failed.
     */
    private void validateRemoteConfiguration(GridNode rmtNode) throws GridException {
        // These attributes are the ones published by addAttributes(); a node without a Mongo
        // configuration has none.
        GridMongoAttributes rmtAttr = (GridMongoAttributes)rmtNode.attribute("org.renvano.mongo");
        GridMongoAttributes locAttr = (GridMongoAttributes)ctx.discovery().localNode().attribute("org.renvano.mongo");

        // Skip validation if either node is not configured with Mongo.
        if (rmtAttr == null || locAttr == null)
            return;

        // Six settings are compared in turn, and the first mismatch throws an error naming the
        // remote node id and both values.
        if (!F.eq(rmtAttr.defaultDataCacheName(), locAttr.defaultDataCacheName()))
            throw new GridMongoException("Mongo default data cache name should be the same on all nodes in grid " +
                "configuration [rmtNodeId=" + rmtNode.id() + ", rmtDfltDataCacheName=" + 
                rmtAttr.defaultDataCacheName() + ", locDfltDataCacheName=" + locAttr.defaultDataCacheName() + ']');

        if (!F.eq(rmtAttr.dataCacheNames(), locAttr.dataCacheNames()))
            throw new GridMongoException("Mongo data cache names mapping should be the same on all nodes in grid " +
                "configuration [rmtNodeId=" + rmtNode.id() + ", rmtDataCacheNames=" + 
                rmtAttr.dataCacheNames() + ", locDataCacheNames=" + locAttr.dataCacheNames() + ']');

        if (!F.eq(rmtAttr.metaCacheName(), locAttr.metaCacheName()))
            throw new GridMongoException("Mongo meta cache name should be the same on all nodes in grid " +
                "configuration [rmtNodeId=" + rmtNode.id() + ", rmtMetaCacheName=" + 
                rmtAttr.metaCacheName() + ", locMetaCacheName=" + locAttr.metaCacheName() + ']');

        // Max range size, page size and cursor timeout are compared with != rather than F.eq.
        if (rmtAttr.maxRangeSize() != locAttr.maxRangeSize())
            throw new GridMongoException("Mongo max range size should be the same on all nodes in grid " +
                "configuration [rmtNodeId=" + rmtNode.id() + ", rmtMaxRangeSize=" + 
                rmtAttr.maxRangeSize() + ", locMaxRangeSize=" + locAttr.maxRangeSize() + ']');

        if (rmtAttr.pageSize() != locAttr.pageSize())
            throw new GridMongoException("Mongo page size should be the same on all nodes in grid " +
                "configuration [rmtNodeId=" + rmtNode.id() + ", rmtPageSize=" + 
                rmtAttr.pageSize() + ", locPageSize=" + locAttr.pageSize() + ']');

        if (rmtAttr.cursorTimeout() != locAttr.cursorTimeout())
            throw new GridMongoException("Mongo cursor timeout should be the same on all nodes in grid " +
                "configuration [rmtNodeId=" + rmtNode.id() + ", rmtCursorTimeout=" + 
                rmtAttr.cursorTimeout() + ", locCursorTimeout=" + locAttr.cursorTimeout() + ']');
    }
}
