/*
 * Loads a collection from an external store into the grid and keeps the load moving across
 * topology changes. load resolves the store collection, opens collection metadata, recreates the
 * store's indexes, and samples the store to split the shard key space into contiguous ranges. It
 * then creates the shard key index with that range map and passes the map to the metadata manager.
 * loadRanges runs loadRange for each given range id on local threads; each query comes from
 * rangeRequest, and every document is written into the cache. When the whole batch finishes,
 * metadata records the outcome and pulls further ranges; a node-left/failed listener also re-pulls
 * ranges for collections still loading.
 */
package org.renvano.grid.kernal.processors.mongo.cache;

import com.mongodb.BasicDBList;
import com.mongodb.BasicDBObject;
import com.mongodb.BasicDBObjectBuilder;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentMap;

import org.bson.BSONObject;
import org.bson.types.ObjectId;
import org.renvano.grid.GridEvent;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridLocalEventListener;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoManager;
import org.renvano.grid.kernal.processors.mongo.GridMongoRuntimeException;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoDeleteCommand;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKeyDefinition;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexedCollection;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoSearchKey;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoCollectionMetadata;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexDescriptor;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoMetadataManager;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoRangeMap;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoRangeMetadata;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoDeleteRequest;
import org.renvano.grid.lang.GridTuple2;
import org.renvano.grid.lang.utils.GridConcurrentHashMap;
import org.renvano.grid.mongo.GridMongoCursor;
import org.renvano.grid.mongo.GridMongoIndexInfo;
import org.renvano.grid.mongo.store.GridMongoStore;
import org.renvano.grid.mongo.store.GridMongoStoreCollection;
import org.renvano.grid.typedef.C1;
import org.renvano.grid.typedef.CIX1;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.T2;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.GridLongList;
import org.renvano.grid.util.future.GridCompoundFuture;
import org.jetbrains.annotations.Nullable;

import static org.renvano.grid.GridEventType.EVT_NODE_FAILED;
import static org.renvano.grid.GridEventType.EVT_NODE_LEFT;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.*;

/**
 * Store manager.
 */
@SuppressWarnings("ConstantConditions")
public class GridMongoStoreManager extends GridMongoManager {
    /** */
    private final ConcurrentMap<GridMongoByteBuffer, GridTuple2<String, String>> nsCache =
        new GridConcurrentHashMap<>();

    /** */
    private final GridLocalEventListener topLsnr = new GridLocalEventListener() {
        // Runs only for the two topology events it is registered for, and walks every collection
        // the metadata manager knows. Only collections whose loadStatus() is 1 or 2 get their
        // ranges re-pulled. A GridException for one collection is logged, and the loop continues
        // with the rest.
        @Override public void onEvent(GridEvent evt) {
            assert evt.type() == EVT_NODE_LEFT || evt.type() == EVT_NODE_FAILED;

            for (GridMongoCollectionMetadata col : ctx.meta().allCollections()) {
                if (col.loadStatus() == 1 || col.loadStatus() == 2) {
                    try {
                        ctx.meta().pullRangesForLoad(col);
                    }
                    catch (GridException e) {
                        U.error(log, "Failed to reschedule ranges for local load: " + string(col.name()), e);
                    }
                }
            }
        }
    };

    /** {@inheritDoc} */
    @Override public void start(GridMongoContext ctx) throws GridException {
        super.start(ctx);

        // Registration uses the same two event types the listener asserts on; any other type would
        // trip that assertion.
        ctx.kernal().event().addLocalEventListener(topLsnr, EVT_NODE_LEFT, EVT_NODE_FAILED);
    }

    /** {@inheritDoc} */
    @Override public void stop(boolean cancel, boolean wait) throws GridException {
        // The listener is unregistered before the base manager stops, so topology events stop
        // reaching ctx.meta() calls during shutdown.
        ctx.kernal().event().removeLocalEventListener(topLsnr, EVT_NODE_LEFT, EVT_NODE_FAILED);

        super.stop(cancel, wait);
    }

