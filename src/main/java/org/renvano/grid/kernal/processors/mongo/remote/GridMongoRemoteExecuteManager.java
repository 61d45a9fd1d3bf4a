/*
 * Coordinates distributed insert, update, delete and query operations over a range-sharded
 * collection, and serves the requests other nodes send for them. On the calling side, a
 * DistributedOp subclass uses RangeOpExecutor to map ranges to nodes and send
 * GridMongoExecuteRequest messages. The op completes its future once every per-node command has
 * reported all its ranges as processed, moved or split; moved and split ranges are remapped and
 * sent again. On the serving side, onExecuteRequest reserves and read-locks the requested ranges,
 * runs the command, and for queries keeps a CursorKey-indexed local cursor that streams ordered
 * GridMongoQueryResponse pages back. DistributedCursor or SortedDistributedCursor consume those
 * pages, while node-left events, the idle-cursor worker and stop() tear down the shared op and
 * cursor maps.
 */
package org.renvano.grid.kernal.processors.mongo.remote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.renvano.grid.GridEvent;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.GridLocalEventListener;
import org.renvano.grid.GridMessageListener;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.events.GridDiscoveryEvent;
import org.renvano.grid.kernal.GridTopic;
import org.renvano.grid.kernal.managers.communication.GridIoPolicy;
import org.renvano.grid.kernal.processors.cache.GridCacheIndexUpdateException;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoManager;
import org.renvano.grid.kernal.processors.mongo.GridMongoRuntimeException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSortAggregate;
import org.renvano.grid.kernal.processors.mongo.cache.GridMongoRangeLockFuture;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoAbstractQueryCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoCollectionCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoDeleteCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoInsertCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoUpdateCommand;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecuteManager;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoComparator;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoIndexedCollection;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoRangeIndex;
import org.renvano.grid.kernal.processors.mongo.index.GridMongoSearchKey;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoCollectionMetadata;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexDescriptor;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoRangeMetadata;
import org.renvano.grid.lang.GridOutClosureX;
import org.renvano.grid.lang.GridTuple2;
import org.renvano.grid.lang.utils.GridBoundedConcurrentLinkedHashSet;
import org.renvano.grid.lang.utils.GridConcurrentHashMap;
import org.renvano.grid.lang.utils.GridConcurrentHashSet;
import org.renvano.grid.lang.utils.GridConcurrentLinkedDeque;
import org.renvano.grid.lang.utils.GridConcurrentLinkedHashMap;
import org.renvano.grid.lang.utils.GridThreadLocalRandom;
import org.renvano.grid.lang.utils.GridUuid;
import org.renvano.grid.thread.GridThread;
import org.renvano.grid.typedef.CI1;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.X;
import org.renvano.grid.typedef.internal.S;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.GridLongList;
import org.renvano.grid.util.GridSpinReadWriteLock;
import org.renvano.grid.util.future.GridCompoundFuture;
import org.renvano.grid.util.future.GridFutureAdapter;
import org.renvano.grid.util.lang.GridPlainCallable;
import org.renvano.grid.util.tostring.GridToStringInclude;
import org.renvano.grid.util.worker.GridWorker;
import org.jetbrains.annotations.Nullable;

import static org.renvano.grid.GridEventType.EVT_NODE_FAILED;
import static org.renvano.grid.GridEventType.EVT_NODE_LEFT;

/**
 * Lifecycle is start (validates configuration and registers the message and discovery listeners),
 * then afterStart (launches the idle-cursor thread), then stop, which undoes both and settles
 * every op and cursor still registered in the maps below.
 */
public class GridMongoRemoteExecuteManager extends GridMongoManager {
    /**
     * End-of-stream marker that DistributedCursor.finish pushes into the page queue. The reader
     * tests it by identity (t != DUMMY), so only this exact instance ends iteration; any other
     * empty tuple would be treated as a page.
     */
    private static final GridTuple2<CursorKey, GridMongoCursor<GridMongoDocument>> DUMMY = F.t(null, null);

    /**
     * End-of-data marker for AppendableCursor queues, also tested by identity. Its next() throws,
     * so the reader must recognise it before treating it as a page.
     */
    private static final GridMongoCursor<GridMongoDocument> DUMMY_CURSOR = new GridMongoCursor<GridMongoDocument>() {
        @Nullable
        @Override public GridMongoDocument next() {
            throw new UnsupportedOperationException();
        }

        @Override public void close() {
        }
    };

    /**
     * Sorts shadows in ascending order of how many of their ranges are still uncovered, so the
     * most useful candidates end up at the tail of the list. mapToPrimaryAndBackups picks from the
     * tail.
     */
    private static final Comparator<QueryNodeShadow> qryNodeShadowCmp = new Comparator<QueryNodeShadow>() {
        @Override public int compare(QueryNodeShadow o1, QueryNodeShadow o2) {
            return o1.coveredCount() - o2.coveredCount();
        }
    };

    /**
     * Must be positive (checked in start). It is added to a cursor's lastUsed time and compared
     * with the millisecond clock in IdleCursorWorker, and it is also passed as the send timeout
     * for ordered page messages.
     */
    private long cursorTimeout;

    /**
     * Created in afterStart and cancelled and joined in stop.
     */
    private GridWorker idleCursorWorker;

    /**
     * Filled lazily by localNode() on first use.
     */
    private GridRichNode locNode;

    /**
     * Byte budget of one page, not a document count. sendNextPage keeps adding documents while the
     * running sum of their byte sizes is below this value, so a page can exceed it by at most one
     * document.
     */
    private int qryPageSize;

    /**
     * Number of pages pushed to the requester as soon as a query cursor is created. Each later
     * GridMongoQueryRequest asks for exactly one more page.
     */
    private int qryPrefetchCnt;

    /**
     * Sequential IDs for executed operations.
     */
    private final AtomicLong idxGen = new AtomicLong();

    /**
     * Active operations.
     */
    private final ConcurrentMap<Long, DistributedOp> ops = new GridConcurrentHashMap<>();

    /**
     * Distributed cursors.
     */
    private final ConcurrentMap<Long, AbstractDistributedCursor> distCursors = new GridConcurrentHashMap<>();

    /**
     * Client connection cursors.
     */
    private final ConcurrentMap<Long, GridMongoClientCursor> clientCursors = new GridConcurrentHashMap<>();

    /**
     * Local cursors (key fields are node ID, operation ID and request ID).
     */
    private final ConcurrentMap<CursorKey, GridMongoCursor<GridMongoDocument>> locCursors = new GridConcurrentHashMap<>();

    /**
     * Holds (requester node, operation ID) pairs for which a "finished" query request has already
     * arrived, in a set bounded at 1024 entries. Execute requests are checked against it before
     * and after the query runs, so a late request does not leave a cursor that nobody will ever
     * close.
     */
    private final Collection<GridTuple2<UUID, Long>> finishedQueries = new GridBoundedConcurrentLinkedHashSet<>(
        1024, 1024, 0.75f, 16, GridConcurrentLinkedHashMap.QueuePolicy.PER_SEGMENT_Q);

    /** Node left listener. */
    private final GridLocalEventListener discoLsnr = new GridLocalEventListener() {
        // Runs on node-left and node-failed events. Ops remap or fail the commands sent to that
        // node, distributed cursors fail if that node still owes pages, and cursors held here for
        // that node are closed.
        @Override public void onEvent(GridEvent evt) {
            UUID nodeId = ((GridDiscoveryEvent)evt).eventNodeId();

            for (DistributedOp op : ops.values())
                op.onNodeLeft(nodeId);

            for (AbstractDistributedCursor distCur : distCursors.values())
                distCur.onNodeLeft(nodeId);

            removeLocalCursors(nodeId);
        }
    };

    /** {@inheritDoc} */
    @Override public void start(final GridMongoContext ctx) throws GridException {
        // The base start must run first because the code below reads configuration and registers
        // listeners through ctx.
        super.start(ctx);

        cursorTimeout = ctx.config().getCursorTimeout();

        // A zero or negative timeout would make IdleCursorWorker close every client cursor on its
        // first pass.
        if (cursorTimeout <= 0)
            throw new GridException("Idle cursor timeout should be greater than 0 [cursorTimeout=" + cursorTimeout + ']');

        qryPageSize = ctx.config().getQueryPageSize();

        // With a page size of zero the page loop would never add a document, and a page could
        // never make progress.
        if (qryPageSize <= 0)
            throw new GridException("Query page size should be greater than 0 [qryPageSize=" + qryPageSize + ']');

        qryPrefetchCnt = ctx.config().getQueryPagesPrefetchCount();

        // A prefetch of zero would fail the pagesCnt >= 1 assertion in sendNextPage.
        if (qryPrefetchCnt <= 0)
            throw new GridException("Query pages prefetch count be greater than 0 [qryPrefetchCnt=" + qryPrefetchCnt
                + ']');

        // One listener serves the whole base topic and dispatches by message type. Any message
        // that is neither an execute request nor a query request is assumed to be an execute
        // response. Query pages arrive on per-operation topics instead (see
        // AbstractDistributedCursor.init).
        ctx.io().addMessageListener(GridTopic.TOPIC_MONGO, new GridMessageListener() {
            @Override public void onMessage(UUID nodeId, Object msg) {
                if (msg instanceof GridMongoExecuteRequest)
                    onExecuteRequest(nodeId, (GridMongoExecuteRequest)msg);
                else if (msg instanceof GridMongoQueryRequest)
                    onQueryRequest(nodeId, (GridMongoQueryRequest)msg);
                else {
                    assert msg instanceof GridMongoExecuteResponse : "Unexpected message type: " + msg;

                    onResponse(nodeId, (GridMongoExecuteResponse)msg);
                }
            }
        });

        // Only departures matter here: joins never invalidate an in-flight command or cursor.
        ctx.kernal().event().addLocalEventListener(discoLsnr, EVT_NODE_FAILED, EVT_NODE_LEFT);
    }

    /** {@inheritDoc} */
    @Override public void afterStart() {
        // Runs the base hook first; the worker thread is started only here, after start has
        // validated cursorTimeout, which the worker reads.
        super.afterStart();

        idleCursorWorker = new IdleCursorWorker();

        // The worker loops in body() until stop cancels it.
        new GridThread(idleCursorWorker).start();
    }

    /** {@inheritDoc} */
    @Override public void stop(boolean cancel, boolean wait) throws GridException {
        // Runs the base stop before tearing down this manager's own state.
        super.stop(cancel, wait);

        // With no context, start never set anything up, so there is nothing to undo.
        if (ctx == null)
            return;

        // The worker is stopped and joined first, so it cannot close client cursors concurrently
        // with the loops below.
        U.cancel(idleCursorWorker);
        U.join(idleCursorWorker);

        // Listeners are removed before ops are settled, so no new requests or responses arrive
        // while ops finish.
        ctx.io().removeMessageListener(GridTopic.TOPIC_MONGO);

        ctx.kernal().event().removeLocalEventListener(discoLsnr);

        // With cancel set, forceFinish completes each op's future at once with whatever error it
        // holds. Otherwise await blocks until the op finishes normally; its errors are only logged
        // there.
        for (DistributedOp op : ops.values()) {
            if (cancel)
                op.forceFinish();
            else
                op.await();
        }

        // Closing a client cursor over a distributed query also closes its distributed cursor,
        // because the close removes itself from clientCursors first. The distCursors loop then
        // finds those already removed and only logs.
        for (GridMongoClientCursor cursor : clientCursors.values())
            cursor.close();

        for (GridMongoCursor<GridMongoDocument> cursor : locCursors.values())
            cursor.close();

        for (AbstractDistributedCursor cursor : distCursors.values())
            cursor.close();
    }

    /**
     * @return Local node.
     */
    private GridRichNode localNode() {
        // Cached on first use. The rich wrapper is what map lookups and equality checks in
        // mapToPrimaryAndBackups are made with.
        if (locNode == null)
            locNode = ctx.kernal().rich().rich(ctx.kernal().discovery().localNode());

        return locNode;
    }

    /**
     * @param nodeId Node ID.
     * @param req Request.
     */
    private void onExecuteRequest(final UUID nodeId, final GridMongoExecuteRequest req) {
        // Entry point for commands that a requesting node (possibly this node) sends. Writes
        // report a count; queries open a cursor and then stream pages back.
        if (log.isDebugEnabled())
            log.debug("Received execute request [nodeId=" + nodeId + ", req=" + req + ']');

        // The command's type byte selects which closure onExecuteRequest0 runs once the ranges are
        // reserved and read-locked.
        final GridMongoCommand cmd = req.command();
        final byte type = cmd.type();

        switch (type) {
            // CMD_INSERT, CMD_UPDATE and CMD_DELETE run the matching write through the executor and
            // report the count it returns. The others are queries.
            case GridMongoCommand.CMD_INSERT:
                // The closure runs inside rangeBasedRequest after the command's predicate has been
                // narrowed to the ranges actually locked here. Its result feeds the "processed"
                // flag (count > 0).
                onExecuteRequest0(nodeId, req, new GridOutClosureX<Integer>() {
                    @Override public Integer applyx() throws GridException {
                        GridMongoInsertCommand cmd0 = (GridMongoInsertCommand)cmd;

                        return ctx.exec().insert(cmd0);
                    }

                    @Override public String toString() {
                        return "InsertCommand: " + cmd;
                    }
                });
                break;

            // Same pattern as insert: rangeBasedRequest locks the ranges, and the returned count
            // sets the processed flag.
            case GridMongoCommand.CMD_UPDATE:
                onExecuteRequest0(nodeId, req, new GridOutClosureX<Integer>() {
                    @Override public Integer applyx() throws GridException {
                        GridMongoUpdateCommand cmd0 = (GridMongoUpdateCommand)cmd;

                        return ctx.exec().update(cmd0);
                    }

                    @Override public String toString() {
                        return "UpdateCommand: " + cmd;
                    }
                });
                break;

            // Same pattern again: a positive deletion count marks the response as processed.
            case GridMongoCommand.CMD_DELETE:
                onExecuteRequest0(nodeId, req, new GridOutClosureX<Integer>() {
                    @Override public Integer applyx() throws GridException {
                        GridMongoDeleteCommand cmd0 = (GridMongoDeleteCommand)cmd;

                        return ctx.exec().delete(cmd0);
                    }

                    @Override public String toString() {
                        return "DeleteCommand: " + cmd;
                    }
                });
                break;

            // All query-like commands take this branch; CMD_FIND_AND_DELETE and
            // CMD_FIND_AND_UPDATE are also served as cursors.
            default: {
                assert type == GridMongoCommand.CMD_QUERY || type == GridMongoCommand.CMD_FIND_AND_DELETE ||
                    type == GridMongoCommand.CMD_FIND_AND_UPDATE : "Unknown command: " + cmd;

                // The requester already closed this query, so running it would only create a
                // cursor that nothing will ever read or close.
                if (finishedQueries.contains(F.t(nodeId, req.operationId()))) {
                    if (log.isDebugEnabled())
                        log.debug("Ignoring request came for finished query: " + req);

                    return;
                }

                // The closure cannot send pages itself. The first pages must follow the execute
                // response, which onExecuteRequest0 sends only after the closure returns, so the
                // key and cursor are passed out through this holder.
                final GridTuple2<CursorKey, GridMongoCursor<GridMongoDocument>> ref = F.t(null, null);

                onExecuteRequest0(nodeId, req, new GridOutClosureX<Integer>() {
                    @Override public Integer applyx() throws GridException {
                        GridMongoAbstractQueryCommand cmd0 = (GridMongoAbstractQueryCommand)cmd;

                        // The query runs while its ranges are read-locked by rangeBasedRequest;
                        // the cursor it returns outlives those locks.
                        GridMongoCursor<GridMongoDocument> cursor = cmd0.execute(ctx);

                        CursorKey key = new CursorKey(nodeId, req.operationId(), req.requestId());

                        // A cursor for a local requester is never stored: sendNextPage hands the
                        // whole cursor to the local distributed cursor in one response, so there
                        // is nothing to page later.
                        boolean locReq = nodeId.equals(ctx.kernal().localNodeId());

                        if (!locReq) {
                            // putIfAbsent rejects a repeated (node, op, request) triple. The new
                            // cursor is closed and the request fails, which produces an error
                            // response.
                            GridMongoCursor<GridMongoDocument> old = locCursors.putIfAbsent(key, cursor);

                            if (old != null) {
                                cursor.close();

                                throw new GridMongoException("Failed to process query request (duplicate): " + req);
                            }

                            if (log.isDebugEnabled())
                                log.debug("Initialized local cursor [key=" + key + ", cursor=" + cursor + ']');
                        }
                        else {
                            if (log.isDebugEnabled())
                                log.debug("Initialized local cursor (skipped put to map) [key=" + key + ", cursor=" +
                                    cursor + ']');
                        }

                        // Checked again because a "finished" request may have arrived while the
                        // query ran. Its sweep of locCursors could have missed this key if it ran
                        // before the put above.
                        if (finishedQueries.contains(F.t(nodeId, req.operationId()))) {
                            if (log.isDebugEnabled())
                                log.debug("Ignoring request came for finished query: " + req);

                            // remove(key, cursor) succeeds for only one caller, so the cursor is
                            // closed exactly once even if the finished-request sweep is racing
                            // with this code.
                            if (locReq || locCursors.remove(key, cursor))
                                cursor.close();

                            // -1 tells rangeBasedRequest to return null, so no execute response
                            // and no pages are sent for this query.
                            return -1;
                        }

                        // Published only on success, so pages are sent only for cursors that are
                        // live and registered.
                        ref.set(key, cursor);

                        // A positive result becomes processed=true in the execute response, which
                        // QueryOp takes as "a cursor exists on this node".
                        return 1;
                    }

                    @Override public String toString() {
                        return "QueryCommand: " + cmd;
                    }
                });

                // At this point the execute response has already gone out, so the requester knows
                // the cursor key before the first qryPrefetchCnt pages arrive.
                if (ref.get1() != null)
                    sendNextPage(ref.get1(), ref.get2(), qryPrefetchCnt);

                break;
            }
        }
    }

