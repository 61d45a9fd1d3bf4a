/*
 * Runs query, insert, update, delete, explain and find-and-modify commands against indexed
 * collections whose documents live in the cache. Reads choose an execution plan from the optimizer
 * and fall back to a primary-key full scan. Updates and deletes walk an UpdateCursor over matching
 * entries and call cacheMgr.updateDocument with the expected current version. On a conflict they
 * retry against the version the cache returned, provided the cursor's filter and sort still accept
 * it. The find-and-modify variants reuse update and delete with single-document limits, then build
 * a BSON reply with lastErrorObject, value and ok fields. prepareForInsert normalises stored
 * documents so that _id comes first, and insert records a per-thread last error.
 */
package org.renvano.grid.kernal.processors.mongo.execute;

import org.bson.BasicBSONObject;
import org.bson.types.ObjectId;
import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoManager;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSortAggregate;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheKey;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoCacheManager;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoAbstractQueryCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoCollectionCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoDeleteCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoFindAndDeleteCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoFindAndUpdateCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoInsertCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoQueryCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoQueryHint;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoUpdateCommand;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteArrayWriter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKeyDefinition;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentBuilder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentMetadata;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentWriter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValue;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValueAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoCollectionEntry;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexedCollection;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoCollectionMetadata;
import org.renvano.grid.kernal.processors.mongo.optimize.GridMongoExecutionPlan;
import org.renvano.grid.kernal.processors.mongo.optimize.GridMongoFullScanExecutionPlan;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformer;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformerFactory;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.P1;
import org.renvano.grid.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 *
 */
public class GridMongoExecuteManager extends GridMongoManager {
    /** */
    private static final GridMongoByteBuffer OK = GridMongoUtil.bytes("ok");

    /** */
    private static final GridMongoByteBuffer VALUE = GridMongoUtil.bytes("value");

    /** */
    private static final GridMongoByteBuffer LAST_ERROR_OBJECT = GridMongoUtil.bytes("lastErrorObject");

    /** */
    private ThreadLocal<GridException> lastError = new ThreadLocal<>();

    /**
     * @param qry Query.
     * @return Cursor.
     * @throws GridException Error.
     */
    public GridMongoCursor<GridMongoDocument> query(final GridMongoQueryCommand qry) throws GridException {
        // The indexed collection is looked up by the command's collection id. A collection without
        // an index structure yields an empty cursor rather than an error.
        GridMongoIndexedCollection idxCol = ctx.indexing().collection(qry.collectionId());

        if (idxCol == null)
            return GridMongoCursor.empty();

        // The context carries the index's document metadata, which decides whether documents are
        // compressed and how they are scanned and built.
        final GridMongoExecutionContext execCtx = new GridMongoExecutionContext(ctx, idxCol.documentMetadata());

        GridMongoCursor<GridMongoCollectionEntry> cursor = getDataFromIndex(execCtx,
            idxCol,
            qry.entryPredicate(),
            qry.filter(),
            qry.aggregate(),
            qry.hint());

        // Compressed collections get a wrapper cursor that passes each entry through
        // execCtx.uncompress, so callers see plain BSON. Otherwise the entry cursor is returned
        // through an unchecked cast, which works because collection entries are documents (update
        // assigns an entry to a GridMongoDocument).
        if (execCtx.compressionEnabled()) {
            return new GridMongoCursor<GridMongoDocument>() {
                @Nullable @Override public GridMongoDocument next() throws GridException {
                    GridMongoDocument doc = cursor.next();

                    // A null from the underlying cursor marks exhaustion and is passed through
                    // unchanged.
                    if (doc != null)
                        doc = new GridMongoDocumentAdapter(execCtx.uncompress(doc.bytes()));

                    return doc;
                }

                @Override public void close() {
                    // Closing the wrapper closes the index cursor it reads from.
                    cursor.close();
                }
            };
        }
        else
            return (GridMongoCursor)cursor;
    }