    /**
     * Loads collection to mongo.
     *
     * @param ns Namespace.
     * @param compress Whether to compress values.
     * @throws GridException If failed.
     */
    public void load(final byte[] ns, boolean compress) throws GridException {
        // collection() returns null when no store is configured, so this check fails the load
        // before any metadata is created.
        GridMongoStoreCollection store = collection(ns);

        if (store == null)
            throw new GridException("Store is not defined, can't load collection: " + string(ns));

        // Metadata must exist first, because every createIndex call below targets meta.name().
        GridMongoCollectionMetadata meta = ctx.meta().beginLoadCollection(ns, compress);

        for (GridMongoIndexInfo i : store.indexes()) {
            GridMongoIndexDescriptor idxDesc = buildIndexDescriptor(i);

            if (!idxDesc.equals(_ID_KEY))// The _id index is skipped here.
                ctx.meta().createIndex(meta.name(), createIndexName(idxDesc), idxDesc, false, false, i.sparse(), null,
                    null);
        }

        // Sampling the store happens before the shard key index is created, because that index is
        // built around the resulting range map.
        GridMongoRangeMap ranges = rangeMap(store);

        ctx.meta().createIndex(meta.name(), createIndexName(ranges.shardKeyDefinition()),
            ranges.shardKeyDefinition(), true, false, false, null, ranges);

        // Ranges are handed over for loading only after every index, including the shard key
        // index, has been created.
        ctx.meta().initRangesLoad(meta, ranges);
    }

    /**
     * Loads ranges from the remote store.
     *
     * @param ns Collection name.
     * @param ranges Ranges to load.
     * @param clean Whether perform clean up before range load or not.
     * @throws GridException If failed.
     */
    public void loadRanges(final byte[] ns, final GridLongList ranges, final boolean clean) throws GridException {
        // The compound future gathers one future per range id, and every range runs as a separate
        // local closure.
        GridCompoundFuture<Object, Object> comp = new GridCompoundFuture<>(ctx.kernal());

        for (int i = 0; i < ranges.size(); i++) {
            final long id = ranges.get(i);

            // Runnable.run cannot throw checked exceptions, so a GridException is wrapped in
            // GridMongoRuntimeException to fail that range's future.
            comp.add((GridFuture<Object>)ctx.kernal().closure().runLocalSafe(new Runnable() {
                @Override public void run() {
                    try {
                        loadRange(ns, id, clean);
                    }
                    catch (GridException e) {
                        throw new GridMongoRuntimeException("Failed to load range [ns=" + string(ns) + ", id=" + id + "]",
                            e);
                    }
                }
            }, false));
        }

        // Marking initialized only after the loop ensures the compound future cannot complete
        // before every range future has been added.
        comp.markInitialized();

        // Runs once all range loads have finished. fail stays true unless fut.get() returns
        // normally, so a failure in any single range marks the whole batch failed. Because
        // finishRangesLoad and pullRangesForLoad sit in finally, metadata always learns the
        // outcome and the next batch is requested even when an unchecked exception escapes.
        comp.listenAsync(new CIX1<GridFuture<Object>>() {
            @Override public void applyx(GridFuture<Object> fut) throws GridException {
                boolean fail = true;

                try {
                    fut.get();

                    fail = false;
                }
                catch (GridException e) {
                    U.error(log, "Failed to load ranges of collection (entire load will be aborted) " +
                        "[colName=" + string(ns) + ", ranges=" + ranges + "]", e);
                }
                finally {
                    ctx.meta().finishRangesLoad(ns, ranges, fail);

                    ctx.meta().pullRangesForLoad(ns);
                }
            }
        });
    }