    /**
     * @param nodeId Node ID.
     * @param req Request message.
     */
    private void onQueryRequest(UUID nodeId, GridMongoQueryRequest req) {
        if (log.isDebugEnabled())
            log.debug("Received query request [nodeId=" + nodeId + ", req=" + req + ']');

        // A requester sends this message either to ask for one more page of a cursor or, with the
        // finished flag, to close all of its cursors for the operation.
        long opId = req.operationId();

        // A finished request closes every cursor held for this (node, op) pair. The pair is
        // recorded first, so an execute request still in flight drops its cursor instead of
        // registering it.
        if (req.finished()) {
            finishedQueries.add(F.t(nodeId, opId));

            for (Map.Entry<CursorKey, GridMongoCursor<GridMongoDocument>> e : locCursors.entrySet()) {
                CursorKey key = e.getKey();

                if (nodeId.equals(key.nodeId()) && opId == key.operationId()) {
                    // Removing by key before closing means whichever path removes the entry owns
                    // the close.
                    GridMongoCursor<GridMongoDocument> cursor = locCursors.remove(key);

                    if (cursor != null)
                        cursor.close();
                }
            }

            // Drops the ordered message ID state kept for this operation's reply topic.
            ctx.io().removeMessageId(GridTopic.TOPIC_MONGO.topic("MONGO", nodeId, opId));

            return;
        }

        // Asks for one page. A missing key means the cursor has already been exhausted, failed or
        // closed, and the request is ignored.
        CursorKey k = new CursorKey(nodeId, req.operationId(), req.requestId());

        GridMongoCursor<GridMongoDocument> c = locCursors.get(k);

        if (c != null)
            sendNextPage(k, c, 1 /*One more page.*/);
        else if (log.isDebugEnabled())
            log.debug("No cursors were found for request (ignoring): " + req);
    }

    /**
     * Sends next page of requested cursor.
     *
     * @param key Distributed cursor key.
     * @param cursor Cursor.
     * @param pagesCnt Number of pages to send.
     */
    private void sendNextPage(CursorKey key, GridMongoCursor<GridMongoDocument> cursor, int pagesCnt) {
        // Streams up to pagesCnt pages of a local cursor to the node named in the key, or hands
        // the cursor over directly when that node is this one.
        assert key != null;
        assert cursor != null;
        assert pagesCnt >= 1;

        UUID nodeId = key.nodeId();

        // For a local requester, the whole cursor goes into a single response marked last. No page
        // budget or message IDs apply, because the distributed cursor reads it in place.
        if (nodeId.equals(ctx.kernal().localNodeId())) { // Request to itself.
            GridMongoQueryResponse res = new GridMongoQueryResponse(key.operationId(), key.requestId(), cursor, true);

            AbstractDistributedCursor c = distCursors.get(key.operationId());

            // If the distributed cursor has already been closed, nobody will read this cursor, so
            // it is closed here.
            if (c != null)
                c.onQueryResponse(nodeId, res);
            else {
                if (log.isDebugEnabled())
                    log.debug("Distributed cursor was not found locally: " + key);

                cursor.close();
            }
        }
        else {
            // The topic is built from the requester's ID and the operation ID. It matches the
            // listener that AbstractDistributedCursor.init registers on the requester under its
            // own local node ID.
            Object topic = GridTopic.TOPIC_MONGO.topic("MONGO", nodeId, key.operationId());

            boolean finished = false;

            // Stops early once the cursor is exhausted or has failed. For example, with pagesCnt 3
            // and a cursor holding one and a half pages, two responses are sent, the second marked
            // last.
            for (int i = 0; i < pagesCnt && !finished; i++) {
                boolean last = false;
                Throwable err = null;

                Collection<GridMongoDocument> col = null;

                long msgId;

                // Locking the cursor serialises document reads and message ID assignment. A
                // prefetch burst and a later page request therefore number their pages in the same
                // order they read them, which keeps ordered delivery consistent.
                synchronized (cursor) {
                    // Stays true unless the page loop completes, so the finally block closes and
                    // unregisters the cursor on any exception.
                    boolean rmv = true;

                    try {
                        int size = 0;

                        // Example: with a 1000-byte budget and 400-byte documents, the sizes after
                        // each add are 400, 800 and 1200, so the page holds three documents.
                        while (size < qryPageSize) {
                            GridMongoDocument doc = cursor.next();

                            if (log.isDebugEnabled())
                                log.debug("Next for page [next=" + doc + ", cursKey=" + key + ']');

                            if (doc != null) {
                                if (col == null)
                                    col = new ArrayList<>(64);

                                col.add(doc);

                                size += doc.bytes().size();
                            }
                            else {
                                finished = true;

                                // Only the caller whose remove succeeds closes the cursor and
                                // marks the page last. If a finished request or node-left sweep
                                // removed it first, last stays false.
                                last = locCursors.remove(key, cursor);

                                if (last)
                                    cursor.close();

                                // After either remove outcome, the key must be gone; otherwise a
                                // later page request could still reach a closed cursor.
                                assert !locCursors.containsKey(key);

                                if (log.isDebugEnabled())
                                    log.debug("Cursor was fully processed [key=" + key + ", cursor=" + cursor +
                                        ", last=" + last + ']');

                                break;
                            }
                        }

                        rmv = false;
                    }
                    catch (Throwable e) {
                        // The error is logged here and is also sent to the requester in the
                        // response below.
                        U.error(log, "Failed to get next document.", e);

                        assert err == null : "Error should be null: " + err;

                        err = e;
                    }
                    finally {
                        if (rmv) {
                            if (log.isDebugEnabled())
                                log.debug("Cursor will be closed due to error [key=" + key +
                                    ", cursor=" + cursor + ']');

                            finished = true;

                            // On failure the cursor is unregistered the same way, so only one
                            // closer wins.
                            last = locCursors.remove(key, cursor);

                            if (last)
                                cursor.close();
                        }
                    }

                    // col is created only when a document is added, so it is never an empty list.
                    assert col == null || !col.isEmpty(): "Unexpected collection: " + col;

                    // A message ID is taken only when there is something to send: documents, an
                    // error or the last flag. An exhausted cursor that another path already
                    // removed sends nothing.
                    msgId = col == null && err == null && !last ? -1 :
                        ctx.io().nextMessageId(topic, nodeId);
                }

                // A failed page carries no documents, only the error. The requester's cursor then
                // fails the whole query.
                if (msgId != -1) {
                    GridMongoQueryResponse res = new GridMongoQueryResponse(key.operationId(), key.requestId(),
                        err == null ? GridMongoCursor.fromCollection(col) : null, last);

                    if (err != null)
                        res.error(err);

                    sendQueryResponse(nodeId, topic, res, msgId);
                }
                else if (log.isDebugEnabled())
                    log.debug("Skipping response send (nothing to send) [key=" + key + ", col=" + col +
                        ", err=" + err + ", last=" + last + ']');
            }
        }
    }

    /**
     * @param nodeId Node ID.
     * @param res Response.
     */
    private void sendQueryResponse(UUID nodeId, Object topic, GridMongoQueryResponse res, long msgId) {
        // Only called for remote requesters; local ones are served directly in sendNextPage.
        assert !nodeId.equals(ctx.kernal().localNodeId());

        try {
            // Ordered delivery by message ID keeps pages in the order they were read, even though
            // they are sent from different threads. cursorTimeout bounds the send.
            ctx.io().sendOrderedMessage(nodeId, topic, msgId, res, GridIoPolicy.PUBLIC_POOL, cursorTimeout, false);

            if (log.isDebugEnabled())
                log.debug("Sent response to node [nodeId=" + nodeId + ", res=" + res + ']');
        }
        catch (GridException | GridMongoRuntimeException e) {
            // A send failure is an error only if the node is still in discovery; otherwise the
            // node has simply left.
            if (ctx.kernal().discovery().node(nodeId) != null)
                U.error(log, "Failed to send response to node [nodeId=" + nodeId + ", res=" + res + ']', e);
            else if (log.isDebugEnabled())
                log.debug("Failed to send response to node (node left) [nodeId=" + nodeId + ", res=" + res + ']');

            // After a failed send, the ordered message ID state for this topic is dropped.
            ctx.io().removeMessageId(topic);
        }
    }

    /**
     * @param nodeId Node ID.
     */
    private void removeLocalCursors(UUID nodeId) {
        // Called when a node leaves. Every cursor it opened here is closed, and the ordered
        // message state for each of its operations is dropped.
        for (Map.Entry<CursorKey, GridMongoCursor<GridMongoDocument>> e : locCursors.entrySet()) {
            CursorKey key = e.getKey();

            if (nodeId.equals(key.nodeId())) {
                // Removing before closing keeps the close single even if a page send for the same
                // key is running.
                GridMongoCursor<GridMongoDocument> cursor = locCursors.remove(key);

                if (cursor != null)
                    cursor.close();

                ctx.io().removeMessageId(GridTopic.TOPIC_MONGO.topic("MONGO", nodeId, key.operationId()));
            }
        }
    }

    /**
     * Gets all local cursors for remote node.
     *
     * @param nodeId Node ID which sent request to cursors.
     * @param opId Operation ID for which cursors are collected.
     * @return Request IDs.
     */
    @Nullable private GridLongList activeCursors(UUID nodeId, long opId) {
        // Collects the request IDs of cursors held for one (node, op) pair, or returns null if
        // there are none.
        GridLongList res = null;

        for (CursorKey key : locCursors.keySet()) {
            if (nodeId.equals(key.nodeId()) && opId == key.operationId()) {
                if (res == null)
                    res = new GridLongList(4);

                res.add(key.requestId());
            }
        }

        return res;
    }

    /**
     * @param res Response to process.
     */
    private void onResponse(final UUID nodeId, final GridMongoExecuteResponse res) {
        if (log.isDebugEnabled())
            log.debug("Received response [nodeId=" + nodeId + ", res=" + res + ']');

        // A positive topology version is stamped only by sendMovedResponse.
        long topVer = res.topologyVersion();

        // Handling of a moved response is delayed until this node's discovery reaches the sender's
        // topology version. Remapping then resolves range ownership against that version.
        if (topVer > 0) {
            GridFuture<Long> topFut = ctx.kernal().discovery().topologyFuture(topVer);

            if (!topFut.isDone()) {
                // The listener runs asynchronously, so deferred responses may be handled out of
                // order with respect to later ones.
                topFut.listenAsync(new CI1<GridFuture<Long>>() {
                    @Override public void apply(GridFuture<Long> t) {
                        onResponse0(nodeId, res);
                    }
                });

                return;
            }
        }

        onResponse0(nodeId, res);
    }

    /**
     * @param res Response to process.
     */
    private void onResponse0(final UUID nodeId, GridMongoExecuteResponse res) {
        // A missing op has already finished and left the map; late responses for it are dropped.
        DistributedOp op = ops.get(res.operationId());

        if (op == null) {
            if (log.isDebugEnabled())
                log.debug("Operation was not found (ignoring): " + res);

            return;
        }

        // The op decides under its own read lock whether this response finishes it.
        op.onResponse(nodeId, res);
    }

    /**
     * Executes processed operation and sends the result to the sender node.
     *
     * @param nodeId Sender node ID.
     * @param req Received request.
     * @param c Closure which execute command (result is being sent to sender node).
     */
    private void onExecuteRequest0(UUID nodeId, GridMongoExecuteRequest req, GridOutClosureX<Integer> c) {
        // Wraps every execute request in the range reservation protocol and sends exactly one
        // execute response, unless the closure returns -1.
        long opId = req.operationId();
        long reqId = req.requestId();

        GridMongoCollectionCommand cmd = (GridMongoCollectionCommand)req.command();

        if (log.isDebugEnabled())
            log.debug("Processing command [locNodeId=" + ctx.kernal().localNodeId() + ", nodeId=" + nodeId +
                " opId=" + opId + ", reqId=" + reqId + ", cmd=" + cmd + ']');

        GridMongoExecuteResponse execRes;

        try {
            // The collection may have been dropped between sending and receiving the request; that
            // case becomes an error response.
            GridMongoCollectionMetadata col = ctx.meta().collection(cmd.collectionId());

            if (col == null) {
                throw new GridException("Failed to execute command (collection was concurrently deleted): " + cmd);
            }

            // A null result means the closure asked for silence (the query was finished
            // concurrently).
            execRes = rangeBasedRequest(nodeId, req, c, col);

            if (execRes == null)
                return;
        }
        catch (GridException | GridMongoRuntimeException e) {
            // Any failure before or during execution becomes an unprocessed response that carries
            // the error and no ranges. The requester records the error and usually finishes the
            // operation.
            execRes = new GridMongoExecuteResponse(opId, reqId, false, e, null, null, null);
        }

        assert execRes != null;

        sendResponse(nodeId, execRes);
    }