    /**
     * @param ins Insert command.
     * @return Number of inserted documents.
     * @throws GridException If failed.
     */
    public int insert(GridMongoInsertCommand ins) throws GridException {
        // This holds the most recent per-document failure. The finally block stores it as this
        // thread's last error, so a run that ends without failure, including the early returns of
        // 0, resets the last error to null.
        GridException err = null;

        try {
            final long colId = ins.collectionId();

            final GridMongoCacheManager cacheMgr = ctx.cache();

            // Inserting into a collection that does not exist creates it by name.
            GridMongoCollectionMetadata col = ctx.meta().createCollectionIfAbsent(ins.name());

            assert col != null : "Collection should be created if absent.";

            // If the metadata found by name has a different id from the one the command was
            // prepared with, the collection was deleted concurrently. Nothing is inserted and 0 is
            // returned.
            if (col.id() != ins.collectionId()) {
                if (log.isDebugEnabled())
                    log.debug("Failed to insert documents (collection was concurrently deleted) " +
                        "[col=" + col + ", collectionId=" + ins.collectionId() + ']');

                return 0;
            }

            // ensureShardKey may hand back a different metadata instance, but the collection id
            // must stay the same, which the assertion checks.
            col = ctx.meta().ensureShardKey(col, false);
            assert col.id() == ins.collectionId();

            final GridMongoExecutionContext execCtx;

            // A compressed collection needs its index's document metadata to compress incoming
            // documents; if that index is missing, the insert returns 0. An uncompressed
            // collection uses the shared UNCOMPRESSED_META.
            if (col.compress()) {
                GridMongoIndexedCollection idxCol = ctx.indexing().collection(ins.collectionId());

                if (idxCol == null)
                    return 0;

                execCtx = new GridMongoExecutionContext(ctx, idxCol.documentMetadata());
            }
            else
                execCtx = new GridMongoExecutionContext(ctx, GridMongoUtil.UNCOMPRESSED_META);

            if (log.isDebugEnabled()) {
                log.debug("Going to insert documents [col=" + col +
                    ", docsSize=" + ins.documents().size() + ']');
            }

            int res = 0;

            // The entry predicate decides which cache keys this command accepts. Documents whose
            // key it rejects are skipped silently and are not counted.
            P1<GridMongoCacheKey> p = ins.entryPredicate();

            // One shard key definition, built from the collection's shard key paths, is shared by
            // every cache update in the loop.
            GridMongoCompositeKeyDefinition def = new GridMongoCompositeKeyDefinition(col.shardKey().paths());

            for (GridMongoByteBuffer doc : ins.documents()) {
                // Each document is run through execCtx.compress before anything else, so the range
                // id and the stored bytes both come from the same encoded form.
                final GridMongoDocument updDoc = new GridMongoDocumentAdapter(execCtx.compress(doc));

                try {
                    // The range id is derived from the document bytes for this collection.
                    // Together with the collection id and the local node id it forms the cache
                    // key.
                    long rangeId = ctx.meta().rangeId(execCtx, col, updDoc.bytes());

                    GridMongoCacheKey key = new GridMongoCacheKey(colId, ctx.kernal().localNodeId(), rangeId);

                    if (!p.apply(key))
                        continue;

                    // Passing null as the expected old document makes this a pure insert; the
                    // assertion states that no previous document is expected back.
                    final GridMongoDocument old = cacheMgr.updateDocument(execCtx, key, col, def, null, updDoc);
                    assert old == null;

                    res++;
                }
                catch (GridException e) {
                    // With continueOnError, the failure is logged and the loop goes on, so res
                    // counts only the documents actually stored. Otherwise the exception
                    // propagates, and the finally block still records it.
                    err = e;

                    if (ins.continueOnError()) {
                        log.error("Failed to insert document (will continue to insert remaining documents): " +
                            updDoc, e);
                    }
                    else
                        throw e;
                }
            }

            if (log.isDebugEnabled()) {
                log.debug("Finished insert documents [col=" + col +
                    ", docsSize=" + ins.documents().size() + ']');
            }

            // For example, three documents where the predicate rejects one and another throws
            // under continueOnError return 1, and that exception remains as the thread's last
            // error.
            return res;
        }
        finally {
            lastError.set(err);
        }
    }

    /**
     * @return Last error.
     */
    public GridException lastError() {
        // This returns the error stored by this thread's most recent insert; inserts on other
        // threads do not change it.
        return lastError.get();
    }

    /**
     * Clear last error.
     */
    public void clearLastError() {
        // This clears only the calling thread's slot.
        lastError.set(null);
    }

    /**
     * @param qry Query.
     * @return Explain document.
     * @throws GridException If failed.
     */
    public GridMongoDocument explain(GridMongoAbstractQueryCommand qry) throws GridException {
        // The collection is looked up by name, and when it is found, the command is initialised
        // against its metadata before plans are chosen.
        GridMongoCollectionMetadata col = ctx.meta().collection(qry.name());

        if (col != null)
            qry.initCommand(col);

        GridMongoIndexedCollection idxCol = col != null ? ctx.indexing().collection(col.id()) : null;

        GridMongoExecutionPlan plan = null;

        // Only the plan taken from the optimizer's candidates is explained. With no collection, no
        // index or no plan, the fixed full-scan explanation is returned instead.
        if (idxCol != null)
            plan = F.first(ctx.optimizer().chooseExecutionPlan(idxCol,
                qry.entryPredicate(),
                qry.filter(),
                qry.aggregate(),
                qry.hint()));

        return plan != null ? plan.explain() : GridMongoFullScanExecutionPlan.FULL_SCAN_EXPLAN;
    }

    /**
     * @param idxCol Indexed collection.
     * @return Cursor.
     */
    private GridMongoCursor<GridMongoCollectionEntry> getDataFromIndex(GridMongoExecutionContext execCtx,
        GridMongoIndexedCollection idxCol,
        P1<GridMongoCacheKey> p,
        @Nullable GridMongoFilter fltr,
        @Nullable GridMongoAggregate aggr,
        @Nullable GridMongoQueryHint hint) throws GridException {
        // Plans are tried in the order the optimizer returns them. A plan whose execute returns a
        // null cursor is treated as not applicable, and the next plan is tried.
        for (GridMongoExecutionPlan execPlan : ctx.optimizer().chooseExecutionPlan(idxCol, p, fltr, aggr, hint)) {
            GridMongoCursor<GridMongoCollectionEntry> cursor = execPlan.execute(execCtx);

            if (cursor != null)
                return cursor;
        }

        // When every plan declines, the collection is scanned through its primary key with the
        // same predicate, filter and aggregate.
        return new GridMongoFullScanExecutionPlan(idxCol.primaryKey(), p, fltr, aggr).execute(execCtx);
    }