    /**
     * Loads range from store, optionally cleaning it up beforehand.
     *
     * @param ns Namespace.
     * @param rangeId Range to load.
     * @param clean Whether perform clean up before range load or not.
     * @return Number of loaded entries.
     * @throws GridException If failed.
     */
    private long loadRange(byte[] ns, long rangeId, boolean clean) throws GridException {
        // Preconditions: the collection metadata exists and rangeId belongs to its range map; both
        // are only asserted.
        GridMongoCollectionMetadata col = ctx.meta().collection(ns);

        assert col != null;

        GridMongoRangeMetadata range = col.rangeMap().range(rangeId);

        assert range != null;

        GridMongoIndexedCollection idxCol = ctx.indexing().collection(col.id());

        // The execution context carries the indexed collection's document metadata and is used
        // below to compress each document's bytes.
        GridMongoExecutionContext execCtx = new GridMongoExecutionContext(ctx, idxCol.documentMetadata());

        GridMongoCompositeKeyDefinition shardKeyDef = new GridMongoCompositeKeyDefinition(col.shardKey().paths());

        GridMongoStoreCollection db = collection(ns);

        // The same filter drives both the optional cleanup delete and the load query, so cleanup
        // removes exactly the documents this range will load.
        DBObject qry = rangeRequest(range, col.shardKey());

        // The cleanup delete is awaited with get(), so it finishes before any document of the
        // range is inserted.
        if (clean) {
            GridMongoDeleteRequest cleanupReq = new GridMongoDeleteRequest(ns, 0, encodeObject(qry));

            GridMongoDeleteCommand cleanupCmd = ctx.parser().parseDelete(col, cleanupReq);

            ctx.remote().delete(col, cleanupCmd).get();
        }

        if (log.isDebugEnabled())
            log.debug("Loading range [col=" + string(ns) + "rangeId=" + rangeId + ", query=" + qry + "]");

        long cnt = 0;

        // An empty projection returns whole documents, and skip 0 with limit Integer.MAX_VALUE
        // reads the full range. try-with-resources closes the cursor on both success and failure,
        // and next() returning null ends the loop.
        try (GridMongoCursor<DBObject> docs = db.find(qry, new BasicDBObject(), 0, Integer.MAX_VALUE)) {
            DBObject cur;

            while ((cur = docs.next()) != null) {
                // Every document loaded for this range gets a key built from the collection id,
                // the local node id and the range id.
                GridMongoCacheKey key = new GridMongoCacheKey(col.id(), ctx.kernal().localNodeId(), rangeId);

                GridMongoByteBuffer docBytes = execCtx.compress(GridMongoByteBuffer.wrap(encodeObject(cur)));

                // The assertion requires that the cache had no previous document for this entry,
                // so each loaded document must be new.
                GridMongoDocument old = ctx.cache().updateDocument(execCtx, key, col, shardKeyDef, null, new GridMongoDocumentAdapter(docBytes));

                assert old == null;

                cnt++;
            }

            if (log.isDebugEnabled())
                log.debug("Load finished [rangeId=" + rangeId + ", docsCnt=" + cnt + "]");
        }
        catch (Exception e) {
            // Catching Exception means cursor, encoding and cache errors all surface as one
            // GridException naming the namespace and range.
            throw new GridException("Failed to load range from store [ns=" + string(ns) + ", rangeId=" + rangeId + "]", e);
        }

        return cnt;
    }