    /**
     * Processes multi-range commands.
     */
    @Nullable private GridMongoExecuteResponse rangeBasedRequest(UUID nodeId, GridMongoExecuteRequest req,
        GridOutClosureX<Integer> c, GridMongoCollectionMetadata col) throws GridException {
        // Returns the execute response to send, or null when the closure returned -1.
        GridMongoExecuteResponse execRes = null;

        long opId = req.operationId();
        long reqId = req.requestId();

        GridMongoCollectionCommand cmd = (GridMongoCollectionCommand)req.command();

        long colId = cmd.collectionId();

        // Requests built by RangeOpExecutor always carry a range predicate listing the range IDs
        // meant for this node.
        GridMongoRangePredicate p = (GridMongoRangePredicate)cmd.entryPredicate();

        GridLongList ranges = p.rangeIds();

        // Reserves the partitions of the requested ranges. The ranges no longer owned here come
        // back as "moved"; null means none moved.
        GridLongList moved = ctx.cache().reservePartitions(col, ranges);

        try {
            // Moved ranges are reported immediately, before execution, so the requester can remap
            // them while this node works on the rest.
            if (moved != null)
                sendMovedResponse(nodeId, opId, reqId, moved);

            // Every path that gets past this point runs endMultiUpdate in the matching finally
            // block.
            ctx.cache().beginMultiUpdate(col);

            try {
                // One lock future per range. A failed future marks a range that was split, and it
                // is reported to the requester rather than executed.
                Collection<GridMongoRangeLockFuture> futs = ctx.cache().rangesReadLock(colId, ranges, moved);

                try {
                    // Failed (split) futures are reported in a separate response once they
                    // complete. The return value lists the ranges locked successfully, or null if
                    // none were.
                    GridLongList locked = sendSplittedResponseAsync(nodeId, opId, reqId, futs);

                    Integer res = 0;

                    Throwable err = null;

                    try {
                        // With nothing locked, the command is not run: res stays 0 and the
                        // response reports processed=false with no processed ranges.
                        if (locked != null) {
                            assert !locked.isEmpty();

                            // The predicate is narrowed to the locked ranges, so the command
                            // cannot touch moved or split ranges that another node will handle.
                            cmd.entryPredicate(new GridMongoRangePredicate(locked));

                            res = c.applyx();

                            // Picks up an error the executor recorded without throwing, so it
                            // still reaches the requester.
                            err = ctx.exec().lastError();
                        }
                    }
                    catch (GridException | GridMongoRuntimeException e) {
                        // Unique key violations are expected outcomes and are logged only at debug
                        // level; other failures are logged as errors. Either way, the error goes
                        // back in the response.
                        if (!X.hasCause(e, GridCacheIndexUpdateException.class))
                            U.error(log, "Failed to execute command: " + c, e);
                        else if (log.isDebugEnabled())
                            log.debug("Failed to execute command due to unique key violation [c=" + c + ", err=" +
                                e.getMessage() + ']');

                        err = e;
                    }

                    // Set only by the query closure when the query was finished concurrently.
                    if (res == -1) {
                        if (log.isDebugEnabled())
                            log.debug("Skipping response sending (closure returned '-1'): " + c);

                        return null;
                    }

                    // processed is true when the closure returned a positive count; the locked
                    // ranges are reported as processed ranges.
                    execRes = new GridMongoExecuteResponse(opId, reqId, res > 0, err, locked, null, null);
                }
                finally {
                    // The recorded error is cleared so that a later command does not report it
                    // again.
                    ctx.exec().clearLastError();

                    // Only successfully locked ranges are unlocked, using the lock value each
                    // future produced.
                    for (GridMongoRangeLockFuture fut : futs) {
                        if (!fut.failed()) {
                            try {
                                ctx.cache().rangeReadUnlock(colId, fut.rangeId(), fut.get());
                            }
                            catch (GridException | GridMongoRuntimeException e) {
                                assert false : "Should never happen: " + e.getMessage();
                            }
                        }
                    }
                }
            }
            finally {
                // Runs whether or not the command succeeded.
                ctx.cache().endMultiUpdate(col);
            }

            return execRes;
        }
        finally {
            // The outermost finally block releases the reservation, including in the early-return
            // and exception paths.
            ctx.cache().releasePartitions(col, ranges, moved);
        }
    }

    /**
     * @param nodeId Node ID.
     * @param opId Operation ID.
     * @param reqId Request ID.
     * @param moved Moved ranges.
     */
    private void sendMovedResponse(UUID nodeId, long opId, long reqId, GridLongList moved) {
        // The response says "not processed" and lists only the moved ranges. The requester's
        // RangeRemoteCommand counts them as accounted for and remaps them.
        assert !moved.isEmpty();

        GridMongoExecuteResponse res = new GridMongoExecuteResponse(opId, reqId, false, null, null, moved, null);

        // This version tells the requester's onResponse to wait until its topology view catches up
        // before remapping.
        res.topologyVersion(ctx.kernal().discovery().topologyVersion());

        sendResponse(nodeId, res);
    }

    /**
     * @param nodeId Node ID.
     * @param res Response to send.
     */
    private void sendResponse(UUID nodeId, GridMongoExecuteResponse res) {
        // A local requester gets the response through a direct call; the deferred-topology logic
        // in onResponse still applies.
        if (nodeId.equals(ctx.kernal().localNodeId())) {
            if (log.isDebugEnabled())
                log.debug("Before calling on response for local operation: " + res);

            onResponse(ctx.kernal().localNodeId(), res);
        }
        else {
            try {
                ctx.io().send(nodeId, GridTopic.TOPIC_MONGO, res, GridIoPolicy.PUBLIC_POOL);

                if (log.isDebugEnabled())
                    log.debug("Sent response to node [nodeId=" + nodeId + ", res=" + res + ']');
            }
            catch (GridException | GridMongoRuntimeException e) {
                // As with page sends, a failure is an error only when the target node is still
                // known to discovery.
                if (ctx.kernal().discovery().node(nodeId) != null)
                    U.error(log, "Failed to send response to node [nodeId=" + nodeId + ", res=" + res + ']', e);
                else if (log.isDebugEnabled())
                    log.debug("Failed to send response to node (node left) [nodeId=" + nodeId + ", res=" + res + ']');
            }
        }
    }

    /**
     * @param nodeId Node ID.
     * @param futs Future results.
     * @return IDs of successfully locked ranges.
     */
    @Nullable private GridLongList sendSplittedResponseAsync(final UUID nodeId, final long opId, final long reqId,
        Collection<GridMongoRangeLockFuture> futs) {
        // Splits the lock futures into locked and failed ranges; the failed ranges are reported
        // asynchronously as split.
        assert nodeId != null;
        assert futs != null && !futs.isEmpty();

        GridCompoundFuture<GridUuid, Void> splittedCompFut = null;

        GridLongList splitted = null;
        GridLongList locked = null;

        // A failed future marks its range as split. Those futures are joined into one compound
        // future so that a single response covers all of them.
        for (GridMongoRangeLockFuture fut : futs) {
            if (fut.failed()) {
                if (splittedCompFut == null) {
                    splittedCompFut = new GridCompoundFuture<>(ctx.kernal());

                    splitted = new GridLongList(futs.size());
                }

                splittedCompFut.add(fut);
                splitted.add(fut.rangeId());
            }
            else {
                if (locked == null)
                    locked = new GridLongList(futs.size());

                locked.add(fut.rangeId());
            }
        }

        // markInitialized closes the compound future to further additions, so it completes once
        // every added future has completed.
        if (splittedCompFut != null) {
            splittedCompFut.markInitialized();

            final GridLongList splitted0 = splitted;

            splittedCompFut.listenAsync(new CI1<GridFuture<Void>>() {
                @Override public void apply(GridFuture<Void> f) {
                    // Reports the ranges as split, with processed=false. The requester re-resolves
                    // them against the current range map.
                    sendResponse(nodeId, new GridMongoExecuteResponse(opId, reqId, false, null, null, null, splitted0));
                }
            });
        }

        // Null means nothing was locked, so rangeBasedRequest skips running the command.
        return locked;
    }

    /**
     * Starts a distributed query.
     *
     * @param qry Query command.
     * @return Client cursor.
     * @throws GridException In case of an error.
     */
    public GridMongoClientCursor query(final GridMongoAbstractQueryCommand qry) throws GridException {
        // Starts a query and returns a client cursor registered under a fresh operation ID.
        // Results are pulled through it; closing it stops the distributed part.
        if (log.isDebugEnabled())
            log.debug("Received query command: " + qry);

        // A missing collection still yields a cursor: an empty source, with the aggregate applied
        // when there is one.
        GridMongoCollectionMetadata col = ctx.meta().collection(qry.name());

        // The operation ID doubles as the client cursor ID and as part of the per-operation reply
        // topic.
        long opId = idxGen.incrementAndGet();

        GridMongoAggregate aggr = qry.aggregate();

        GridMongoExecutionContext execCtx = new GridMongoExecutionContext(ctx, GridMongoUtil.UNCOMPRESSED_META);

        GridMongoClientCursor clientCursor;

        if (col == null) {
            final GridMongoCursor<GridMongoDocument> cursor = aggr != null ? aggr.apply(execCtx,
                GridMongoCursor.<GridMongoDocument>empty()) : GridMongoCursor.<GridMongoDocument>empty();

            // An empty-collection cursor holds no remote state, so closing it only unregisters it.
            clientCursor = new GridMongoClientCursor(opId, cursor) {
                @Override public void close() {
                    clientCursors.remove(id(), this);
                }
            };
        }
        else {
            // Binds the command to the collection's current metadata before it is copied to remote
            // nodes.
            qry.initCommand(col);

            qry.collectionId(col.id());

            AbstractDistributedCursor distCursor = null;

            // If the remote part of the aggregate ends with a sort, each node returns sorted pages
            // and SortedDistributedCursor merges them. Otherwise pages are simply concatenated.
            if (aggr != null) {
                GridMongoAggregate rmtAggr = aggr.remote();

                if (rmtAggr != null) {
                    GridMongoSortAggregate sort = rmtAggr.outSort();

                    if (sort != null) {
                        distCursor = new SortedDistributedCursor(opId, qry, rmtAggr, sort);
                    }
                }
            }

            if (distCursor == null)
                distCursor = new DistributedCursor(opId, qry, aggr == null ? null : aggr.remote());

            // The local part of the aggregate is applied on top of the merged remote stream.
            if (aggr != null)
                aggr = aggr.local();

            // Registered before init, so local-node pages from sendNextPage and responses that
            // arrive early can find the cursor.
            distCursors.put(opId, distCursor);

            distCursor.init(col);

            GridMongoCursor<GridMongoDocument> cursor = aggr != null ? aggr.apply(execCtx, distCursor) : distCursor;

            final AbstractDistributedCursor distCursor0 = distCursor;

            // The guarded remove makes close run once: only the caller that removes the entry
            // closes the distributed cursor.
            clientCursor = new GridMongoClientCursor(opId, cursor) {
                @Override public void close() {
                    if (clientCursors.remove(id(), this))
                        distCursor0.close();
                }
            };
        }

        // Registered after creation; from then on it is visible to more, killCursors and the idle
        // worker.
        clientCursors.put(opId, clientCursor);

        return clientCursor;
    }

    /**
     * @return Open client cursors.
     */
    public int clientCursorsCount() {
        return clientCursors.size();
    }

    /**
     * @return Open local cursors.
     */
    public int localCursorsCount() {
        return locCursors.size();
    }

    /**
     * @param cursorId Cursor ID.
     * @param numToRet Number of documents to return.
     * @return Client cursor or {@code null} if not found.
     */
    @Nullable public GridMongoClientCursor more(long cursorId, int numToRet) {
        // Returns null when the cursor was closed, for example by killCursors or the idle worker.
        return clientCursors.get(cursorId);
    }

    /**
     * Closes client cursors with given IDs.
     *
     * @param cursorIds Cursor IDs.
     * @throws GridException In case of an error.
     */
    public void killCursors(long[] cursorIds) throws GridException {
        // Unknown IDs are ignored; closing runs each cursor's own close, which also removes it
        // from the map.
        for (long cursorId : cursorIds) {
            GridMongoClientCursor cursor = clientCursors.get(cursorId);

            if (cursor != null) {
                if (log.isDebugEnabled())
                    log.debug("Closing cursor: " + cursor);

                cursor.close();
            }
            else if (log.isDebugEnabled())
                log.debug("Cursor was not found for ID: " + cursorId);
        }
    }

    /**
     * @param namespace Collection namespace.
     * @return {@code True} if collection was dropped.
     * @throws GridException In case of an error.
     */
    public boolean dropCollection(byte[] namespace) throws GridException {
        // Returns true only if the metadata manager actually removed a collection for this
        // namespace.
        GridMongoCollectionMetadata col = ctx.meta().dropCollection(namespace);

        return col != null;
    }

    /**
     * Starts a distributed insert.
     *
     * @param col Collection metadata.
     * @param insertCmd Insert command.
     * @return Operation future.
     * @throws GridException In case of an error.
     */
    public GridFuture<Void> insert(GridMongoCollectionMetadata col, GridMongoInsertCommand insertCmd) throws GridException {
        if (log.isDebugEnabled())
            log.debug("Received insert command: " + insertCmd);

        // Documents are prepared in place before any mapping, because documentsRanges and
        // createInsertCommand compute range IDs from the prepared bytes.
        ArrayList<GridMongoByteBuffer> docs = insertCmd.documents();

        int size = docs.size();

        for (int i = 0; i < size; i++) {
            GridMongoByteBuffer doc = docs.get(i);

            doc = GridMongoExecuteManager.prepareForInsert(GridMongoUtil.UNCOMPRESSED_META, doc, null);

            docs.set(i, doc);
        }

        // The same counter also produces request IDs (see mapAndSend), so operation and request
        // IDs never repeat within this node.
        long opId = idxGen.incrementAndGet();

        GridFutureAdapter<Void> fut = new GridFutureAdapter<>(ctx.kernal());

        InsertOp op = new InsertOp(opId, col, insertCmd, fut);

        // Registered before init, so responses produced during init (a local execution can answer
        // at once) find the op.
        ops.put(opId, op);

        op.init();

        return fut;
    }

    /**
     * Starts a distributed update.
     *
     * @param col Collection metadata.
     * @param updateCmd Update command.
     * @return Operation future.
     * @throws GridException In case of an error.
     */
    public GridFuture<Void> update(GridMongoCollectionMetadata col, GridMongoUpdateCommand updateCmd) throws GridException {
        if (log.isDebugEnabled())
            log.debug("Received update command: " + updateCmd);

        // The same sequence as insert: register, then init, then return the future that finish
        // completes.
        long opId = idxGen.incrementAndGet();

        GridFutureAdapter<Void> fut = new GridFutureAdapter<>(ctx.kernal());

        UpdateOp op = new UpdateOp(opId, col, updateCmd, fut);

        // Registered before init so early responses are not dropped as unknown.
        ops.put(opId, op);

        op.init();

        return fut;
    }

    /**
     * Starts a distributed delete.
     *
     * @param col Collection metadata.
     * @param delCmd Delete command.
     * @return Operation future.
     * @throws GridException In case of an error.
     */
    public GridFuture<Void> delete(GridMongoCollectionMetadata col, GridMongoDeleteCommand delCmd) throws GridException {
        if (log.isDebugEnabled())
            log.debug("Received delete command: " + delCmd);

        long opId = idxGen.incrementAndGet();

        GridFutureAdapter<Void> fut = new GridFutureAdapter<>(ctx.kernal());

        DeleteOp op = new DeleteOp(opId, col, delCmd, fut);

        // Registered before init for the same reason as insert and update.
        ops.put(opId, op);

        op.init();

        return fut;
    }

    /**
     * Identifies one cursor serving one request: the requester node, the operation and the request
     * ID. It is used both on the serving side (locCursors) and on the requesting side (cursIds,
     * appendCursors).
     */
    private static class CursorKey {
        private final UUID nodeId;

        private final long opId;

        private final long reqId;

        /**
         * @param nodeId Node ID.
         * @param opId Operation ID.
         * @param reqId Request ID.
         */
        private CursorKey(UUID nodeId, long opId, long reqId) {
            this.nodeId = nodeId;
            this.opId = opId;
            this.reqId = reqId;
        }

        /**
         * @return Node ID.
         */
        UUID nodeId() {
            return nodeId;
        }

        /**
         * @return Operation ID.
         */
        long operationId() {
            return opId;
        }

        /**
         * @return Request ID.
         */
        long requestId() {
            return reqId;
        }

        /** {@inheritDoc} */
        @Override public int hashCode() {
            // Each long is folded to an int by xor-ing its high and low halves, and the three
            // hashes are summed.
            return nodeId.hashCode() + (int)(opId ^ (opId >>> 32)) + (int)(reqId ^ (reqId >>> 32));
        }

        /** {@inheritDoc} */
        @Override public boolean equals(Object obj) {
            // An exact class check, so equal keys must be real CursorKey instances.
            if (obj == null || obj.getClass() != CursorKey.class)
                return false;

            CursorKey other = (CursorKey)obj;

            // All three parts must match. Two requests of the same op on the same node therefore
            // have different keys.
            return nodeId.equals(other.nodeId()) && opId == other.operationId() && reqId == other.requestId();
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(CursorKey.class, this);
        }
    }

    /**
     * Distributed operation executor which prepares and sends messages needed to fulfill the operation.
     */
    private abstract class DistributedOpExecutor<T extends RemoteCommand> {
        /** Owner. */
        protected final DistributedOp<?, ?> op;

        /** Guard for single operations. */
        protected final AtomicBoolean singleGuard = new AtomicBoolean();

        /** Commands send to remote nodes. */
        @GridToStringInclude
        protected final ConcurrentMap<Long, T> rmtCmds = new GridConcurrentHashMap<>();

        /**
         * @param op Owner operation.
         */
        protected DistributedOpExecutor(DistributedOp<?, ?> op) {
            // The owner op supplies the command, the flags and the shared error field.
            this.op = op;
        }