    /**
     * @param execCtx Execution context.
     * @param up Update command.
     * @param cursor Update cursor.
     * @param tfrs Transformers.
     * @param updateDocBytes Update bytes (can be {@code null} if {@code tfrs} is not {@code null}).
     * @param qryDoc Query document.
     * @param upsert Upsert flag.
     * @param multiUpdate {@code True} if should update all matching documents.
     * @return Number of updated documents.
     * @throws GridException If failed.
     */
    private int update(GridMongoExecutionContext execCtx,
        GridMongoCollectionCommand up,
        UpdateCursor cursor,
        GridMongoTransformer[] tfrs,
        GridMongoByteBuffer updateDocBytes,
        GridMongoByteBuffer qryDoc,
        boolean upsert,
        boolean multiUpdate) throws GridException {
        // The collection is re-read by name. If it vanished or its id no longer matches the
        // command, nothing is updated and 0 is returned.
        GridMongoCollectionMetadata col = ctx.meta().collection(up.name());

        if (col == null || col.id() != up.collectionId()) {
            if (log.isDebugEnabled())
                log.debug("Failed to update document (collection was concurrently deleted) " +
                        "[col=" + col + ", colId=" + up.collectionId() + ']');

            return 0;
        }

        // Unlike delete, the index structure is created when absent, so that an upsert can still
        // add a document to a collection that has none yet.
        GridMongoIndexedCollection idxCol = ctx.indexing().createCollectionIfAbsent(up.collectionId(), col.compress());

        GridMongoCacheManager cacheMgr = ctx.cache();

        // The caller's context is switched to the index's document metadata before any
        // compressing, scanning or cursor work. That is also why cursor.init comes only after this
        // line.
        execCtx.documentMetadata(idxCol.documentMetadata());

        col = ctx.meta().ensureShardKey(col, false);

        cursor.init(execCtx, idxCol);

        int updated = 0;

        // The shard key definition is used both for the shard-key comparison and for every cache
        // update and upsert below.
        GridMongoCompositeKeyDefinition shardKeyDef = new GridMongoCompositeKeyDefinition(col.shardKey().paths());

        // The compressed replacement document is built lazily, once, and reused for every matched
        // entry and for the upsert.
        GridMongoDocument updateDoc = null;

        // The outer loop walks the matching entries. The inner loop retries one entry until its
        // cache update succeeds or the cursor declines the concurrently changed version.
        for (GridMongoCollectionEntry entry; (entry = cursor.next(execCtx)) != null;) {
            GridMongoCacheKey key = entry.key();

            GridMongoDocument doc = entry;

            if (log.isDebugEnabled())
                log.debug("Trying to update document [key=" + key + ", doc=" + doc + ']');

            GridMongoCompositeKey newDocKey = null;

            while (true) {
                GridMongoDocument newDoc;

                // With transformers, the new version is produced by running them over the current
                // document. Without them, the update document replaces the entry, and
                // prepareForInsert carries over the stored _id.
                if (tfrs != null)
                    newDoc = new GridMongoDocumentAdapter(applyTransformers(execCtx.scanner(doc.bytes()),
                        execCtx,
                        tfrs));
                else {
                    if (updateDoc == null)
                        updateDoc = new GridMongoDocumentAdapter(execCtx.compress(updateDocBytes));

                    newDoc = new GridMongoDocumentAdapter(prepareForInsert(execCtx, updateDoc.bytes(), doc.bytes()));

                    // The replacement's shard key is computed once and then reused for later
                    // retries and later entries.
                    if (newDocKey == null)
                        newDocKey = new GridMongoCompositeKey(execCtx, shardKeyDef, newDoc);

                    GridMongoCompositeKey docKey = new GridMongoCompositeKey(execCtx,
                        shardKeyDef,
                        doc);

                    // Every shard key field of the replacement must compare equal to the stored
                    // document's value. For example, a replacement that changes a shard key field
                    // from 5 to 6 throws. This check runs only for replacement updates, not for
                    // transformer updates.
                    for (int i = 0; i < shardKeyDef.keySize(); i++) {
                        if (newDocKey.comparableValue(i).compareTo(docKey.fieldValue(i)) != 0)
                            throw new GridMongoExecutionException("Can not modify shard key's value.");
                    }
                }

                // The stored document is passed as the expected current version. A null result
                // means the swap succeeded; otherwise the result is the version currently in the
                // cache.
                GridMongoDocument res = cacheMgr.updateDocument(execCtx,
                    key,
                    col,
                    shardKeyDef,
                    doc,
                    newDoc);

                if (res == null) {
                    if (log.isDebugEnabled())
                        log.debug("Update succeeded [key=" + key + ", doc=" + doc + ", newDoc=" + newDoc + ']');

                    updated++;

                    // The successful pair is recorded so that findAndUpdate can return either the
                    // old or the new document.
                    cursor.updated(doc, newDoc);

                    // A non-multi update stops at the first success, so it returns at most 1.
                    if (!multiUpdate)
                        return updated;

                    break;
                }

                if (log.isDebugEnabled()) {
                    log.debug("Failed to update document (was concurrently changed, will retry) " +
                        "[key=" + key + ", res=" + res + ']');
                }

                // On a conflict, the cursor decides whether the changed version still qualifies.
                // If it does, the loop retries against that version; otherwise this entry is
                // dropped and iteration continues.
                if (!cursor.retryUpdate(execCtx, idxCol, doc, res))
                    break;

                doc = res;
            }
        }

        // An upsert happens only when no existing entry was updated.
        if (upsert && updated == 0) {
            final GridMongoByteBuffer docBytes;

            if (tfrs != null) {
                // The context is flagged as an upsert before the transformers run over the seed
                // document.
                execCtx.upsert(true);

                GridMongoByteBuffer toUpdate;

                // The seed document is the query document with its operators stripped by the
                // removeOperators transformer, compressed first when the collection uses
                // compression. When there is no query document, the seed is the empty document.
                if (qryDoc != null) {
                    if (execCtx.compressionEnabled())
                        qryDoc = execCtx.compress(qryDoc);

                    toUpdate = applyTransformer(execCtx.scanner(qryDoc),
                        execCtx,
                        GridMongoTransformerFactory.removeOperators())
                        .document();
                }
                else
                    toUpdate = GridMongoUtil.EMPTY_DOC;

                // The update's transformers are then applied to that seed to produce the document
                // to insert.
                docBytes = applyTransformers(execCtx.scanner(toUpdate), execCtx, tfrs);
            }
            else {
                // A replacement upsert uses the compressed update document as it is.
                if (updateDoc == null)
                    updateDoc = new GridMongoDocumentAdapter(execCtx.compress(updateDocBytes));

                docBytes = updateDoc.bytes();
            }

            // With no existing document, prepareForInsert puts _id first, generating a new
            // ObjectId when the document has none.
            GridMongoDocument doc = new GridMongoDocumentAdapter(prepareForInsert(execCtx, docBytes, null));

            // As in insert, the cache key combines the collection id, the local node id and the
            // range id computed from the new document.
            long rangeId = ctx.meta().rangeId(execCtx, col, doc.bytes());

            GridMongoCacheKey key = new GridMongoCacheKey(up.collectionId(), ctx.kernal().localNodeId(), rangeId);

            // If the predicate rejects the key, nothing is inserted, so an upsert can still return
            // 0.
            if (up.entryPredicate().apply(key)) {
                if (log.isDebugEnabled())
                    log.debug("Will upsert document [key=" + key + ", doc=" + doc + ']');

                GridMongoDocument old = cacheMgr.updateDocument(execCtx,
                    key,
                    col,
                    shardKeyDef,
                    null,
                    doc);

                assert old == null;

                updated++;

                // A null old document is what findAndUpdate later tests to recognise that an
                // upsert path was taken.
                cursor.updated(null, doc);
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Will not upsert document (does not belong to reserved ranges) [doc=" + doc +
                        ", rangeId=" + rangeId +
                        ", cmd=" + up + ']');
                }
            }
        }