    /**
     * Builds range request.
     *
     * @param range Range to load.
     * @param idx Shard key descriptor.
     * @return Request to store to load remote data.
     */
    private static DBObject rangeRequest(GridMongoRangeMetadata range, GridMongoIndexDescriptor idx) {
        // Builds a filter for keys at or above the lower bound and strictly below the upper bound,
        // in shard key order. Example with paths a,b,c ascending, lower (1,2,3) and upper (1,5,7).
        // The common prefix is a:1. The first clause is {a:1, b:{$gt:2,$lt:5}}, then
        // {a:1,b:2,c:{$gte:3}} and {a:1,b:5,c:{$lt:7}}, all joined by $or.
        List<GridMongoByteBuffer> paths = idx.paths();
        GridMongoSearchKey lower = range.lowerBound();
        GridMongoSearchKey upper = range.upperBound();

        assert !range.lowerUnbounded() || lower.fields() == idx.size();
        assert !range.upperUnbounded() || upper.fields() == idx.size();

        // When range.bounded() is false, an empty filter is returned, which selects every document
        // in the store collection.
        if (!range.bounded())
            return new BasicDBObject();

        /*
         * Range request is a disjunction of conjunctions on field comparisons.
         */
        BasicDBList clauses = new BasicDBList();

        // distinct counts the leading shard key fields where both bounds are equal. It stays 0
        // when either side is unbounded, because there is then no prefix to share.
        int distinct = 0;

        // Lets extract clause that is common for all other clauses.
        BasicDBObject topClause = new BasicDBObject();

        if (!range.lowerUnbounded() && !range.upperUnbounded()) {
            for (; distinct < paths.size(); distinct++) {
                if (lower.comparableValue(distinct).compareTo(upper.fieldValue(distinct)) != 0)
                    break;

                topClause.append(string(paths.get(distinct)), gridValueToDb(lower.fieldValue(distinct)));
            }
        }

        assert topClause.size() == distinct;

        // Separate copies let the lower-side and upper-side equality chains grow independently as
        // later fields are processed.
        BasicDBObject lowerCommon = (BasicDBObject)topClause.copy();
        BasicDBObject upperCommon = (BasicDBObject)topClause.copy();

        // paths.get(distinct) requires the bounds to differ in at least one field; otherwise
        // distinct equals paths.size() and this lookup fails.
        String curPath = string(paths.get(distinct));

        BasicDBObjectBuilder first = new BasicDBObjectBuilder();

        first.push(curPath);

        // Only the last shard key field uses an inclusive $gte/$lte. On earlier fields, equality
        // to the bound is covered by the clauses built for later fields. A reversed field flips
        // the comparison direction.
        if (!range.lowerUnbounded()) {
            Object val = gridValueToDb(lower.fieldValue(distinct));
            String op;

            if (distinct == paths.size() - 1)
                op = idx.reverse()[distinct] ? "$lte" : "$gte";
            else
                op = idx.reverse()[distinct] ? "$lt" : "$gt";

            first.add(op, val);

            lowerCommon.append(curPath, val);
        }

        // The upper bound is always strict, which makes ranges half-open: the key that ends one
        // range starts the next one.
        if (!range.upperUnbounded()) {
            Object val = gridValueToDb(upper.fieldValue(distinct));
            String op = idx.reverse()[distinct] ? "$gt" : "$lt";

            first.add(op, val);

            upperCommon.append(curPath, val);
        }

        // pop closes the nested {curPath:{ops}} object, and putAll merges it into topClause next
        // to the equal-prefix fields.
        first.pop();

        topClause.putAll(first.get());

        clauses.add(topClause);

        // Each later field adds, per bounded side, one clause that holds all earlier fields equal
        // to that bound and compares this field. The field's bound value is then appended to the
        // chain for the next field.
        for (int i = distinct + 1; i < paths.size(); i++) {
            curPath = string(paths.get(i));

            if (!range.lowerUnbounded()) {
                BasicDBObject clause = new BasicDBObject();

                String op;

                Object val = gridValueToDb(lower.fieldValue(i));

                if (i == paths.size() - 1)
                    op = idx.reverse()[i] ? "$lte" : "$gte";
                else
                    op = idx.reverse()[i] ? "$lt" : "$gt";

                clause.putAll((BSONObject)lowerCommon);
                clause.append(curPath, new BasicDBObject(op, val));

                clauses.add(clause);

                lowerCommon.append(curPath, val);
            }

            if (!range.upperUnbounded()) {
                BasicDBObject clause = new BasicDBObject();

                Object val = gridValueToDb(upper.fieldValue(i));
                String op = idx.reverse()[i] ? "$gt" : "$lt";

                clause.putAll((BSONObject)upperCommon);
                clause.append(curPath, new BasicDBObject(op, val));

                clauses.add(clause);

                upperCommon.append(curPath, val);
            }
        }

        return clauses.isEmpty() ? new BasicDBObject() : new BasicDBObject("$or", clauses);
    }

    /**
     * Gets range map from store.
     *
     * @param ops Collection ops.
     * @return Range map.
     * @throws GridException If failed.
     */
    private GridMongoRangeMap rangeMap(GridMongoStoreCollection ops) throws GridException {
        // buildIndexDescriptor returns null only for a null shard index, and in that case the _id
        // key is used as the shard key.
        GridMongoIndexDescriptor shardKey = buildIndexDescriptor(ops.shardIndex());

        if (shardKey == null)
            shardKey = _ID_KEY;

        int cnt = ops.count();

        int rangeSize = ctx.config().getRangeSize();

        // A collection holding no more documents than one range size becomes a single unbounded
        // range, and no sampling happens.
        if (cnt <= rangeSize)
            return new GridMongoRangeMap(GridMongoMetadataManager.createInitialUnboundedRange(shardKey), shardKey);

        DBObject qry = new BasicDBObject();

        DBObject sort = buildOrder(shardKey);

        if (log.isDebugEnabled())
            log.debug("Sampling remote collection for ranges [cnt=" + cnt + ", qry=" + qry + ", sort=" + sort + "]");

        long rangeCnt = 0;

        // Ceiling division: cnt 2500 with rangeSize 1000 gives 3 ranges, while cnt 3000 also gives
        // 3.
        int rangesCnt = cnt % rangeSize == 0 ? cnt / rangeSize : cnt / rangeSize + 1;

        List<GridMongoRangeMetadata> ranges = new ArrayList<>(rangesCnt);
        GridMongoSearchKey lower = shardKey.minKey();

        for (int i = 1; i <= rangesCnt; i++) {
            DBObject sample;

            // Skipping i*rangeSize documents in shard key order fetches one sample whose key ends
            // range i. For cnt 2500 and size 1000, the samples are taken at skips 1000 and 2000.
            try (GridMongoCursor<DBObject> smpl = ops.find(qry, sort, i * rangeSize, 1)) {
                sample = smpl.next();
            }
            catch (Exception e) {
                throw new GridException("Failed to sample store collection for ranges.", e);
            }

            boolean first = i == 1;
            // A missing sample, for example when the collection shrank after counting, also ends
            // the map. The final range always gets maxKey as its upper bound. For cnt 2500 this
            // produces ids 0,1,2: [min,k1000), [k1000,k2000), [k2000,max).
            boolean last = i >= rangesCnt || sample == null;

            GridMongoSearchKey upper;

            if (!last)
                upper = toBound(sample, shardKey);
            else
                upper = shardKey.maxKey();

            ranges.add(new GridMongoRangeMetadata(lower, upper, rangeCnt++, first, last));

            if (last)
                break;

            // Reusing the upper bound as the next lower bound keeps the ranges contiguous with no
            // gaps.
            lower = upper;
        }

        return new GridMongoRangeMap(ranges.toArray(new GridMongoRangeMetadata[ranges.size()]), shardKey);
    }