        /**
         * @return Value of {@code true} if all responses are received and operation can be finished.
         */
        boolean done() {
            // Commands are removed once all their ranges are accounted for, or when they fail or
            // are remapped. An empty map therefore means nothing is outstanding, which tryFinish
            // requires.
            return rmtCmds.isEmpty();
        }

        /**
         * Initiates execution.
         *
         * @param col Collection metadata.
         * @param idxCol Collection itself.
         * @throws GridException In case of an error.
         */
        abstract void start(GridMongoCollectionMetadata col, GridMongoIndexedCollection idxCol) throws GridException;

        /**
         * Notifies executor about node leave.
         *
         * @param nodeId Node ID.
         * @param col Collection metadata (the latest version).
         * @return Value of {@code true} if operation must be immediately finished and result must not be returned to client.
         * @throws GridException In case of an error.
         */
        abstract boolean onNodeLeft(UUID nodeId, GridMongoCollectionMetadata col) throws GridException;

        /**
         * Executor-specific response processing.
         *
         * @param nodeId Node ID.
         * @param res Response.
         * @param rmtCmd Remote command.
         * @return Value of {@code true} if operation must be immediately finished and result must not be returned to client.
         * @throws GridException In case of an error.
         */
        protected abstract boolean onResponse0(UUID nodeId, GridMongoExecuteResponse res, T rmtCmd)
            throws GridException;

        /**
         * @param failed Commands which was failed to be send due to node has been already left.
         * @param col Collection metdata (the latest version).
         * @throws GridException In case of an error during command resend.
         */
        protected abstract void resendFailed(Collection<T> failed, GridMongoCollectionMetadata col)
            throws GridException;

        /**
         * Creates a copy for the local node of the command passed to new node.
         *
         * @param rmtCmd Remote command.
         * @param col Collections metadata.
         * @return Copy of the command.
         */
        protected abstract GridMongoCommand copyCommand(final T rmtCmd, GridMongoCollectionMetadata col)
            throws GridException;

        /**
         * Process single response.
         *
         * @param nodeId Node ID.
         * @param res Response.
         * @return Value of {@code true} if operation must be immediately finished and result must not be returned to client.
         * @throws GridException In case of an error.
         */
        @SuppressWarnings("unchecked")
        boolean onResponse(UUID nodeId, GridMongoExecuteResponse res) throws GridException {
            // For a single op, a processed response means the one target was handled. The command
            // is dropped and true is returned, which makes the op force-finish without trying
            // other nodes.
            if (op.single()) { // Response for single operation can be processed without guard.
                if (res.processed()) {
                    rmtCmds.remove(res.requestId());

                    return true;
                }
            }

            // The command may already be gone, for example removed by node-left remapping or after
            // an earlier complete response.
            T rmtCmd = rmtCmds.get(res.requestId());

            if (rmtCmd == null) {
                if (log.isDebugEnabled())
                    log.debug("Ignoring response (unit was not found): " + res);

                return false;
            }

            Throwable err = res.error();

            // The error is stored on the op. Unless the op continues on error (only inserts can),
            // returning true finishes it immediately and reports the error to the client.
            if (err != null) {
                if (!X.hasCause(err, GridCacheIndexUpdateException.class))
                    U.error(log, "Failed to execute request on remote node [nodeId=" + nodeId + ", op=" + this +
                        ", res=" + res + ']', err);
                else if (log.isDebugEnabled())
                    log.debug("Failed to execute request on remote node due to unique key violation [nodeId=" + nodeId +
                        ", op=" + this + ", res=" + res + ", err=" + err + ']');

                op.err = err;

                if (!op.continueOnError())
                    return true;
            }

            // With continue-on-error, the failed command still goes through range accounting, so
            // the op can finish after its other commands.
            return onResponse0(nodeId, res, rmtCmd);
        }

        /**
         * Sends all unprocessed requests.
         *
         * @param col Collection metadata.
         * @throws GridException In case of an error.
         */
        @SuppressWarnings("unchecked")
        protected void sendPending(GridMongoCollectionMetadata col) throws GridException {
            // A single op has at most one command in flight. The guard stays set until onResponse0
            // releases it, or until the finally block below when nothing was sent.
            if (op.single() && !singleGuard.compareAndSet(false, true))
                return;

            Collection<T> failed = null;

            boolean sent = false;

            try {
                // A single op tries the local node's command first, since running locally avoids a
                // network round trip.
                if (op.single()) { // Try optimize local execution.
                    long locReqId = -1L;
                    T locCmd = null;

                    for (Map.Entry<Long, T> e : rmtCmds.entrySet()) {
                        if (e.getValue().nodeId().equals(localNode().id())) {
                            locReqId = e.getKey();
                            locCmd = e.getValue();

                            break;
                        }
                    }

                    if (locCmd != null) {
                        // onSend reserves the command so it is never sent twice. For a single op
                        // under the guard it cannot already be taken, hence the assertion.
                        boolean b = locCmd.onSend();

                        assert b : "Failed to reserve send: " + op.command();

                        // The command is sent locally through sendCommand. If that fails, it is
                        // removed and collected for remapping.
                        if (!sendCommand(locReqId, locCmd, col)) {
                            T rmv = rmtCmds.remove(locReqId);

                            if (rmv != null) {
                                if (failed == null)
                                    failed = new ArrayList<>();

                                failed.add(rmv);
                            }
                        }
                        else {
                            sent = true;

                            // Success: the guard stays held until this command's response arrives.
                            return;
                        }
                    }
                }

                // Commands already sent fail onSend and are skipped, so sendPending can be called
                // repeatedly to push only new commands.
                for (Iterator<Map.Entry<Long, T>> iter = rmtCmds.entrySet().iterator(); iter.hasNext();) {
                    Map.Entry<Long, T> e = iter.next();

                    long reqId = e.getKey();
                    T rmtCmd = e.getValue();

                    boolean b = rmtCmd.onSend();

                    assert b || !op.single(): "Failed to reserve send: " + op.command();

                    if (!b)
                        continue;

                    if (!sendCommand(reqId, rmtCmd, col)) {
                        T rmv = rmtCmds.remove(reqId);

                        if (rmv != null) {
                            if (failed == null)
                                failed = new ArrayList<>();

                            failed.add(rmv);
                        }
                    }
                    else if (op.single()) {
                        sent = true;

                        return;
                    }
                }
            }
            finally {
                // If nothing went out, the guard is released so a later call can try again.
                if (op.single() && !sent)
                    singleGuard.set(false);

                // Failed commands are remapped against current ownership, which may send new
                // commands and call sendPending again.
                if (failed != null)
                    resendFailed(failed, col);
            }
        }

        /**
         * @param reqId Request ID.
         * @param rmtCmd Remote command.
         * @param col Collection metadata.
         * @return Value of {@code true} if command was sent.
         * @throws GridException If prepare/send failed.
         */
        private boolean sendCommand(long reqId, final T rmtCmd, GridMongoCollectionMetadata col) throws GridException {
            // Sends one command. The request carries the op and request IDs so the response can be
            // matched back to rmtCmds.
            if (log.isDebugEnabled())
                log.debug("Sending command [opId=" + op.id + ", reqId=" + reqId + ", cmd=" + rmtCmd + ']');

            UUID nodeId = rmtCmd.nodeId();

            boolean rmtNode = !nodeId.equals(ctx.kernal().localNodeId());

            // A local target receives a copy because rangeBasedRequest replaces the command's
            // predicate with the locked ranges. On the original object, that would corrupt the
            // range list that rmtCmd's accounting relies on.
            GridMongoCommand cmd = rmtNode ? rmtCmd.command() : copyCommand(rmtCmd, col);

            final GridMongoExecuteRequest req = new GridMongoExecuteRequest(op.id(), reqId, cmd);

            try {
                if (rmtNode)
                    ctx.io().send(nodeId, GridTopic.TOPIC_MONGO, req, GridIoPolicy.PUBLIC_POOL);
                else {
                    // Local execution is handed to the closure pool instead of running on this
                    // thread, which may hold the op's read lock. Exceptions are only logged there.
                    ctx.kernal().closure().callLocalSafe(new GridPlainCallable<Object>() {
                        @Override public Object call() throws Exception {
                            try {
                                onExecuteRequest(ctx.kernal().localNodeId(), req);
                            }
                            catch (Exception e) {
                                U.error(log, "Failed to execute command: " + req, e);
                            }

                            return null;
                        }
                    }, false);
                }

                if (log.isDebugEnabled())
                    log.debug("Sent request to node [nodeId=" + nodeId + ", req=" + req + ']');

                return true;
            }
            catch (GridException | GridMongoRuntimeException ex) {
                // A failed send returns false so the caller remaps the command. It is logged as an
                // error only if the node is still alive.
                if (ctx.kernal().discovery().alive(nodeId))
                    U.error(log, "Failed to send request to node: " + nodeId, ex);
                else if (log.isDebugEnabled())
                    log.debug("Node has left: " + nodeId);

                return false;
            }
        }
    }

    /**
     * Executor for operations identifiable by ranges.
     */
    private class RangeOpExecutor extends DistributedOpExecutor<RangeRemoteCommand> {
        /** Ranges knowledge index. */
        private final Collection<Collection<GridMongoRangeMetadata>> rangesIdx = new GridConcurrentLinkedDeque<>();

        /**
         * @param op Owner.
         */
        private RangeOpExecutor(DistributedOp<?, ?> op) {
            // Maps the op's ranges to nodes, sends per-node commands and remaps moved, split or
            // orphaned ranges as responses and node departures arrive.
            super(op);
        }

        /** {@inheritDoc} */
        @Override void start(GridMongoCollectionMetadata col, GridMongoIndexedCollection idxCol) throws GridException {
            Collection<GridMongoRangeMetadata> ranges;

            // Inserts target the ranges their documents fall into; other commands target the
            // ranges their filter selects on the shard key.
            if (op.command().type() == GridMongoCommand.CMD_INSERT) {
                ranges = documentsRanges(((InsertOp)op).command().documents(), col);
            }
            else
                ranges = filterRanges(op.filter(), col, idxCol);

            if (log.isDebugEnabled())
                log.debug("Ranges init for operation [op=" + this + ", ranges=" + ranges + ']');

            // With no ranges, no command is created, rmtCmds stays empty, and tryFinish after init
            // finishes the op at once.
            if (!ranges.isEmpty()) {
                rangesIdx.add(ranges);

                mapAndSend(ranges, col);
            }
        }

        /**
         * Filters ranges by predicates of the current command.
         *
         * @param cmdFltr Command positive filter.
         * @param col Collection metadata.
         * @param idxCol Collection.
         * @return Filtered ranges.
         * @throws GridException In case of an error.
         */
        private Collection<GridMongoRangeMetadata> filterRanges(@Nullable GridMongoFilter cmdFltr,
            GridMongoCollectionMetadata col, GridMongoIndexedCollection idxCol) throws GridException {
            // Uses the shard-key index to turn the command filter into key intervals, then maps
            // those intervals to range metadata.
            GridMongoRangeIndex idx = idxCol.shardKey();

            List<GridMongoRangeMetadata> ranges = null;

            GridMongoIndexDescriptor shardDesc = col.shardKey();

            if (cmdFltr != null) {
                // A null index filter means the filter does not narrow the shard key, so all
                // ranges are used (below).
                GridMongoRangeIndex.Filter idxFltr = idx.indexFilter(cmdFltr);

                if (idxFltr != null) {
                    List<GridMongoRangeIndex.Range> ranges0 = idxFltr.ranges();

                    // A filter whose key intervals are empty can match nothing, so no range is
                    // targeted.
                    if (ranges0.isEmpty())
                        return Collections.emptyList();

                    ranges = new ArrayList<>();

                    for (int i = 0, size = ranges0.size(); i < size; i++) {
                        GridMongoRangeIndex.Range r = ranges0.get(i);

                        GridMongoRangeMetadata[] rangeMetas = col.rangeMap().ranges(r.lower(), r.upper());

                        assert rangeMetas.length > 0;

                        for (int j = 0; j < rangeMetas.length; j++) {
                            // Adjacent intervals can share a boundary range. The first range of
                            // each interval is skipped if it is the same object that was just
                            // added; for example, [R1,R2] and [R2,R3] give R1, R2, R3.
                            if (j != 0 || i == 0 || ranges.get(ranges.size() - 1) != rangeMetas[j])
                                ranges.add(rangeMetas[j]);
                        }
                    }
                }
            }

            // With no filter, or no usable index filter, every range from the shard key's minimum
            // to its maximum is targeted.
            if (ranges == null)
                ranges = Arrays.asList(col.rangeMap().ranges(shardDesc.minKey(), shardDesc.maxKey()));

            return ranges;
        }

        /**
         * Maps documents to ranges.
         *
         * @param docs Documents to insert.
         * @param col Collection metadata.
         * @return Ranges which will contain this documents if inserted.
         */
        private Collection<GridMongoRangeMetadata> documentsRanges(Collection<GridMongoByteBuffer> docs,
            GridMongoCollectionMetadata col) throws GridException {
            // Keyed by range ID, so five documents falling into two ranges yield two entries.
            Map<Long, GridMongoRangeMetadata> ranges = new HashMap<>(docs.size(), 1.0f);

            for (GridMongoByteBuffer doc : docs) {
                GridMongoRangeMetadata range = ctx.meta().range(GridMongoUtil.UNCOMPRESSED_META, col, doc);

                ranges.put(range.rangeId(), range);
            }

            return ranges.values();
        }

        /**
         * Maps ranges to remote nodes and sends requests.
         *
         * @param ranges Collection for which operation is executed.
         * @param col Collection metadata.
         * @throws GridException In case of an error.
         */
        private void mapAndSend(Collection<GridMongoRangeMetadata> ranges, GridMongoCollectionMetadata col)
            throws GridException {
            assert ranges != null && !ranges.isEmpty();
            assert col != null;

            // Groups range IDs by target node: primaries only, or primaries plus backups for
            // queries that allow backups.
            Map<GridRichNode, GridLongList> mapping = mapping(col, ranges);

            // Upserts and single-node queries must land on exactly one node, because an upsert on
            // several nodes could insert the document more than once.
            if (op.ensureSingleNode() && mapping.size() > 1)
                throw new GridMongoException("Can not identify single target node, must have full shard key " +
                    "in the query.");

            for (Map.Entry<GridRichNode, GridLongList> mapping0 : mapping.entrySet()) {
                GridRichNode node = mapping0.getKey();

                GridLongList rangeIds = mapping0.getValue();

                // Null for an insert when none of the documents falls into this node's ranges;
                // that node gets no command.
                GridMongoCollectionCommand cmd0 = createCommand(rangeIds, col);

                if (cmd0 == null) {
                    if (log.isDebugEnabled())
                        log.debug("Command for node is null (ignoring) [nodeId=" + node.id() + ", rangesIds=" +
                            rangeIds + ", op=" + this + ']');

                    continue;
                }

                // Request IDs come from the same counter as operation IDs, so each request ID is
                // unique on this node.
                rmtCmds.put(idxGen.incrementAndGet(), new RangeRemoteCommand(node.id(), cmd0, op.single()));
            }

            // Sends the new commands; for a single op, this sends at most one.
            sendPending(col);
        }

        /**
         * @param ranges Ranges.
         * @param col Collection metadata.
         * @return Command.
         * @throws GridException In case of an error.
         */
        @Nullable private GridMongoCollectionCommand createCommand(GridLongList ranges, GridMongoCollectionMetadata col)
            throws GridException {
            // Builds the per-node command: a filtered insert, or a fresh copy of the op's command
            // restricted to the given ranges.
            if (op.command().type() == GridMongoCommand.CMD_INSERT)
                return createInsertCommand((InsertOp)op, ranges, col);

            GridMongoCollectionCommand cmd = op.createCommand(col);

            // The range predicate tells the executing node, and later the completion accounting,
            // exactly which ranges this command covers.
            cmd.entryPredicate(new GridMongoRangePredicate(ranges));

            return cmd;
        }