        return updated;
    }

    /**
     * @param up Update command.
     * @return Number of updated documents.
     * @throws GridException If failed.
     */
    public int update(GridMongoUpdateCommand up) throws GridException {
        // Each command gets a fresh context and a cursor without sort, so entries are visited in
        // the order the chosen plan yields them.
        return update(new GridMongoExecutionContext(ctx),
            up,
            new UpdateCursor(up, up.filter(), null),
            up.transformers(),
            up.document(),
            up.queryDocument(),
            up.upsert(),
            up.multiUpdate());
    }

    /**
     * @param execCtx Execution context.
     * @param cmd Command.
     * @param cursor Update cursor.
     * @param single Single flag.
     * @return Number of deleted documents.
     * @throws GridException If failed.
     */
    private int delete(GridMongoExecutionContext execCtx, GridMongoCollectionCommand cmd, UpdateCursor cursor,
        boolean single)
        throws GridException {
        // The collection is re-read by name. A missing collection, or one whose id changed, means
        // it was deleted concurrently, and 0 is returned.
        GridMongoCollectionMetadata col = ctx.meta().collection(cmd.name());

        if (col == null || col.id() != cmd.collectionId()) {
            log.debug("Failed to delete documents (collection was concurrently deleted) " +
                "[col=" + col + ", colId=" + cmd.collectionId() + ']');

            return 0;
        }

        // ensureShardKey may return new metadata, but the collection id must stay the same, which
        // the assertion checks.
        col = ctx.meta().ensureShardKey(col, false);
        assert col.id() == cmd.collectionId();

        GridMongoCompositeKeyDefinition shardKeyDef = new GridMongoCompositeKeyDefinition(col.shardKey().paths());

        GridMongoCacheManager cacheMgr = ctx.cache();

        // Unlike update, a missing index structure means there is nothing to delete, so 0 is
        // returned without creating one.
        GridMongoIndexedCollection idxCol = ctx.indexing().collection(cmd.collectionId());

        if (idxCol == null)
            return 0;

        // The metadata switch must come before cursor.init, because the cursor's plan executes
        // with this context.
        execCtx.documentMetadata(idxCol.documentMetadata());

        cursor.init(execCtx, idxCol);

        int deleted = 0;

        // Each matched entry is removed by passing null as the new version, with the same conflict
        // retry loop as update.
        for (GridMongoCollectionEntry entry; (entry = cursor.next(execCtx)) != null;) {
            GridMongoCacheKey key = entry.key();

            GridMongoDocument doc = entry;

            if (log.isDebugEnabled())
                log.debug("Trying to delete document [key=" + key + ", doc=" + doc + ']');

            while (true) {
                // A null result means the expected version was removed; otherwise the result is
                // the version now in the cache.
                GridMongoDocument res = cacheMgr.updateDocument(execCtx, key, col, shardKeyDef, doc, null);

                if (res == null) {
                    if (log.isDebugEnabled())
                        log.debug("Delete succeeded [key=" + key + ", doc=" + doc + ']');

                    // The deleted version is recorded as the old document so that findAndDelete
                    // can return it.
                    cursor.updated(doc, null);
                    deleted++;

                    // In single mode, the first successful delete ends the scan.
                    if (single)
                        return deleted;

                    break;
                }

                if (log.isDebugEnabled()) {
                    log.debug("Failed to delete document (was concurrently changed, will retry) " +
                        "[key=" + key + ", res=" + res + ']');
                }

                if (!cursor.retryUpdate(execCtx, idxCol, doc, res))
                    break;

                doc = res;
            }
        }

        return deleted;
    }

    /**
     * @param del Delete command.
     * @return Number of deleted documents.
     * @throws GridException If failed.
     */
    public int delete(GridMongoDeleteCommand del) throws GridException {
        // The command's single flag decides whether one matching document or all of them are
        // deleted.
        return delete(new GridMongoExecutionContext(ctx),
            del,
            new UpdateCursor(del, del.filter(), null),
            del.single());
    }

    /**
     * @param up Update command.
     * @return Iterator over available MongoDB documents.
     * @throws GridException Error.
     */
    public GridMongoCursor<GridMongoDocument> findAndUpdate(GridMongoFindAndUpdateCommand up) throws GridException {
        // The context and cursor are kept beyond the update call, because the returned document is
        // read from the cursor and uncompressed with this same context's metadata.
        GridMongoExecutionContext execCtx = new GridMongoExecutionContext(ctx);

        UpdateCursor cursor = new UpdateCursor(up, up.filter(), up.sort());

        // multiUpdate is false, so at most one document changes. With a sort, the first entry
        // visited is the first one in sort order.
        int n = update(execCtx, up, cursor, up.transformers(), up.document(), up.queryDocument(), up.upsert(), false);

        assert n == 0 || n == 1 : n;

        // returnNew selects the post-update version; otherwise the pre-update one is returned.
        GridMongoDocument doc = up.returnNew() ? cursor.newDocument() : cursor.oldDocument();

        GridMongoByteBuffer lastError;

        // This branch runs whenever upsert was requested and no existing document was recorded,
        // including when the upsert itself was skipped by the predicate. It reports
        // updatedExisting false, and it replaces the document with an empty one only when the old
        // version was requested and a sort is present.
        if (up.upsert() && cursor.oldDocument() == null) {
            if (!up.returnNew() && up.sort() != null)
                doc = new GridMongoDocumentAdapter(GridMongoUtil.EMPTY_DOC);

            lastError = GridMongoByteBuffer.wrap(GridMongoUtil.encodeObject(new BasicBSONObject("updatedExisting", false)));
        }
        else
            lastError = n == 0 ? null : GridMongoByteBuffer.wrap(GridMongoUtil.encodeObject(new BasicBSONObject("updatedExisting", true)));

        return findAndModifyResult(doc, lastError, execCtx, up.aggregate());
    }

    /**
     * @param del Delete command.
     * @return Iterator over at most one deleted document.
     * @throws GridException If failed.
     */
    public GridMongoCursor<GridMongoDocument> findAndDelete(GridMongoFindAndDeleteCommand del) throws GridException {
        GridMongoExecutionContext execCtx = new GridMongoExecutionContext(ctx);

        UpdateCursor cursor = new UpdateCursor(del, del.filter(), del.sort());

        // Delete runs in single mode, so at most one document is removed.
        int n = delete(execCtx, del, cursor, true);

        assert n == 0 || n == 1 : n;

        // A successful delete reports GridMongoUtil.EMPTY_DOC as lastErrorObject; nothing deleted
        // means no lastErrorObject.
        GridMongoByteBuffer lastError = n == 0? null : GridMongoUtil.EMPTY_DOC;

        return findAndModifyResult(cursor.oldDocument(), lastError, execCtx, del.aggregate());
    }

    /**
     * @param doc Returned document.
     * @param lastError Last error.
     * @param execCtx Execution context.
     * @param aggr Aggregate (optional).
     * @return Cursor with returned document.
     * @throws GridException If failed.
     */
    private GridMongoCursor<GridMongoDocument> findAndModifyResult(@Nullable GridMongoDocument doc,
        @Nullable GridMongoByteBuffer lastError,
        GridMongoExecutionContext execCtx,
        @Nullable GridMongoAggregate aggr)
        throws GridException
    {
        // The aggregate runs over a one-document cursor under the aggregation metadata, and its
        // first output replaces the document.
        if (doc != null && aggr != null) {
            execCtx.documentMetadata(execCtx.aggregationMetadata());

            doc = aggr.apply(execCtx, GridMongoCursor.fromDocument(doc)).next();

            assert doc != null;
        }

        // Uncompress because the stored document can be compressed.
        final GridMongoByteBuffer docBytes = doc != null ? execCtx.uncompress(doc.bytes()) : null;

        // The reply size is built element by element. It is a 4-byte length, plus lastErrorObject
        // as 1 type byte, 15 name bytes and 1 terminator (17 with the embedded document), plus
        // value as 1+5+1 = 7 with or without the document, plus ok as 1+2+1+8 = 12, plus 1 closing
        // byte. For example, a 30-byte document with a 5-byte lastError gives 4+22+37+12+1 = 76.
        int resSize = 4 +
            (lastError != null ? 17 + lastError.size() : 0) +
            (docBytes != null ? 7 + docBytes.size() : 7) +
            12 +
            1;

        GridMongoDocumentWriter wr = new GridMongoByteArrayWriter(resSize);

        // The BSON length prefix comes first and covers the whole reply, including itself and the
        // closing byte.
        wr.writeInt(resSize);

        // Each element is written as a type byte, the name bytes, a zero terminator and then the
        // value. This order must match the size computed above.
        if (lastError != null) {
            wr.writeByte(GridMongoValue.TYPE_DOCUMENT);
            wr.writeBytes(LAST_ERROR_OBJECT);
            wr.writeByte((byte)0);
            wr.writeBytes(lastError);
        }

        if (docBytes != null) {
            wr.writeByte(GridMongoValue.TYPE_DOCUMENT);
            wr.writeBytes(VALUE);
            wr.writeByte((byte)0);
            wr.writeBytes(docBytes);
        }
        else {
            // A null value element has no payload, which is why the size above still counts 7
            // bytes in this case.
            wr.writeByte(GridMongoValue.TYPE_NULL);
            wr.writeBytes(VALUE);
            wr.writeByte((byte)0);
        }

        // The ok field is always written as the double 1.
        wr.writeByte(GridMongoValue.TYPE_DOUBLE);
        wr.writeBytes(OK);
        wr.writeByte((byte)0);
        wr.writeDouble(1);

        // The trailing zero closes the root document, bringing the written length to exactly
        // resSize.
        wr.writeByte((byte)0);

        GridMongoDocument resDoc = new GridMongoDocumentAdapter(wr.document());

        // The reply is a cursor that yields this single document.
        return GridMongoCursor.fromDocument(resDoc);
    }

    /**
     *
     */
    private class UpdateCursor {
        /** */
        private GridMongoDocument oldDoc;

        /** */
        private GridMongoDocument newDoc;

        /** */
        private GridMongoFilter qryFltr;

        /** */
        private GridMongoCollectionCommand cmd;

        /** */
        private GridMongoSortAggregate sort;

        /** */
        private GridMongoCursor cursor;

        /**
         * @param cmd Collection command.
         * @param qryFltr Query filter.
         * @param sort Sort (optional).
         */
        private UpdateCursor(GridMongoCollectionCommand cmd, @Nullable GridMongoFilter qryFltr,
            @Nullable GridMongoSortAggregate sort) {
            // The constructor only stores the command, filter and sort. The underlying cursor is
            // created later by init, which must run before next.
            this.cmd = cmd;
            this.qryFltr = qryFltr;
            this.sort = sort;
        }

        /**
         * @param execCtx Execution context.
         * @param idxCol Indexing collection.
         * @throws GridException If failed.
         */
        void init(GridMongoExecutionContext execCtx, GridMongoIndexedCollection idxCol) throws GridException {
            // The sort is passed as the aggregate and no hint is given. Calling init again
            // replaces the cursor, so iteration restarts from the first match.
            this.cursor = getDataFromIndex(execCtx, idxCol, cmd.entryPredicate(), qryFltr, sort, null);
        }

        /**
         * @param execCtx Execution context.
         * @param idxCol Indexing collection.
         * @param doc Old version of the document.
         * @param newDoc New version of the document.
         * @return Whether retry update should be done.
         * @throws GridException If failed.
         */
        boolean retryUpdate(GridMongoExecutionContext execCtx, GridMongoIndexedCollection idxCol, GridMongoDocument doc,
            GridMongoDocument newDoc)
            throws GridException {
            // A retry happens only if the changed version still passes the filter, or there is no
            // filter. With a sort, it also has to sort equal to or before the old version;
            // otherwise the sort is marked as having unsorted input and the cursor is rebuilt.
            if (qryFltr == null || qryFltr.apply(execCtx, newDoc)) {
                if (sort != null) {
                    if (sort.equalsOrBefore(execCtx, newDoc, doc))
                        return true;

                    // After the rebuild this method returns false, so the current entry is dropped
                    // and the caller's loop continues from the new cursor.
                    sort.inputSorted(false);

                    init(execCtx, idxCol);
                }
                else
                    return true;
            }

            return false;
        }

        /**
         * @param execCtx Execution context.
         * @return Next element.
         * @throws GridException If failed.
         */
        @Nullable public GridMongoCollectionEntry next(GridMongoExecutionContext execCtx)
            throws GridException {
            // The cursor is only assigned in init, so calling next before init fails.
            return (GridMongoCollectionEntry)cursor.next();
        }

        /**
         * @return Old update document.
         */
        @Nullable GridMongoDocument oldDocument() {
            return oldDoc;
        }

        /**
         * @return New update document.
         */
        @Nullable GridMongoDocument newDocument() {
            return newDoc;
        }

        /**
         * @param oldDoc Old. version of the document.
         * @param newDoc New version of the document.
         */
        void updated(@Nullable GridMongoDocument oldDoc, @Nullable GridMongoDocument newDoc) {
            // Each success overwrites both values, so after a multi-document update they hold only
            // the last pair.
            this.oldDoc = oldDoc;
            this.newDoc = newDoc;
        }
    }

    /**
     * @param sc Current scanner.
     * @param execCtx Execution context.
     * @param tfr Transformer.
     * @return Transformed scanner.
     * @throws GridException If failed.
     */
    public static GridMongoDocumentScanner applyTransformer(GridMongoDocumentScanner sc,
        GridMongoExecutionContext execCtx,
        GridMongoTransformer tfr)
        throws GridException
    {
        // The transformer is initialised against the current scanner. When it is not applicable,
        // the same scanner is returned and nothing is copied.
        tfr.init(execCtx, sc, null);

        if (tfr.isApplicable()) {
            // The builder is sized to the current document plus the size change that the
            // transformer reports.
            GridMongoDocumentBuilder builder = execCtx.builder(sc.document().size() + tfr.delta());

            tfr.apply(execCtx, sc, 0, null, builder);

            // The output is rescanned so that the next transformer in a chain reads this result.
            sc = execCtx.scanner(builder.document());
        }

        return sc;
    }

    /**
     * @param sc Initial scanner.
     * @param execCtx Execution context.
     * @param tfrs Array of transformers.
     * @return Transformed document.
     * @throws GridException If failed.
     */
    public static GridMongoByteBuffer applyTransformers(GridMongoDocumentScanner sc,
        GridMongoExecutionContext execCtx,
        GridMongoTransformer[] tfrs)
        throws GridException
    {
        // Transformers run in array order, each reading the previous one's output.
        for (GridMongoTransformer tfr : tfrs)
            sc = applyTransformer(sc, execCtx, tfr);

        // The context is reset once after the whole chain, not after each transformer.
        execCtx.resetAfterDocument();

        return sc.document();
    }

    /**
     * @param docMeta Document metadata.
     * @param doc Document.
     * @param existingDoc Existing document (optional).
     * @return Updated document.
     * @throws GridException If failed.
     */
    public static GridMongoByteBuffer prepareForInsert(GridMongoDocumentMetadata docMeta, GridMongoByteBuffer doc,
        @Nullable GridMongoByteBuffer existingDoc)
        throws GridException
    {
        // pending records that the scanner already sits on a field that the loop below has not yet
        // processed.
        GridMongoDocumentScanner sc = docMeta.scanner(doc);

        boolean idFound = false;

        boolean pending = sc.next();

        // An _id that is already first is validated and kept in place. Clearing pending makes the
        // loop start at the next field.
        if (pending && sc.fieldNameEquals(GridMongoUtil._ID)) {
            ensureValidId(docMeta, sc, existingDoc);

            idFound = true;

            pending = false;
        }

        while (pending || sc.next()) {
            pending = false;

            // Top-level field names starting with $ are rejected.
            if (sc.isFieldName$())
                throw new GridMongoException("Field name can not start with $.");

            // A later _id is moved to the front by rewriting the document as: the length, the _id
            // element, the bytes before it, then the bytes after it. For example, with a 40-byte
            // document whose _id spans bytes 20 to 31, the result is the length 40, then bytes
            // 20–31, then 4–19, then 32–39.
            if (sc.fieldNameEquals(GridMongoUtil._ID)) {
                // A second _id anywhere in the document is rejected.
                if (idFound)
                    throw new GridMongoException("Only one _id field expected.");

                ensureValidId(docMeta, sc, existingDoc);

                GridMongoDocumentWriter w = new GridMongoByteArrayWriter(doc.size());

                int pos = sc.position();
                int nextPos = sc.nextPosition();

                int idLen = nextPos - pos;

                w.writeInt(doc.size());
                w.writeBytes(doc.sub(pos, idLen));
                w.writeBytes(doc.sub(4, pos - 4));
                w.writeBytes(doc.sub(pos + idLen, doc.size() - (pos + idLen)));

                idFound = true;

                doc = w.document();
            }

            // Timestamp field.
            if (sc.type() == GridMongoValue.TYPE_TIMESTAMP) {
                // A zero timestamp is replaced with the current seconds in the high 32 bits and an
                // increment of 1 in the low bits. For example, 1000 seconds gives 1000<<32|1 =
                // 4294967296001.
                long ts = sc.valueTimestamp();

                if (ts == 0) {
                    GridMongoDocumentBuilder builder = docMeta.builder(doc.size());

                    // The document is rebuilt as the bytes before the field, the field with the
                    // new value, and the bytes after it.
                    builder.copy(doc, 0, sc.position());

                    GridMongoValueAdapter tsVal =
                        GridMongoValueAdapter.timestampValue((U.currentTimeMillis()/1000) << 32 | 1);

                    builder.writeField(sc.fieldNameBytes(), tsVal.raw());

                    int nextPos = sc.nextPosition();

                    builder.copy(doc, nextPos, doc.size()-nextPos);

                    doc = builder.document();
                }
            }
        }

        if (idFound)
            return doc;

        // With no _id in the document, a replacement keeps the stored document's _id, and a fresh
        // document gets a new ObjectId.
        GridMongoRawValue id = existingDoc != null ? positionDocumentOnId(docMeta, existingDoc) : generateNewId();

        GridMongoByteBuffer idBytes = id.valueRawBytes();

        // The size grows by 1 type byte, the encoded _id name and the value bytes.
        int size = doc.size() + 1 + docMeta.fieldNameSize(GridMongoUtil._ID) + idBytes.size();

        GridMongoDocumentBuilder builder = docMeta.builder(size);

        builder.startRootDocument(size);

        builder.writeField(GridMongoUtil._ID, id);

        // The original elements follow the new _id, skipping only their old 4-byte length prefix;
        // the copy includes the closing zero byte.
        builder.copy(doc, 4, doc.size() - 4);

        return builder.document();
    }

    /**
     * @return New _id.
     */
    private static GridMongoRawValue generateNewId() {
        // The ObjectId is created by the BSON library and stored as its 12-byte form.
        GridMongoByteBuffer id = GridMongoByteBuffer.wrap(new ObjectId().toByteArray());

        return new GridMongoRawValueAdapter(GridMongoValue.TYPE_OBJECT_ID, id);
    }

    /**
     * @param docMeta Document metadata.
     * @param sc Scanner positioned on the _id field.
     * @param existingDoc Existing document (optional).
     * @throws GridException If failed.
     */
    private static void ensureValidId(GridMongoDocumentMetadata docMeta, GridMongoDocumentScanner sc,
        @Nullable GridMongoByteBuffer existingDoc)
        throws GridException
    {
        // Arrays and regular expressions are rejected as _id values.
        if (sc.type() == GridMongoValue.TYPE_ARRAY)
            throw new GridMongoException("_id can not be an array.");

        if (sc.type() == GridMongoValue.TYPE_REGEXP)
            throw new GridMongoException("_id can not be a regex.");

        if (existingDoc != null) {
            // When an existing document is given, its _id must compare equal to the new one, so a
            // replacement can never change a stored _id.
            GridMongoDocumentScanner scExistingDoc = positionDocumentOnId(docMeta, existingDoc);

            if (GridMongoUtil.compareCurrentFields(docMeta, sc, scExistingDoc) != 0) {
                throw new GridMongoException("Can not change _id [sc=" +
                    GridMongoUtil.documentToString(docMeta, sc.document()) +
                    ", existingDoc=" +
                    GridMongoUtil.documentToString(docMeta, existingDoc) + ']');
            }
        }
    }

    /**
     * @param docMeta Metadata.
     * @param doc Document.
     * @return New document scanner.
     */
    private static GridMongoDocumentScanner positionDocumentOnId(GridMongoDocumentMetadata docMeta,
        GridMongoByteBuffer doc) {
        // Stored documents are expected to hold _id as their first field, as prepareForInsert
        // arranges. This is checked only by assertions, and the returned scanner is left
        // positioned on that field.
        GridMongoDocumentScanner sc = docMeta.scanner(doc);

        boolean next = sc.next();

        assert next : "Document is empty";
        assert sc.fieldNameEquals(GridMongoUtil._ID) : "_id is not first field";
        assert sc.type() != GridMongoValue.TYPE_ARRAY : "_id can not be an array";
        assert sc.type() != GridMongoValue.TYPE_REGEXP : "_id can not be a regex";

        boolean b = sc.fieldNameEquals(GridMongoUtil._ID);

        assert b : "_id is not first field";
        assert sc.type() != GridMongoValue.TYPE_ARRAY : "_id can not be an array";
        assert sc.type() != GridMongoValue.TYPE_REGEXP : "_id can not be a regex";

        return sc;
    }
}