    /**
     * @param ns Namespace.
     * @return Store collection or {@code null} if no store is configured.
     */
    @Nullable private GridMongoStoreCollection collection(byte[] ns) throws GridException {
        // Returns null when no store is configured. Otherwise the namespace bytes are split into
        // database and collection names, and the split is cached in nsCache.
        GridMongoStore store = ctx.config().getStore();

        if (store == null)
            return null;

        GridMongoByteBuffer key = GridMongoByteBuffer.wrap(ns);

        GridTuple2<String, String> nst = nsCache.get(key);

        if (nst != null)
            return store.collection(nst.get1(), nst.get2());

        // Exactly one dot is required: "db.users" gives ("db","users"), while "db.a.b" is
        // rejected.
        String[] parsed = string(ns).split("\\.");

        if (parsed.length != 2)
            throw new GridException("Wrong namespace: " + string(ns));

        // putIfAbsent lets concurrent callers race harmlessly, since they all compute the same
        // split for the same bytes.
        nsCache.putIfAbsent(key, new T2<>(parsed[0], parsed[1]));

        return store.collection(parsed[0], parsed[1]);
    }

    /**
     * @param opsDesc Descriptor from the external store.
     * @return Mongo descriptor.
     */
    @Nullable private static GridMongoIndexDescriptor buildIndexDescriptor(@Nullable GridMongoIndexInfo opsDesc) {
        if (opsDesc == null)
            return null;

        List<GridMongoByteBuffer> paths;
        boolean[] reverse;

        // Unique indexes keep their paths and directions unchanged.
        if (opsDesc.unique()) {
            paths = F.transformList(opsDesc.paths(), new C1<String, GridMongoByteBuffer>() {
                @Override public GridMongoByteBuffer apply(String e) {
                    return bytes(e);
                }
            });

            reverse = opsDesc.reverse();
        }
        else {
            // A non-unique index gets _id appended unless one of its paths already is _id. The new
            // reverse entry is false, so _id sorts ascending; this happens because Java zero-fills
            // the new boolean array.
            paths = new ArrayList<>(opsDesc.paths().size() + 1);

            boolean idAdded = false;

            for (String p : opsDesc.paths()) {
                GridMongoByteBuffer pathBytes = bytes(p);

                paths.add(pathBytes);

                if (pathBytes.equals(_ID))
                    idAdded = true;
            }

            if (idAdded)
                reverse = opsDesc.reverse();
            else {
                paths.add(_ID);

                int len = opsDesc.reverse().length;

                reverse = new boolean[len + 1];

                System.arraycopy(opsDesc.reverse(), 0, reverse, 0, len);
            }
        }

        return new GridMongoIndexDescriptor(paths, reverse, false);
    }