        /**
         * @param op Operation.
         * @param ranges Ranges to filter documents.
         * @param col Collection metadata.
         * @return Command which will contain documents for specified ranges.
         */
        @Nullable private GridMongoCollectionCommand createInsertCommand(InsertOp op, GridLongList ranges,
            GridMongoCollectionMetadata col) throws GridException {
            assert col != null;
            assert ranges != null && !ranges.isEmpty() : "Ranges are invalid: " + ranges;

            GridMongoInsertCommand cmd0 = op.command();

            ArrayList<GridMongoByteBuffer> docs = null;

            GridLongList filteredRanges = null;

            for (GridMongoByteBuffer doc : cmd0.documents()) {
                // Each document's range ID decides whether the document belongs to this node's
                // share.
                long id = ctx.meta().rangeId(GridMongoUtil.UNCOMPRESSED_META, col, doc);

                if (ranges.contains(id)) {
                    if (docs == null) {
                        docs = new ArrayList<>(cmd0.documents().size());

                        filteredRanges = new GridLongList(cmd0.documents().size());
                    }

                    docs.add(doc);

                    // Only ranges that actually received documents are listed. The command's
                    // completion therefore waits only on those, not on every range mapped to the
                    // node.
                    if (!filteredRanges.contains(id))
                        filteredRanges.add(id);
                }
            }

            if (docs != null) {
                GridMongoInsertCommand cmd = new GridMongoInsertCommand(cmd0.collectionId(),
                    cmd0.name(), docs, cmd0.continueOnError());

                cmd.entryPredicate(new GridMongoRangePredicate(filteredRanges));

                return cmd;
            }

            // No documents belong here, so no command is created.
            return null;
        }

        /**
         * @param col Collection metadata.
         * @param ranges Ranges for which need to identify target nodes.
         * @return Mapping between target node and ranges which belong to this node.
         */
        private Map<GridRichNode, GridLongList> mapping(GridMongoCollectionMetadata col,
            Collection<GridMongoRangeMetadata> ranges) {
            // Queries that are not primary-only may read from backups; all other commands go to
            // primaries.
            if (op instanceof QueryOp && !((QueryOp)op).command().primaryOnly())
                return mapToPrimaryAndBackups(col, ranges);

            return ctx.cache().mapRangesToPrimaryNodes(col, ranges);
        }

        /**
         * @param col Collection metadata.
         * @param ranges Ranges for which need to identify target nodes.
         * @return Nodes to request with one nodes having local ranges.
         */
        @SuppressWarnings("unchecked")
        private Map<GridRichNode, GridLongList> mapToPrimaryAndBackups(GridMongoCollectionMetadata col,
            Collection<GridMongoRangeMetadata> ranges) {
            // A greedy cover that prefers the local node, then repeatedly picks the remote node
            // that covers the most uncovered ranges.
            Map<GridRichNode, GridLongList> map = ctx.cache().mapRangesToNodes(col, ranges);

            Map<GridRichNode, GridLongList> res = new HashMap<>(map.size(), 1.0f);

            GridRichNode locNode = localNode();

            // If this node holds any of the ranges, it serves all of them; if it holds every
            // range, no remote node is needed.
            GridLongList locRanges = map.get(locNode);

            GridLongList covered = new GridLongList(ranges.size());

            if (locRanges != null) {
                res.put(locNode, locRanges);

                if (locRanges.size() == ranges.size())
                    return res;

                covered.addAll(locRanges);
            }

            List<QueryNodeShadow> shadows = new ArrayList<>(map.size());

            for (Map.Entry<GridRichNode, GridLongList> e : map.entrySet()) {
                if (!locNode.equals(e.getKey())) {
                    // Each remote node becomes a shadow that tracks how many of its ranges are
                    // still uncovered; nodes with none left are dropped.
                    QueryNodeShadow shadow = new QueryNodeShadow(e.getKey(), e.getValue());

                    shadow.resetCoveredCount(covered);

                    if (shadow.coveredCount() > 0)
                        shadows.add(shadow);
                }
            }

            // Ranges not held locally must be held by some remote node, so at least one shadow
            // remains.
            assert !shadows.isEmpty();

            // Example: ranges {1,2,3,4}, local {1}, A {1,2,3}, B {3,4}. A and B tie at two
            // uncovered ranges and one is picked at random, say A, which gets {2,3}. B drops to
            // one uncovered ({4}) and gets it, so the loop ends.
            while (true) {
                QueryNodeShadow shadow;

                if (shadows.size() > 1) {
                    Collections.sort(shadows, qryNodeShadowCmp);

                    int maxCovered = shadows.get(shadows.size() - 1).coveredCount();

                    assert maxCovered > 0;

                    int fromIdx = 0;

                    // Scans down from the second-to-last entry to find the first index of the
                    // group tied for the maximum. Example: counts [1,2,3,3] give fromIdx 2.
                    for (int i = shadows.size() - 2; i >= 0; i--) {
                        QueryNodeShadow shadow0 = shadows.get(i);

                        if (maxCovered == shadow0.coveredCount())
                            continue;

                        assert maxCovered > shadow0.coveredCount();

                        fromIdx = i + 1;

                        break;
                    }

                    // Pick a random node among those covering the most ranges.
                    int idx = fromIdx == (shadows.size() - 1) ? fromIdx :
                        GridThreadLocalRandom.current().nextInt(fromIdx, shadows.size());

                    // The random pick among tied nodes spreads query load instead of always
                    // choosing the same node.
                    shadow = shadows.get(idx);
                }
                else
                    shadow = shadows.get(0);

                GridLongList ranges0 = new GridLongList();

                GridLongList nodeRanges = shadow.ranges();

                // Only ranges still uncovered are assigned, so no range is queried twice.
                for (int j = 0; j < nodeRanges.size(); j++) {
                    if (!covered.contains(nodeRanges.get(j)))
                        ranges0.add(nodeRanges.get(j));
                }

                assert !ranges0.isEmpty();

                covered.addAll(ranges0);

                res.put(shadow.node(), ranges0);

                // Done once every requested range is assigned.
                if (covered.size() == ranges.size()) {
                    if (log.isDebugEnabled())
                        log.debug("Mapping result for query [res=" + res + ", qry=" + this + ']');

                    return res;
                }

                // A shadow that reaches zero stays at zero (resetCoveredCount returns early) and
                // sorts first, so it is never chosen while others still have ranges.
                for (QueryNodeShadow shadow0 : shadows) {
                    if (shadow0.coveredCount() > 0)
                        shadow0.resetCoveredCount(covered);
                }
            }
        }

        /** {@inheritDoc} */
        @Override boolean onNodeLeft(UUID nodeId, GridMongoCollectionMetadata col) throws GridException {
            // Removes every command aimed at the departed node. Queries fail outright; other ops
            // remap those commands' ranges.
            GridLongList remapRanges = null;

            for (Map.Entry<Long, RangeRemoteCommand> e : rmtCmds.entrySet()) {
                RangeRemoteCommand t = e.getValue();

                if (nodeId.equals(t.nodeId())) {
                    // The second remove decides ownership: a null result means a concurrent
                    // response or remap already took this command.
                    t = rmtCmds.remove(e.getKey()); // Need to check again.

                    if (t != null) {
                        // Returning true makes the op force-finish with this error.
                        if (op.failOnNodeLeave()) {
                            op.err = new GridMongoException("Operation failed due to node leaving: " + nodeId);

                            return true;
                        }

                        remapRanges = GridLongList.addAll(remapRanges, rangeIds(t.command()));
                    }
                }
            }

            // Each orphaned range ID is expanded to the current ranges that replaced it
            // (remapRanges without a filter) and mapped again.
            if (remapRanges != null)
                mapAndSend(remapRanges(null, remapRanges, null, col), col);

            return false;
        }

        /** {@inheritDoc} */
        @Override protected boolean onResponse0(UUID nodeId, GridMongoExecuteResponse res, RangeRemoteCommand rmtCmd)
            throws GridException {
            // Accounts for the ranges in this response, then remaps the moved and split ones, or
            // sends pending commands when there is nothing to remap.
            GridLongList procRanges = res.processedRanges();
            GridLongList movedRanges = res.movedRanges();
            GridLongList splittedRanges = res.splittedRanges();

            // Returns true once the processed, moved and split ranges reported so far cover every
            // range of the command.
            boolean allRes = rmtCmd.onRangesProcessed(procRanges, movedRanges, splittedRanges);

            // A single op with a partial answer waits for the rest before moving on, so it does
            // not send to a second node too early.
            if (!allRes && op.single())
                return false;

            if (allRes) {
                // Removed before any new send, so done() and sendPending no longer see this
                // command.
                rmtCmds.remove(res.requestId()); // Remove before send.

                // A single op releases its guard and remaps the moved and split ranges accumulated
                // over all its partial responses, not just the last one.
                if (op.single()) {
                    singleGuard.set(false);

                    GridTuple2<GridLongList, GridLongList> t = rmtCmd.remapRanges();

                    movedRanges = t.get1();

                    splittedRanges = t.get2();
                }
            }

            // Requires the same collection ID: a dropped and recreated collection with the same
            // name has a new ID and is treated as removed.
            GridMongoCollectionMetadata col = ctx.meta().collection(op.command().name());

            if (col != null && col.id() == op.command().collectionId()) {
                Collection<GridMongoRangeMetadata> remapRanges = null;

                // Moved ranges are resolved to the current ranges that cover them.
                if (movedRanges != null)
                    remapRanges = remapRanges(remapRanges, movedRanges, null, col);

                // For split ranges, the pieces are kept only if they meet the command's shard-key
                // intervals, so pieces the filter excludes are not re-sent.
                if (splittedRanges != null) {
                    List<GridMongoRangeIndex.Range> fltrRanges = null;

                    GridMongoFilter cmdFltr = op.filter();

                    if (cmdFltr != null) {
                        GridMongoIndexedCollection idxCol = ctx.indexing().collection(col.id());

                        // The indexed collection is gone, so the op ends, with an error only for
                        // ops that fail on removal.
                        if (idxCol == null) {
                            if (op.failOnCollectionRemove())
                                op.err = new GridMongoException("Operation failed (collection has been removed): " +
                                    op.cmd.collectionId());

                            return true;
                        }

                        GridMongoRangeIndex.Filter idxFltr = idxCol.shardKey().indexFilter(cmdFltr);

                        if (idxFltr != null)
                            fltrRanges = idxFltr.ranges();
                    }

                    remapRanges = remapRanges(remapRanges, splittedRanges, fltrRanges, col);
                }

                // Remapped ranges get new commands. Otherwise sendPending sends any commands not
                // yet sent; for a single op, that is the next node's command.
                if (remapRanges != null) {
                    assert !remapRanges.isEmpty();

                    mapAndSend(remapRanges, col);
                }
                else
                    sendPending(col);

                return false;
            }
            else {
                // The collection was removed or replaced, so the op ends, with an error only where
                // the op demands it.
                if (op.failOnCollectionRemove())
                    op.err = new GridMongoException("Operation failed (collection has been removed): " +
                        op.cmd.collectionId());

                return true;
            }
        }

        /**
         * Manual range search by ID in current range maps.
         *
         * @param id Range ID.
         * @return Range.
         */
        private GridMongoRangeMetadata findRange(long id) {
            // A linear search over every range collection seen by this op, including the pieces
            // that remapRanges added later.
            for (Collection<GridMongoRangeMetadata> ranges : rangesIdx) {
                for (GridMongoRangeMetadata range : ranges)
                    if (range.rangeId() == id)
                        return range;
            }

            assert false : "Range was not found: " + id;

            return null;
        }

        /**
         * @param remap List of ranges to be remapped.
         * @param splittedRanges Additional ranges (from splitted nodes).
         * @param fltrRanges Filtered ranges.
         * @param col Collection metadata.
         * @return Range list to remap.
         */
        @Nullable private Collection<GridMongoRangeMetadata> remapRanges(
            @Nullable Collection<GridMongoRangeMetadata> remap, GridLongList splittedRanges,
            @Nullable Collection<GridMongoRangeIndex.Range> fltrRanges, GridMongoCollectionMetadata col) {
            assert splittedRanges != null && !splittedRanges.isEmpty();
            assert col != null;

            // Reuses an earlier result, so moved and split ranges end up in one list without
            // duplicates.
            if (remap == null)
                remap = new ArrayList<>(splittedRanges.size() * 2);

            // The list is always an ArrayList, either created here or returned by an earlier call.
            List<GridMongoRangeMetadata> remapAsList = (List<GridMongoRangeMetadata>)remap;

            GridMongoComparator cmp = null;

            for (int i = 0; i < splittedRanges.size(); i++) {
                GridMongoRangeMetadata r = findRange(splittedRanges.get(i));

                assert r != null;

                // Yields the current ranges that replaced range r after a move or split.
                for (GridMongoRangeMetadata r0 : col.rangeMap().rangesForRange(r)) {
                    if (fltrRanges != null) { // Filter out ranges by filter.
                        if (cmp == null)
                            cmp = col.shardKey().comparator();

                        boolean matchFltr = false;

                        for (GridMongoRangeIndex.Range fltrRange : fltrRanges) {
                            GridMongoSearchKey low = fltrRange.lower();
                            GridMongoSearchKey up = fltrRange.upper();

                            // A piece is kept if a bound of some filter interval falls inside it,
                            // or if an unbounded side of the interval meets an unbounded side of
                            // the piece.
                            if (((low == null && r0.lowerUnbounded()) || (low != null && r0.belongs(low, cmp))) ||
                                ((up == null && r0.upperUnbounded()) || (up != null && r0.belongs(up, cmp)))) {
                                matchFltr = true;

                                break;
                            }
                        }

                        if (!matchFltr)
                            continue;
                    }

                    boolean found = false;

                    // Duplicates are checked by range ID, because two moved or split ranges can
                    // resolve to the same current range.
                    for (int j = 0; j < remapAsList.size(); j++) {
                        if (remapAsList.get(j).rangeId() == r0.rangeId()) {
                            found = true;

                            break;
                        }
                    }

                    if (!found) {
                        remap.add(r0);

                        // New pieces are recorded so that later responses naming them can be
                        // resolved by findRange.
                        rangesIdx.add(Collections.singleton(r0));
                    }
                }
            }

            return remap;
        }

        /** {@inheritDoc} */
        @Override protected GridMongoCommand copyCommand(RangeRemoteCommand rmtCmd, GridMongoCollectionMetadata col)
            throws GridException {
            // Builds the local copy for sendCommand, then reuses the original predicate so the
            // copy targets exactly the same ranges.
            GridMongoCollectionCommand cmd = createCommand(rangeIds(rmtCmd.command()), col);

            cmd.entryPredicate(rmtCmd.command().entryPredicate());

            return cmd;
        }

        /** {@inheritDoc} */
        @Override protected void resendFailed(Collection<RangeRemoteCommand> failed,
            GridMongoCollectionMetadata col) throws GridException {
            Collection<GridMongoRangeMetadata> remap = new ArrayList<>();

            // Failed commands are turned back into range metadata and mapped again against current
            // ownership.
            for (RangeRemoteCommand rmtCmd : failed) {
                GridLongList r = rangeIds(rmtCmd.command());

                for (int i = 0; i < r.size(); i++)
                    remap.add(findRange(r.get(i)));
            }

            assert !remap.isEmpty();

            mapAndSend(remap, col);
        }
    }

    /**
     * @param cmd Collection command.
     * @return Range IDs.
     */
    private static GridLongList rangeIds(GridMongoCollectionCommand cmd) {
        // Assumes that the entry predicate is a range predicate, which holds for every command
        // this class builds.
        return ((GridMongoRangePredicate)cmd.entryPredicate()).rangeIds();
    }

    /**
     * Operation which will be finished only when specified command is executed (particular implementations
     * will contains specific additional information).
     */
    private abstract class DistributedOp<T extends GridMongoCollectionCommand, R> {
        /** Unique ID. */
        private final long id;

        /** Initial command. */
        private final T cmd;

        /**
         * Set at the start of init0. tryFinish requires it so that an op cannot finish before its
         * commands have been created.
         */
        private volatile boolean mapped;

        /**
         * Read by readLock after taking the read lock; written in finish while the write lock is
         * held.
         */
        private volatile boolean finished;

        /** Execution modification lock. */
        private final ReadWriteLock lock = new ReentrantReadWriteLock();

        /** Executor. */
        private final DistributedOpExecutor exec;

        /** Final result. */
        private final GridFutureAdapter<R> fut;

        /** Execution error. */
        protected volatile Throwable err;

        /** Collection metadata. */
        private final GridMongoCollectionMetadata col;