    /**
     * @param doc Mongo document.
     * @param shardKey Shard key.
     * @return Range bound.
     */
    private static GridMongoSearchKey toBound(final DBObject doc, final GridMongoIndexDescriptor shardKey) {
        // Field values are read lazily from the sampled document. Each dot-separated path is
        // followed through nested BSONObjects; for example, "a.b" on {a:{b:5}} yields intValue(5).
        // A missing or non-document step yields NO_VALUE.
        return new GridMongoSearchKey() {
            @Override public GridMongoValueAdapter fieldValue(int idx) {
                String path = string(shardKey.paths().get(idx).toArray());

                String[] comps = path.split("\\.");

                assert comps.length > 0;

                Object val = doc;

                for (String comp : comps) {
                    if (!(val instanceof BSONObject)) {
                        val = null;

                        break;
                    }

                    val = ((BSONObject)val).get(comp);
                }

                return dbValueToGrid(val);
            }

            @Override public int fields() {
                return shardKey.paths().size();
            }

            // The comparable form is the same value as fieldValue, so prefix comparisons in
            // rangeRequest see the raw sampled values.
            @Override public GridMongoValueAdapter comparableValue(int fieldIdx) {
                return fieldValue(fieldIdx);
            }

            @Override public String toString() {
                return "StoreSearchKey [doc=" + doc.toString() + "]";
            }
        };
    }

    /**
     * @param shardKey Shard key descriptor.
     * @return Order for DBObject.
     */
    private static DBObject buildOrder(GridMongoIndexDescriptor shardKey) {
        // The sort spec lists fields in shard key order with 1 for ascending and -1 for reversed.
        // BasicDBObjectBuilder keeps insertion order, which the sort depends on.
        BasicDBObjectBuilder b = new BasicDBObjectBuilder();

        for (int i = 0; i < shardKey.paths().size(); i++)
            b.append(string(shardKey.paths().get(i).toArray()), shardKey.reverse()[i] ? -1 : 1);

        return b.get();
    }

    /**
     * @param v Bound value from Grid storage.
     * @return Bound value for Mongo storage.
     */
    @Nullable private static Object gridValueToDb(GridMongoValue v) {
        // Min key, max key and null all become Java null. Documents and arrays are decoded from
        // their BSON bytes. Any other type throws IllegalArgumentException.
        switch (v.type()) {
            case GridMongoValue.TYPE_MIN_KEY: // Min key.
            case GridMongoValue.TYPE_MAX_KEY: // Max key.
            case GridMongoValue.TYPE_NULL: // Null.
                return null;

            case GridMongoValue.TYPE_INT: // 32-bit integer.
                return v.valueInt();

            case GridMongoValue.TYPE_LONG: // 64-bit integer.
                return v.valueLong();

            case GridMongoValue.TYPE_DOUBLE: // Double.
                return v.valueDouble();

            case GridMongoValue.TYPE_STRING: // String.
                return string(v.valueBytes().toArray());

            case GridMongoValue.TYPE_DOCUMENT: // Document.
            case GridMongoValue.TYPE_ARRAY: // Array.
                return decodeObject(v.valueBytes().toArray());

            case GridMongoValue.TYPE_BOOLEAN: // Boolean.
                return v.valueBoolean();

            case GridMongoValue.TYPE_OBJECT_ID: // Object ID.
                return new ObjectId(v.valueBytes().toArray());
        }

        throw new IllegalArgumentException("Unsupported bound value for range: " + v);
    }

    /**
     * @param v Bound value from Mongo storage.
     * @return Bound value for Grid storage.
     */
    private static GridMongoValueAdapter dbValueToGrid(@Nullable Object v) {
        // Performs the inverse mapping for sampled bound values, with Java null mapping to
        // NO_VALUE. BSON lists also implement BSONObject, so arrays take the document branch and
        // are re-encoded uncompressed. Types such as dates throw IllegalArgumentException.
        if (v == null)
            return GridMongoValueAdapter.NO_VALUE;

        if (v instanceof Boolean)
            return GridMongoValueAdapter.boolValue((Boolean)v);

        if (v instanceof Double)
            return GridMongoValueAdapter.doubleValue((Double)v);

        if (v instanceof Integer)
            return GridMongoValueAdapter.intValue((Integer)v);

        if (v instanceof Long)
            return GridMongoValueAdapter.longValue((Long)v);

        if (v instanceof String)
            return GridMongoValueAdapter.stringValue(GridMongoValue.TYPE_STRING, bytes((String)v));

        if (v instanceof ObjectId)
            return GridMongoValueAdapter.objectIdValue(GridMongoByteBuffer.wrap(((ObjectId)v).toByteArray()));

        if (v instanceof BSONObject)
            return GridMongoValueAdapter.documentValue(UNCOMPRESSED_META, GridMongoValue.TYPE_DOCUMENT, GridMongoByteBuffer.wrap(encodeObject((BSONObject)v)));

        throw new IllegalArgumentException("Unsupported value received from remote mongo as range bound: " + v);
    }
}