        /**
         * @param id Unique ID.
         * @param col Collection metadata.
         * @param cmd Command.
         * @param fut Final future (to be completed when commands are executed).
         * @throws GridException In case of an error during initialization.
         */
        protected DistributedOp(long id, GridMongoCollectionMetadata col, T cmd, GridFutureAdapter<R> fut)
            throws GridException {
            assert fut != null;

            this.id = id;
            // The collection metadata is replaced by a version that has a shard key, because
            // mapping needs it to resolve ranges.
            this.col = ctx.meta().ensureShardKey(col, true);
            this.cmd = cmd;
            this.fut = fut;

            // Both hashed and range shard keys use the range executor.
            if (this.col.shardKey().hashed())
                exec = new RangeOpExecutor(this);
            else
                exec = new RangeOpExecutor(this);
        }

        /**
         * @return Unique operation ID.
         */
        long id() {
            return id;
        }

        /**
         * @return Command.
         */
        T command() {
            return cmd;
        }

        /**
         * Finishes current operation and notifies await future about complete.
         */
        @SuppressWarnings("NonAtomicOperationOnVolatileField")
        void finish() {
            // The guarded remove makes completion happen once, even if finish runs several times.
            finished = true;

            if (ops.remove(id(), this)) {
                // Completes the client future with the op's result (cursor keys for queries) and
                // its error, if any.
                fut.onDone(result(), error());

                if (log.isDebugEnabled())
                    log.debug("Finished command: " + this);
            }
        }

        /**
         * @return Final operation result (null by default if not overlapped by subclass).
         */
        @Nullable protected R result() {
            return null;
        }

        /**
         * @return Current execution error.
         */
        @Nullable protected Throwable error() {
            return err;
        }

        /**
         * @return Value of {@code true} if this operation is already finished.
         */
        boolean finished() {
            return finished;
        }

        /**
         * Marks operation as mapped; operation can not finish until then.
         */
        void onMapped() {
            mapped = true;
        }

        /**
         * @return Value of {@code true} if operation has been mapped.
         */
        boolean mapped() {
            return mapped;
        }

        /**
         * @return Value of {@code true} if operations must fail if some node has left.
         */
        boolean failOnNodeLeave() {
            return false;
        }

        /**
         * @return Value of {@code true} if operations must fail if collection has been removed.
         */
        boolean failOnCollectionRemove() {
            return false;
        }

        /**
         * @return Value of {@code true} if operation can continue when unique violation occurs.
         */
        boolean continueOnError() {
            return false;
        }

        /**
         * Attempts to acquire read lock. In case of success {@link #readUnlock()}
         * must be called to release acquired read lock.
         *
         * @return {@code False} if operation is already finished.
         */
        boolean readLock() {
            // Readers process responses and node-left events. finish runs only under the write
            // lock, so it cannot run in the middle of that processing. Once an op is finished,
            // readLock fails.
            lock.readLock().lock();

            if (finished) {
                lock.readLock().unlock();

                return false;
            }

            return true;
        }

        /**
         * Release read lock previously acquired by {@link #readLock()}.
         */
        void readUnlock() {
            lock.readLock().unlock();
        }

        /**
         * Acquire write lock.
         */
        void writeLock() {
            lock.writeLock().lock();
        }

        /**
         * Attempt to acquire write lock.
         */
        boolean tryWriteLock() {
            return lock.writeLock().tryLock();
        }

        /**
         * Release write lock acquired by {@link #writeLock()} or {@link #tryWriteLock()}.
         */
        void writeUnlock() {
            lock.writeLock().unlock();
        }

        /**
         * Tries to finish current operation and notifies await future about complete.
         */
        void tryFinish() {
            if (log.isDebugEnabled())
                log.debug("Trying to finish command: " + this);

            // The cheap checks come first. If another thread holds the read lock, tryWriteLock
            // fails, and that thread calls tryFinish itself after unlocking. done() is checked
            // again under the lock.
            if (mapped() && exec.done() && tryWriteLock()) {
                try {
                    if (exec.done())
                        finish();
                }
                finally {
                    writeUnlock();
                }
            }
        }

        /**
         * Forcibly finishes current operation (due to cancellation or non-ignorable error).
         */
        void forceFinish() {
            // Blocks until in-flight readers release the lock, then finishes regardless of
            // outstanding commands.
            writeLock();

            try {
                finish();
            }
            finally {
                writeUnlock();
            }
        }

        /**
         * Forcibly finishes current operation (due to cancellation).
         */
        void cancel() {
            // Sets the error before finishing so the client future fails instead of succeeding.
            err = new GridException("Operation has been cancelled due to system stop: " + this);

            forceFinish();
        }

        /**
         * Initializes current operation on this node.
         */
        void init() {
            // The read lock is held across init0. Early responses (from local execution) can run
            // alongside it, but none can finish the op until mapping is complete.
            boolean b = readLock();

            boolean forceFinish = false;

            try {
                assert b;

                init0();
            }
            catch (GridException | GridMongoRuntimeException e) {
                if (log.isDebugEnabled())
                    log.debug("Failed to send messages: " + e.getMessage());

                err = e;

                forceFinish = true;
            }
            finally {
                readUnlock();
            }

            // Finishing happens after the read lock is released, because the write lock could not
            // be taken while holding it.
            if (forceFinish) // Need to finish existing operation and notify client.
                forceFinish();
            else
                tryFinish();
        }

        /**
         * {@link #init()} specific implementation.
         *
         * @throws GridException In case of an error.
         */
        private void init0() throws GridException {
            // mapped is set before commands are registered. A premature finish is still blocked,
            // because finishing needs the write lock that this init's read lock excludes.
            onMapped();

            // Inserts, updates (for upsert) and queries may create the indexed collection; deletes
            // only look it up.
            GridMongoIndexedCollection idxCol = isCreate() ?
                ctx.indexing().createCollectionIfAbsent(col.id(), col.compress()) :
                ctx.indexing().collection(col.id());

            // With no collection, the op has no commands and finishes empty, carrying an error
            // only when failOnCollectionRemove is set.
            if (idxCol == null) {
                if (failOnCollectionRemove())
                    err = new GridMongoException("Operation failed (collection has been removed): " + cmd.collectionId());

                return;
            }

            exec.start(col, idxCol);
        }

        /**
         * Filter specific for current operation.
         *
         * @return Filter.
         */
        @Nullable protected GridMongoFilter filter() {
            return null;
        }

        /**
         * @return Value of {@code true} if collection must be created, if it does not exists.
         */
        abstract boolean isCreate();

        /**
         * @return Value of {@code true} is operation must be ensured that it will be executed only on single node.
         */
        boolean ensureSingleNode() {
            return false;
        }

        /**
         * Creates a command which can be sent.
         *
         * @param col Collection metadata.
         * @return Command to send to remote nodes.
         */
        abstract T createCommand(GridMongoCollectionMetadata col);

        /**
         * @param nodeId Failed node ID.
         */
        void onNodeLeft(UUID nodeId) {
            if (!readLock()) {
                if (log.isDebugEnabled())
                    log.debug("Ignoring node left event (operation finished) [nodeId=" + nodeId + ", op=" + this + ']');

                return;
            }

            boolean forceFinish = false;

            try {
                // The collection is checked by name and ID, so a replaced collection counts as
                // removed.
                GridMongoCollectionMetadata col = ctx.meta().collection(command().name());

                if (col == null || col.id() != command().collectionId()) {
                    if (failOnCollectionRemove())
                        err = new GridMongoException("Operation failed (collection has been removed): " + cmd.collectionId());

                    forceFinish = true;
                }

                if (!forceFinish) {
                    // The executor either remaps the departed node's ranges (returns false) or
                    // says the op must end now.
                    forceFinish = exec.onNodeLeft(nodeId, col);
                }
            }
            catch (GridException | GridMongoRuntimeException e) {
                if (log.isDebugEnabled())
                    log.debug("Failed to send messages: " + e.getMessage());

                err = new GridMongoException("Operation failed.", e);

                forceFinish = true;
            }
            finally {
                readUnlock();
            }

            if (forceFinish) // Need to finish existing operation and notify client.
                forceFinish();
            else
                tryFinish();
        }

        /**
         * Incorporates a single response of an executed remote command.
         *
         * @param nodeId Node ID.
         * @param res Response.
         */
        void onResponse(UUID nodeId, GridMongoExecuteResponse res) {
            if (!readLock()) {
                if (log.isDebugEnabled())
                    log.debug("Ignoring response (operation finished) [nodeId=" + nodeId + ", op=" + this + ']');

                return;
            }

            boolean forceFinish = false;

            try {
                if (log.isDebugEnabled())
                    log.debug("Processing operation response [op=" + this + ", res=" + res + ']');

                // The subclass hook runs before range accounting; QueryOp records cursor keys
                // here, before the op can finish.
                onResponse0(nodeId, res);

                forceFinish = exec.onResponse(nodeId, res);
            }
            catch (GridException | GridMongoRuntimeException e) {
                if (log.isDebugEnabled())
                    log.debug("Failed to send messages: " + e.getMessage());

                err = new GridMongoException("Operation failed.", e);

                forceFinish = true;
            }
            finally {
                readUnlock();

                // Runs in the finally block after the read lock is released, so a response that
                // threw still triggers the finish decision.
                if (forceFinish) // Need to finish existing operation and notify client.
                    forceFinish();
                else
                    tryFinish();
            }
        }

        /**
         * Process a single response in subclasses.
         *
         * @param nodeId Node ID.
         * @param res Response.
         */
        void onResponse0(UUID nodeId, GridMongoExecuteResponse res) {
            // No-op.
        }

        /**
         * Blocks until operation terminates.
         */
        public void await() {
            try {
                // Only blocks; failures of the op are logged at debug level and not rethrown.
                fut.get();
            }
            catch (GridException e) {
                if (log.isDebugEnabled())
                    log.debug("Error while awaiting operation termination: " + e);
            }
        }

        /**
         * @return Value of {@code true} if command must be executed on a single node.
         */
        abstract boolean single();

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(DistributedOp.class, this);
        }
    }

    /**
     * Delete operation.
     */
    private class DeleteOp extends DistributedOp<GridMongoDeleteCommand, Void> {
        /**
         * @param id Unique ID.
         * @param col Collection metadata.
         * @param cmd Command.
         * @param fut Final future (to be completed when commands are executed).
         * @throws GridException In case of an error.
         */
        private DeleteOp(long id, GridMongoCollectionMetadata col, GridMongoDeleteCommand cmd,
            GridFutureAdapter<Void> fut) throws GridException {
            super(id, col, cmd, fut);
        }

        /** {@inheritDoc} */
        @Override protected GridMongoFilter filter() {
            return command().filter();
        }

        /** {@inheritDoc} */
        @Override GridMongoDeleteCommand createCommand(GridMongoCollectionMetadata col) {
            GridMongoDeleteCommand cmd0 = command();

            // Fresh command without a range predicate; createCommand in the executor adds the
            // predicate for each node.
            return new GridMongoDeleteCommand(cmd0.collectionId(), cmd0.name(), cmd0.filter(), single());
        }

        /** {@inheritDoc} */
        @Override boolean isCreate() {
            return false;
        }

        /** {@inheritDoc} */
        @Override boolean single() {
            return command().single();
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(DeleteOp.class, this, super.toString());
        }
    }

    /**
     * Update operation.
     */
    private class UpdateOp extends DistributedOp<GridMongoUpdateCommand, Void> {
        /**
         * @param id Unique ID.
         * @param col Collection metadata.
         * @param cmd Command.
         * @param fut Final future (to be completed when commands are executed).
         * @throws GridException In case of an error.
         */
        protected UpdateOp(long id, GridMongoCollectionMetadata col, GridMongoUpdateCommand cmd,
            GridFutureAdapter<Void> fut) throws GridException {
            super(id, col, cmd, fut);
        }

        /** {@inheritDoc} */
        @Override protected GridMongoFilter filter() {
            return command().filter();
        }

        /** {@inheritDoc} */
        @Override boolean isCreate() {
            return true; // Collection must be created for upsert operations.
        }

        /** {@inheritDoc} */
        @Override GridMongoUpdateCommand createCommand(GridMongoCollectionMetadata col) {
            GridMongoUpdateCommand cmd0 = command();

            // Copies every update field; the executor then restricts the copy to each node's
            // ranges.
            return new GridMongoUpdateCommand(cmd0.collectionId(), cmd0.name(), cmd0.filter(), cmd0.transformers(),
                cmd0.queryDocument(), cmd0.document(), cmd0.upsert(), cmd0.multiUpdate());
        }

        /** {@inheritDoc} */
        @Override boolean ensureSingleNode() {
            // An upsert must be sent to exactly one node (enforced in mapAndSend).
            return command().upsert();
        }

        /** {@inheritDoc} */
        @Override boolean single() {
            // A non-multi update changes at most one document, so its nodes are tried one at a
            // time.
            return !command().multiUpdate();
        }
    }

    /**
     * Insert operation.
     */
    private class InsertOp extends DistributedOp<GridMongoInsertCommand, Void> {
        /**
         * @param id Unique ID.
         * @param col Collection metadata.
         * @param cmd Command.
         * @param fut Final future (to be completed when commands are executed).
         * @throws GridException In case of an error.
         */
        private InsertOp(long id, GridMongoCollectionMetadata col, GridMongoInsertCommand cmd,
            GridFutureAdapter<Void> fut) throws GridException {
            super(id, col, cmd, fut);
        }

        /** {@inheritDoc} */
        @Override GridMongoInsertCommand createCommand(GridMongoCollectionMetadata col) {
            GridMongoInsertCommand cmd = command();

            // Per-node insert commands are built by createInsertCommand instead; this copy is used
            // by the generic path.
            return new GridMongoInsertCommand(cmd.collectionId(), cmd.name(), cmd.documents(), cmd.continueOnError());
        }

        /** {@inheritDoc} */
        @Override boolean isCreate() {
            return true;
        }

        /** {@inheritDoc} */
        @Override boolean single() {
            // Inserts send to every node holding target ranges at once.
            return false;
        }

        /** {@inheritDoc} */
        @Override boolean continueOnError() {
            // With continue-on-error, one node's failure does not end the op (see
            // DistributedOpExecutor.onResponse).
            return command().continueOnError();
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(InsertOp.class, this, super.toString());
        }
    }

    /**
     * Query operation.
     */
    private class QueryOp extends DistributedOp<GridMongoAbstractQueryCommand, Collection<CursorKey>> {
        /**
         * Keys of the nodes that opened a cursor for this query. The collection becomes the op's
         * result, which AbstractDistributedCursor.init reads when the future completes.
         */
        private final Collection<CursorKey> cursIds = new ConcurrentLinkedDeque<>();

        /**
         * The remote part of the aggregate, built into every per-node query command.
         */
        private final GridMongoAggregate rmtAggr;

        /**
         * @param id Unique ID.
         * @param col Collection metadata.
         * @param cmd Command.
         * @param rmtAggr Aggregate for remote nodes or {@code null} if no aggregation is needed.
         * @param fut Final future (to be completed when commands are executed).
         * @throws GridException In case of an error.
         */
        private QueryOp(long id, GridMongoCollectionMetadata col, GridMongoAbstractQueryCommand cmd,
            GridMongoAggregate rmtAggr, GridFutureAdapter<Collection<CursorKey>> fut) throws GridException {
            super(id, col, cmd, fut);

            this.rmtAggr = rmtAggr;
        }

        /** {@inheritDoc} */
        @Override protected GridMongoFilter filter() {
            return command().filter();
        }

        /** {@inheritDoc} */
        @Override GridMongoAbstractQueryCommand createCommand(GridMongoCollectionMetadata col) {
            GridMongoAbstractQueryCommand cmd0 = command();

            // Each node runs the query with the remote part of the aggregate applied.
            GridMongoAbstractQueryCommand cmd = cmd0.createCommand(rmtAggr);

            cmd.collectionId(cmd0.collectionId());

            return cmd;
        }

        /** {@inheritDoc} */
        @Override void onResponse0(UUID nodeId, GridMongoExecuteResponse res) {
            super.onResponse0(nodeId, res);

            if (log.isDebugEnabled())
                log.debug("Query operation on response [op=" + this + ", res=" + res + ']');

            // processed is true only when the serving node kept a cursor (the query closure
            // returned 1), so only those nodes will send pages.
            if (res.processed())
                cursIds.add(new CursorKey(nodeId, res.operationId(), res.requestId()));
        }

        /** {@inheritDoc} */
        @Override @Nullable protected Collection<CursorKey> result() {
            return cursIds;
        }

        /** {@inheritDoc} */
        @Override boolean isCreate() {
            return true;
        }

        /** {@inheritDoc} */
        @Override boolean single() {
            return command().single();
        }

        /** {@inheritDoc} */
        @Override boolean failOnCollectionRemove() {
            // A query cannot continue meaningfully over a dropped collection or after losing a
            // node partway through, so both cases fail it.
            return true;
        }

        /** {@inheritDoc} */
        @Override boolean failOnNodeLeave() {
            return true;
        }

        /** {@inheritDoc} */
        @Override boolean ensureSingleNode() {
            // Whether the query must hit a single node comes from the command itself.
            return command().ensureSingleNode();
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(QueryOp.class, this, super.toString());
        }
    }

    /**
     * No need for this to be thread-safe.
     */
    private static class QueryNodeShadow {
        /** Original node. */
        private final GridRichNode node;

        /** Ranges to query. */
        private final GridLongList ranges;

        /** Number of not covered ranges. */
        private int coveredCnt = -1;

        /**
         * @param node Original node.
         * @param ranges Ranges to query.
         */
        private QueryNodeShadow(GridRichNode node, GridLongList ranges) {
            // Used only inside one mapToPrimaryAndBackups call, on one thread.
            this.node = node;
            this.ranges = ranges;
        }

        /**
         * Resets number of non-covered ranges.
         */
        void resetCoveredCount(GridLongList covered) {
            // coveredCnt counts this node's ranges that are not yet in covered. It is -1 before
            // the first call, and once zero it stays zero. Example: ranges {2,3} with covered
            // {1,2} give 1.
            assert covered != null;

            if (coveredCnt == 0)
                return;

            // With nothing covered yet, all of this node's ranges count.
            if (covered.isEmpty()) {
                coveredCnt = ranges.size();

                return;
            }

            int coveredCnt0 = 0;

            for (int i = 0; i < ranges.size(); i++) {
                if (!covered.contains(ranges.get(i)))
                    coveredCnt0++;
            }

            // Coverage only grows, so the count can only fall.
            assert coveredCnt0 <= coveredCnt || coveredCnt == -1;

            coveredCnt = coveredCnt0;
        }

        /**
         * @return Original node.
         */
        GridRichNode node() {
            return node;
        }

        /**
         * @return Ranges.
         */
        GridLongList ranges() {
            return ranges;
        }

        /**
         * @return Non-covered ranges count.
         */
        int coveredCount() {
            return coveredCnt;
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(QueryNodeShadow.class, this);
        }
    }

    /**
     * Helper wrapper for commands sent to remote nodes.
     */
    private static abstract class RemoteCommand {
        /** Node ID. */
        protected final UUID nodeId;

        /** Command. */
        protected final GridMongoCollectionCommand cmd;

        /** Value of {@code true} if this is a single operation. */
        protected final boolean single;

        /** Send guard (only the first of parallel requests will be sent). */
        private final AtomicBoolean sentGuard = new AtomicBoolean();

        /**
         * @param nodeId Node ID.
         * @param cmd Actual command for execution.
         */
        RemoteCommand(UUID nodeId, GridMongoCollectionCommand cmd, boolean single) {
            // Pairs a command with its target node; the single flag decides whether partial range
            // results are accumulated for later remapping.
            this.nodeId = nodeId;
            this.cmd = cmd;
            this.single = single;
        }

        /**
         * @return Node ID.
         */
        UUID nodeId() {
            return nodeId;
        }

        /**
         * @return Actual command for execution.
         */
        GridMongoCollectionCommand command() {
            return cmd;
        }

        /**
         * Sets value of {@code true} if this command was sent or tried to be sent.
         *
         * @return Value of {@code true} if it is possible to send this request.
         */
        boolean onSend() {
            // Only the first caller gets true, so concurrent sendPending calls cannot send the
            // same command twice.
            return sentGuard.compareAndSet(false, true);
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(RemoteCommand.class, this);
        }
    }

    /**
     * Remote command split on ranges.
     */
    private static class RangeRemoteCommand extends RemoteCommand {
        /** Ranges for which this node was requested. */
        private final GridLongList allRanges;

        /** Moved ranges (for single operations). */
        private GridLongList movedRanges;

        /** Splitted ranges (for single operations). */
        private GridLongList splittedRanges;

        /**
         * @param nodeId Node ID.
         * @param cmd Actual command for execution.
         */
        private RangeRemoteCommand(UUID nodeId, GridMongoCollectionCommand cmd, boolean single) {
            // Starts with no ranges accounted for; responses add to allRanges until it contains
            // every range of the command.
            super(nodeId, cmd, single);

            // Sized to the command's range count, but empty at first.
            allRanges = new GridLongList(rangeIds(cmd).size());
        }

        /**
         * @return IDs of ranges for which this node was requested.
         */
        GridLongList rangesIds() {
            return allRanges;
        }

        /**
         * @param procRanges Processed ranges.
         * @param movedRanges Moved ranges.
         * @param splittedRanges Splitted ranges.
         * @return Value of {@code true} if all ranges for remote command are processed (moved or splitted).
         */
        synchronized boolean onRangesProcessed(@Nullable GridLongList procRanges, @Nullable GridLongList movedRanges,
            @Nullable GridLongList splittedRanges) {
            // Synchronized because the moved, split and main responses for one command can arrive
            // on different threads.
            if (procRanges != null)
                allRanges.addAll(procRanges);

            if (movedRanges != null) {
                allRanges.addAll(movedRanges);

                // Only single ops keep the moved list, because their remapping is delayed until
                // the command is complete.
                if (single)
                    this.movedRanges = GridLongList.addAll(this.movedRanges, movedRanges);
            }

            if (splittedRanges != null) {
                allRanges.addAll(splittedRanges);

                if (single)
                    this.splittedRanges = GridLongList.addAll(this.splittedRanges, splittedRanges);
            }

            // Example: command ranges {5,7}; a moved response reports {5} (false), then the main
            // response reports {7} processed (true).
            return allRanges.containsAll(rangeIds(cmd));
        }

        /**
         * @return Remapped ranges (from single operations).
         */
        synchronized GridTuple2<GridLongList, GridLongList> remapRanges() {
            // Returns the moved and split ranges collected from all of a single op's partial
            // responses.
            assert single;

            return F.t(movedRanges, splittedRanges);
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(RangeRemoteCommand.class, this);
        }
    }

    /**
     * Abstract super class for any cursor which requests another nodes for data.
     */
    private abstract class AbstractDistributedCursor extends GridMongoCursor<GridMongoDocument> {
        /**
         * Remote cursors that may still send pages. Once this is empty after init, the query is
         * finished.
         */
        @GridToStringInclude
        private final Collection<CursorKey> cursIds = new GridConcurrentHashSet<>();

        /**
         * Keys whose last page has arrived. This stops a late merge or response from adding them
         * back to cursIds.
         */
        @GridToStringInclude
        private final Collection<CursorKey> rmvCursIds = new GridConcurrentHashSet<>();

        /**
         * Also the key in distCursors and part of the page reply topic.
         */
        protected final long opId;

        private final GridMongoAbstractQueryCommand cmd;

        /**
         * Set by failed pages, a lost node or a failed send. Readers check it after each page they
         * take.
         */
        protected volatile Throwable err;

        /**
         * Set once the op's cursor list has been merged. Until then, an empty cursIds does not
         * mean the query is done.
         */
        private volatile boolean inited;

        /**
         * Completed by the QueryOp with the cursor keys of every node that opened a cursor.
         */
        private final GridFutureAdapter<Collection<CursorKey>> fut;

        /**
         * Once set, next() fails; set by onClosed.
         */
        private volatile boolean closed;

        /**
         * Page handling takes the read lock; merging the op result and the final finish take the
         * write lock, so a finish decision never sees a half-applied merge.
         */
        private final GridSpinReadWriteLock resProcLock = new GridSpinReadWriteLock();

        /**
         * Passed to the QueryOp so every node applies the remote part of the aggregate.
         */
        private final GridMongoAggregate rmtAggr;

        /**
         * @param opId Operation ID.
         * @param cmd Query command.
         * @param rmtAggr Aggregate for remote nodes or {@code null} if no aggregation is needed.
         */
        AbstractDistributedCursor(long opId, GridMongoAbstractQueryCommand cmd, GridMongoAggregate rmtAggr) {
            this.fut = new GridFutureAdapter<>(ctx.kernal());

            this.opId = opId;
            this.cmd = cmd;
            this.rmtAggr = rmtAggr;
        }

        /**
         * Registers itself and initializes the query.
         *
         * @throws GridException In case of an error.
         */
        void init(GridMongoCollectionMetadata col) throws GridException {
            // Listener registration, op registration and op start, in an order that lets no early
            // page or response be lost.
            if (log.isDebugEnabled())
                log.debug("Initializing query: " + this);

            // Runs once all execute responses are in. Keys whose last page already arrived are
            // dropped instead of being added back.
            fut.listenAsync(new CI1<GridFuture<Collection<CursorKey>>>() {
                @Override public void apply(GridFuture<Collection<CursorKey>> t) {
                    resProcLock.writeLock();

                    try {
                        try {
                            Collection<CursorKey> cursors = t.get();

                            for (CursorKey cursId : cursors) {
                                if (rmvCursIds.contains(cursId))
                                    cursIds.remove(cursId); // Already removed, avoiding concurrent add here.
                                else
                                    cursIds.add(cursId);
                            }

                            // Called with every cursor key. For the sorted cursor, this releases
                            // the permits that account for how many first pages to expect.
                            onInit(cursors);
                        }
                        catch (GridException | GridMongoRuntimeException e) {
                            // A failed op (such as a lost node or removed collection) fails the
                            // cursor and wakes its reader.
                            err = e;

                            finish();
                        }
                        finally {
                            // Marked inited even on failure. If no remote cursor remains, the
                            // query is finished at once.
                            inited = true;

                            if (cursIds.isEmpty())
                                finish();
                        }
                    }
                    finally {
                        resProcLock.writeUnlock();
                    }
                }
            });

            // Registered before the op starts, so pages pushed right after the execute response
            // reach this cursor. The topic matches the one sendNextPage builds from this node's ID
            // and opId.
            ctx.io().addMessageListener(GridTopic.TOPIC_MONGO.topic("MONGO", ctx.kernal().localNodeId(), opId),
                new GridMessageListener() {
                    @Override public void onMessage(UUID nodeId, Object msg) {
                        if (log.isDebugEnabled())
                            log.debug("Received query response [nodeId=" + nodeId + ", msg=" + msg + ']');

                        onQueryResponse(nodeId, (GridMongoQueryResponse)msg);
                    }
                });

            // The QueryOp's future is the fut listened to above.
            DistributedOp<GridMongoAbstractQueryCommand, Collection<CursorKey>> op = new QueryOp(opId, col, cmd, rmtAggr, fut);

            // Registered before init so responses arriving during init find the op.
            ops.put(opId, op);

            op.init();
        }

        /**
         * @param cursors Cursor IDs created to process remote requests.
         * @throws GridException In case of an error.
         */
        protected abstract void onInit(Collection<CursorKey> cursors) throws GridException;

        /**
         * Common operation finish code.
         */
        protected abstract void finish();

        /**
         * @param nodeId Node ID.
         * @param res Response.
         */
        protected abstract void onResponse0(UUID nodeId, GridMongoQueryResponse res);

        /**
         * @return Next document to be returned by cursor.
         */
        @Nullable protected abstract GridMongoDocument next0() throws GridException;

        /**
         * @param nodeId Node ID.
         * @param res Response.
         */
        void onQueryResponse(UUID nodeId, GridMongoQueryResponse res) {
            // An error page fails the whole query without taking the lock.
            if (res.error() != null) {
                err = res.error();

                finish();

                return;
            }

            resProcLock.readLock();

            try {
                CursorKey key = new CursorKey(nodeId, opId, res.requestId());

                // A last page removes the key for good and records the tombstone; other pages add
                // the key unless it is already tombstoned.
                if (res.last()) {
                    rmvCursIds.add(key);

                    cursIds.remove(key);
                }
                else if (rmvCursIds.contains(key))
                    cursIds.remove(key);
                else
                    cursIds.add(key);

                // The subclass queues the page for its reader.
                onResponse0(nodeId, res);

                if (log.isDebugEnabled())
                    log.debug("After processing response [cursIds=" + cursIds + ", rmvCursIds=" + rmvCursIds +
                        ", inited=" + inited + ']');
            }
            finally {
                resProcLock.readUnlock();
            }

            // The query is complete only after the op result has been merged and no remote cursor
            // remains. finish runs under the write lock so it cannot interleave with that merge.
            if (inited && cursIds.isEmpty()) {
                resProcLock.writeLock();

                try {
                    finish();
                }
                finally {
                    resProcLock.writeUnlock();
                }
            }
        }

        /** {@inheritDoc} */
        @Nullable @Override public GridMongoDocument next() throws GridException {
            // Reading after close fails instead of blocking on a queue that will never fill.
            if (closed)
                throw new GridMongoException("Cursor has been closed: " + this);

            GridMongoDocument next = next0();

            if (log.isDebugEnabled())
                log.debug("Next from distributed cursor [next=" + next + ", cursor=" + this + ']');

            return next;
        }

        /**
         * Requests remote node to send next page.
         *
         * @param key Key.
         * @return {@code True} if cursor represented by the given key has next page and that page was requested.
         */
        protected boolean requestNextPage(CursorKey key) {
            // Local cursors are delivered whole, so a page is never requested from the local node.
            assert !key.nodeId().equals(ctx.kernal().localNodeId());

            // A key missing here has delivered its last page or was never merged, so there is
            // nothing to request.
            if (!cursIds.contains(key)) {
                if (log.isDebugEnabled())
                    log.debug("Node has no more data [cursor=" + this + ", cursorKey=" + key + ']');

                return false;
            }

            try {
                GridMongoQueryRequest req = new GridMongoQueryRequest(opId, key.requestId());

                // Sent on the base topic; the serving node answers with one page on this op's
                // reply topic.
                ctx.io().send(key.nodeId(), GridTopic.TOPIC_MONGO, req, GridIoPolicy.PUBLIC_POOL);

                if (log.isDebugEnabled())
                    log.debug("Sent query request to node [cursorKey=" + key + ", req=" + req + ']');

                return true;
            }
            catch (GridException | GridMongoRuntimeException ex) {
                if (ctx.kernal().discovery().alive(key.nodeId()))
                    U.error(log, "Failed to send request to node: " + key.nodeId(), ex);
                else if (log.isDebugEnabled())
                    log.debug("Node has left: " + key.nodeId());

                // A failed page request fails the query, because pages from that cursor would
                // never arrive.
                err = ex;

                finish();

                return false;
            }
        }

        /** {@inheritDoc} */
        @Override public void close() {
            // The guarded remove makes onClosed run once.
            if (distCursors.remove(opId, this)) {
                if (log.isDebugEnabled())
                    log.debug("Closing distributed cursor: " + this);

                onClosed();
            }
            else if (log.isDebugEnabled())
                log.debug("Distributed cursor was already closed: " + this);
        }

        /**
         * Finish execution (when cursor is closed or aggregation is complete).
         */
        public void onClosed() {
            // Stops receiving pages, tells the serving nodes to close their cursors, then wakes
            // any reader.
            ctx.io().removeMessageListener(GridTopic.TOPIC_MONGO.topic("MONGO", ctx.kernal().localNodeId(), opId));

            // Waits for the op result to learn which nodes opened cursors, so a cursor created
            // after close is still told to close.
            fut.listenAsync(new CI1<GridFuture<Collection<CursorKey>>>() {
                @Override public void apply(GridFuture<Collection<CursorKey>> f) {
                    // Request ID -1 with the finished flag closes every cursor the op holds on the
                    // receiving node.
                    GridMongoQueryRequest req = new GridMongoQueryRequest(opId, -1);

                    req.finished(true);

                    try {
                        for (CursorKey key : f.get()) {
                            try {
                                ctx.io().send(key.nodeId(), GridTopic.TOPIC_MONGO, req, GridIoPolicy.PUBLIC_POOL);
                            }
                            catch (GridException e) {
                                if (ctx.kernal().discovery().node(key.nodeId()) != null) {
                                    U.error(log, "Failed to send message to remote node [nodeId=" + key.nodeId() +
                                        ", msg=" + req + ']', e);
                                }
                                else if (log.isDebugEnabled())
                                    log.debug("Failed to send message to remote node (ignoring) [nodeId=" +
                                        key.nodeId() + ", msg=" + req + ']');
                            }
                        }
                    }
                    catch (GridException e) {
                        // Without a cursor list, the close request is broadcast to every Mongo
                        // node; nodes that hold nothing for this op just record the finished pair.
                        if (log.isDebugEnabled())
                            log.debug("Mapping finished with error (will broadcast message): " + e.getMessage());

                        for (GridNode node : ctx.kernal().discovery().allNodes()) {
                            if (ctx.isMongoNode(node)) {
                                try {
                                    ctx.io().send(node, GridTopic.TOPIC_MONGO, req, GridIoPolicy.PUBLIC_POOL);
                                }
                                catch (GridException ex) {
                                    if (ctx.kernal().discovery().node(node.id()) != null) {
                                        U.error(log, "Failed to send message to remote node [nodeId=" + node.id() +
                                            ", msg=" + req + ']', ex);
                                    }
                                    else if (log.isDebugEnabled())
                                        log.debug("Failed to send message to remote node (ignoring) [nodeId=" +
                                            node.id() + ", msg=" + req + ']');
                                }
                            }
                        }
                    }
                }
            });

            // Set before finish, so any later next() fails.
            closed = true; // No more processing allowed.

            finish(); // Internal finish.
        }

        /**
         * @param nodeId Node ID.
         */
        void onNodeLeft(UUID nodeId) {
            // A departure matters only if that node still owes pages (its key is present and not
            // tombstoned).
            boolean found = false;

            for (CursorKey cursId : cursIds) {
                if (nodeId.equals(cursId.nodeId()) && !rmvCursIds.contains(cursId)) {
                    found = true;

                    break;
                }
            }

            if (found) {
                if (log.isDebugEnabled())
                    log.debug("Failing query because remote node left: " + nodeId);

                // The query is failed rather than remapped, because pages already read cannot be
                // re-requested from another node.
                err = new GridMongoException("Query failed since remote node left the grid: " + nodeId);

                finish();
            }
        }

        /** {@inheritDoc} */
        @Override public String toString() {
            return S.toString(AbstractDistributedCursor.class, this);
        }
    }

    /**
     * Cursor returned for distributed queries.
     */
    private class DistributedCursor extends AbstractDistributedCursor {
        /**
         * Pages in arrival order, each tagged with the key of the cursor that sent it; DUMMY ends
         * the stream.
         */
        private final LinkedBlockingQueue<GridTuple2<CursorKey, GridMongoCursor<GridMongoDocument>>> q =
            new LinkedBlockingQueue<>();

        /**
         * Cleared once DUMMY is read, so later calls return null without blocking.
         */
        private boolean hasNext = true;

        /**
         * The page currently being read; it is closed once drained.
         */
        private GridMongoCursor<GridMongoDocument> curPageCursor;

        /**
         * @param opId Operation ID.
         * @param cmd Query command.
         * @param rmtAggr Aggregate for remote nodes or {@code null} if no aggregation is needed.
         */
        DistributedCursor(long opId, GridMongoAbstractQueryCommand cmd, GridMongoAggregate rmtAggr) {
            super(opId, cmd, rmtAggr);
        }

        /** {@inheritDoc} */
        @Override protected void finish() {
            // Several finish calls may queue several DUMMY entries; the reader stops at the first
            // one.
            q.add(DUMMY);
        }

        /** {@inheritDoc} */
        @Override protected void onResponse0(UUID nodeId, GridMongoQueryResponse res) {
            // A last page without documents is not queued; its key was already removed in
            // onQueryResponse.
            GridMongoCursor<GridMongoDocument> docs = res.documents();

            if (docs != null)
                q.add(F.t(new CursorKey(nodeId, res.operationId(), res.requestId()), docs));
        }

        /** {@inheritDoc} */
        @Override protected void onInit(Collection<CursorKey> ignored) {

        }

        /** {@inheritDoc} */
        @Override protected GridMongoDocument next0() throws GridException {
            // Returns documents from the current page; when it runs out, blocks for the next page
            // or DUMMY.
            if (!hasNext)
                return null;

            while (true) {
                GridMongoDocument next;

                if (curPageCursor == null || (next = curPageCursor.next()) == null) {
                    try {
                        if (curPageCursor != null)
                            curPageCursor.close();

                        GridTuple2<CursorKey, GridMongoCursor<GridMongoDocument>> t = null;

                        // Waits indefinitely, polling every two seconds, so the wait is visible in
                        // debug logs.
                        while (t == null) {
                            t = q.poll(2, TimeUnit.SECONDS);

                            if (log.isDebugEnabled())
                                log.debug("Polled value from local queue [t=" + t + ", cursor=" + this + ']');
                        }

                        // An error is raised even if a valid page arrived, so a failed query never
                        // returns partial results unnoticed.
                        Throwable err0 = err;

                        if (err0 != null)
                            throw new GridMongoException("Query has failed.", err0);

                        if (t != DUMMY) {
                            curPageCursor = t.get2();

                            // Each consumed page asks its node for one more. With a prefetch of 3,
                            // each node keeps about three pages queued or in flight.
                            CursorKey k = t.get1();

                            if (k.nodeId().equals(ctx.kernal().localNodeId())) {
                                if (log.isDebugEnabled())
                                    log.debug("Skipping data request send to local node since data is added on first request: " + this);

                                // Local node has the same data, just skip request.
                            }
                            else {
                                // Request data for one more prefetch.
                                requestNextPage(k);
                            }
                        }
                        else {
                            if (log.isDebugEnabled())
                                log.debug("Returning null on DUMMY iterator [cursor=" + this + ']');

                            // The end of the stream is remembered, so later calls return null at
                            // once.
                            hasNext = false;

                            return null;
                        }
                    }
                    catch (InterruptedException e) {
                        // Interrupt status is restored before converting the interruption.
                        Thread.currentThread().interrupt();

                        throw new GridMongoException("Thread has been interrupted.", e);
                    }
                }
                else
                    return next;
            }
        }
    }

    /**
     * Distributed cursor which merges sorted results of remote cursors.
     */
    private class SortedDistributedCursor extends AbstractDistributedCursor {
        /**
         * The semaphore starts this far below zero, so the reader blocks until onInit and all
         * first pages are counted.
         */
        private static final int BLOCKING_PERMITS = 1000000;

        /**
         * One comparable wrapper per remote cursor, kept sorted by current head document once
         * reading starts.
         */
        private final ArrayList<GridMongoSortAggregate.ComparableCursor> sortCursors = new ArrayList<>();

        /**
         * One appendable cursor per CursorKey, created by that cursor's first page.
         */
        private final ConcurrentHashMap<CursorKey, AppendableCursor> appendCursors = new ConcurrentHashMap<>();

        /**
         * Supplies the comparable wrappers that order the remote streams.
         */
        private final GridMongoSortAggregate sort;

        /** Blocks until all remote cursors have arrived. */
        private final Semaphore sem = new Semaphore(-BLOCKING_PERMITS);

        /** Guard so that finish unblocks the reader only once. */
        private final AtomicBoolean finishReleased = new AtomicBoolean();

        /**
         * Read and written only by the reading thread in next0.
         */
        private boolean allArrived;

        /**
         * @param opId Operation ID.
         * @param cmd Query command.
         * @param sort Sort aggregate.
         * @param rmtAggr Remote aggregate.
         */
        SortedDistributedCursor(long opId, GridMongoAbstractQueryCommand cmd, GridMongoAggregate rmtAggr,
            GridMongoSortAggregate sort) {
            super(opId, cmd, rmtAggr);

            assert sort != null;

            this.sort = sort;
        }

        /** {@inheritDoc} */
        @Override protected void onInit(Collection<CursorKey> cursors) throws GridException {
            // Adds 1000000 - n + 1 permits for n cursors. Combined with one permit per first page,
            // the count reaches 1: for n = 3, -1000000 + 3 + 999998 = 1, and acquire succeeds.
            sem.release(BLOCKING_PERMITS - cursors.size() + 1);
        }

        /**
         * Searches for next document in ordered cursor.
         *
         * @param init Do proper sorting or not.
         * @return Next document.
         */
        private GridMongoDocument nextOrderedDocument(boolean init) throws GridException {
            // Merges the remote streams by repeatedly taking from the cursor whose head compares
            // lowest.
            if (sortCursors.isEmpty())
                return null; // No data.

            // On first use, every cursor loads its first document and the list is sorted by those
            // heads.
            if (init) { // Proper cursor sorting.
                for (GridMongoSortAggregate.ComparableCursor c : sortCursors)
                    c.fetchNext(); // Initialize first elements in cursors.

                Collections.sort(sortCursors);
            }

            while (!sortCursors.isEmpty()) {
                GridMongoSortAggregate.ComparableCursor c = sortCursors.get(0);

                GridMongoDocument doc = c.next(); // Fetch next element from first cursor.

                // An exhausted stream is removed and closed.
                if (doc == null) {
                    sortCursors.remove(0);

                    c.close();
                }
                else {
                    // If the head cursor now compares greater than the second, it is removed and
                    // reinserted at its binary-search position, which keeps the list sorted.
                    if (sortCursors.size() > 1 && c.compareTo(sortCursors.get(1)) > 0) {
                        sortCursors.remove(0);

                        // Moving first element to the new position.
                        int pos = Collections.binarySearch(sortCursors, c);

                        // A negative result encodes the insertion point as -(pos) - 1.
                        if (pos < 0)
                            pos = -pos - 1;

                        sortCursors.add(pos, c);
                    }

                    return doc;
                }
            }

            return null;
        }

        /** {@inheritDoc} */
        @Override protected void finish() {
            // Every appendable cursor receives its end marker, so readers blocked on any stream
            // wake up.
            for (AppendableCursor ac : appendCursors.values())
                ac.onLastArrived();

            // Unblocks a reader waiting for first pages that will never arrive.
            if (finishReleased.compareAndSet(false, true))
                sem.release(BLOCKING_PERMITS + 1);
        }

        /** {@inheritDoc} */
        @Override protected void onResponse0(UUID nodeId, GridMongoQueryResponse res) {
            // Handles a page for one remote cursor, creating its appendable stream on the first
            // page.
            GridMongoCursor<GridMongoDocument> docs = res.documents();

            // Even an empty page is added, so a stream with no documents still counts as arrived
            // and then ends.
            if (docs == null)
                docs = GridMongoCursor.empty();

            CursorKey key = new CursorKey(nodeId, res.operationId(), res.requestId());

            AppendableCursor ac = appendCursors.get(key);

            boolean created = false;

            if (ac == null) {
                ac = new AppendableCursor(key);

                // putIfAbsent lets concurrent first pages for the same key create only one stream.
                AppendableCursor old = appendCursors.putIfAbsent(key, ac);

                if (old != null)
                    ac = old;
                else {
                    // sortCursors is a plain list, so additions from response threads are
                    // serialized.
                    synchronized (sortCursors) {
                        sortCursors.add(sort.comparable(ac));

                        created = true;
                    }
                }
            }

            ac.add(docs);

            // One permit per newly arrived remote cursor.
            if (created)
                sem.release();
        }

        /**
         * Wait for all nodes.
         */
        private void awaitAllCursorsArrived() throws GridMongoException {
            // Waits until every expected remote cursor has produced at least one page, or until
            // finish releases 1000001 permits.
            try {
                // Blocks until onInit and all first pages together bring the permits to 1, or until
                // finish releases them.
                sem.acquire();
            }
            catch (InterruptedException e) {
                throw new GridMongoException(e);
            }

            // A query that finished with an error fails here instead of merging partial streams.
            Throwable err0 = err;

            if (err0 != null)
                throw new GridMongoException("Query has failed.", err0);
        }

        /** {@inheritDoc} */
        @Override protected GridMongoDocument next0() throws GridException {
            // The first call waits for all streams and sorts them; later calls only merge.
            if (!allArrived) {
                awaitAllCursorsArrived();

                allArrived = true;

                return nextOrderedDocument(true);
            }

            return nextOrderedDocument(false);
        }

        /**
         * Cursor which can be appended from remote nodes.
         */
        private class AppendableCursor extends GridMongoCursor<GridMongoDocument> {
            /**
             * Pages for one remote cursor in arrival order; DUMMY_CURSOR ends them.
             */
            private final LinkedBlockingQueue<GridMongoCursor<GridMongoDocument>> q = new LinkedBlockingQueue<>();

            private final CursorKey key;

            /**
             * The page currently being read.
             */
            private GridMongoCursor<GridMongoDocument> curPageCursor;

            /**
             * Cleared at DUMMY_CURSOR, so later reads return null without blocking.
             */
            private boolean hasNext = true;

            /**
             * @param key Key of this cursor.
             */
            AppendableCursor(CursorKey key) {
                this.key = key;
            }

            /**
             * Notifies this cursor that it has received the last portion of data.
             */
            public void onLastArrived() {
                // Several finish calls may queue several markers; the first one ends this stream.
                q.add(DUMMY_CURSOR);
            }

            /**
             * Adds next portion of data to cursor.
             *
             * @param cursor Cursor.
             */
            public void add(GridMongoCursor<GridMongoDocument> cursor) {
                // Called from response threads while the merging reader is polling.
                q.add(cursor);
            }

            /** {@inheritDoc} */
            @Nullable @Override public GridMongoDocument next() throws GridException {
                // Same page loop as DistributedCursor, but limited to one remote cursor's pages.
                if (!hasNext)
                    return null;

                while (true) {
                    GridMongoDocument next;

                    if (curPageCursor == null || (next = curPageCursor.next()) == null) {
                        try {
                            if (curPageCursor != null)
                                curPageCursor.close();

                            GridMongoCursor<GridMongoDocument> c = null;

                            while (c == null) {
                                c = q.poll(2, TimeUnit.SECONDS);

                                if (log.isDebugEnabled())
                                    log.debug("Polled value from local queue [t=" + c + ", cursor=" + this + ']');
                            }

                            // An error fails the read even when a page is available.
                            Throwable err0 = err;

                            if (err0 != null)
                                throw new GridMongoException("Query has failed.", err0);

                            if (c != DUMMY_CURSOR) {
                                curPageCursor = c;

                                // Each page taken asks that node for one more, keeping its
                                // prefetch depth.
                                if (key.nodeId().equals(ctx.kernal().localNodeId())) {
                                    if (log.isDebugEnabled())
                                        log.debug("Skipping data request send to local node since data is added on first request: " + this);

                                    // Local node has the same data, just skip request.
                                }
                                else {
                                    // Request data for one more prefetch.
                                    requestNextPage(key);
                                }
                            }
                            else {
                                if (log.isDebugEnabled())
                                    log.debug("Returning null on DUMMY iterator [cursor=" + this + ']');

                                hasNext = false;

                                return null;
                            }
                        }
                        catch (InterruptedException e) {
                            // Interrupt status is restored before converting the interruption.
                            Thread.currentThread().interrupt();

                            throw new GridMongoException("Thread has been interrupted.", e);
                        }
                    }
                    else
                        return next;
                }
            }

            /** {@inheritDoc} */
            @Override public void close() {
                // No-op.
            }
        }
    }

    /**
     * Closes client cursors which were idle longer than cursor timeout.
     */
    private class IdleCursorWorker extends GridWorker {
        /**
         * Creates worker which checks idle cursors every minute.
         */
        IdleCursorWorker() {
            // The thread name identifies this worker in thread dumps.
            super(ctx.kernal().gridName(), "mongo-idle-cursor-worker", log);
        }

        /** {@inheritDoc} */
        @Override protected void body() throws InterruptedException, GridInterruptedException {
            // Checks once a minute, so a cursor can stay open up to a minute past its timeout.
            while (!isCancelled()) {
                U.sleep(60 * 1000L);

                long now = U.currentTimeMillis();

                for (GridMongoClientCursor cursor : clientCursors.values()) {
                    // Example: with a 600000 ms timeout, a cursor last used at t is closed at the
                    // first check after t + 600000.
                    if (cursor.lastUsed() + cursorTimeout < now) {
                        if (log.isDebugEnabled())
                            log.debug("Closing idle cursor: " + cursor);

                        // close also unregisters the cursor, and for distributed queries it tells
                        // the serving nodes to close their cursors.
                        cursor.close();
                    }
                }
            }
        }
    }
}
