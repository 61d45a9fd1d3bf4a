/*
 * Turns each decoded wire-protocol message into a response future by dispatching on its opcode.
 * Reads are parsed into a query command, run remotely to obtain a client cursor, and paged into a
 * response by fetch. Writes are parsed against collection metadata and sent to the remote layer,
 * and their futures are chained to NULL_RES so that success yields a null response while a failure
 * surfaces through get(). Requests aimed at system collections go to the command handler. A
 * GridException thrown along the way becomes a finished, failed future rather than propagating to
 * the caller.
 */
package org.renvano.grid.kernal.processors.mongo.server.wire;

import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoAbstractQueryCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoDeleteCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoInsertCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoUpdateCommand;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoCollectionMetadata;
import org.renvano.grid.kernal.processors.mongo.remote.GridMongoClientCursor;
import org.renvano.grid.kernal.processors.mongo.server.GridMongoSession;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoDeleteRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoGetMoreRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoInsertRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoKillCursorsRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoMessageAdapter;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoMessageHeader;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoQueryRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoResponse;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoUpdateRequest;
import org.renvano.grid.logger.GridLogger;
import org.renvano.grid.typedef.CX1;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.future.GridFinishedFuture;
import org.renvano.grid.util.future.GridFinishedFutureEx;

/**
 * Wire protocol handler implementation.
 */
public class GridMongoWireHandlerImpl implements GridMongoWireHandler {
    /** */
    private static final CX1<GridFuture<?>, GridMongoResponse> NULL_RES = new CX1<GridFuture<?>, GridMongoResponse>() {
        // get() rethrows the failure of the completed write future; on success the write returns
        // no response document, so the mapped value is null.
        @Override public GridMongoResponse applyx(GridFuture<?> e) throws GridException {
            // Rethrow error and return a null for completed future.
            e.get();

            return null;
        }
    };

    /** MongoDB commands handler. */
    private final GridMongoCommandHandler cmdHnd;

    /** Context. */
    private final GridMongoContext ctx;

    /** Logger. */
    private final GridLogger log;

    /**
     * @param cmdHnd Command handler.
     * @param ctx Context.
     */
    public GridMongoWireHandlerImpl(GridMongoCommandHandler cmdHnd, GridMongoContext ctx) {
        this.cmdHnd = cmdHnd;
        this.ctx = ctx;

        log = ctx.kernal().log().getLogger(GridMongoWireHandlerImpl.class);
    }

    /**
     * @param res Result.
     * @return Finished future.
     */
    private static GridFuture<GridMongoResponse> future(GridMongoResponse res) {
        // The response has already been computed synchronously, so it is wrapped in a future that
        // is complete from the start.
        return new GridFinishedFutureEx<>(res);
    }

    /** {@inheritDoc} */
    @Override public GridFuture<GridMongoResponse> onMessage(GridMongoSession ses, GridMongoMessageAdapter msg) {
        // The check avoids building the message string when debug output is off.
        if (log.isDebugEnabled()) {
            log.debug("Received message [ses=" + ses + ", msg=" + msg + ']');
        }

        try {
            // Each cast relies on the decoder having produced the message subclass that matches
            // the opcode in the header.
            switch (msg.header().opCode()) {
                case GridMongoMessageHeader.OP_UPDATE:
                    return update((GridMongoUpdateRequest)msg);

                case GridMongoMessageHeader.OP_INSERT:
                    return insert((GridMongoInsertRequest)msg);

                case GridMongoMessageHeader.OP_QUERY:
                    GridMongoQueryRequest req = (GridMongoQueryRequest)msg;

                    // Index and namespace listings on system collections are answered
                    // synchronously by the command handler and bypass the query parser.
                    if (GridMongoUtil.endsWithSystemIndexes(req.fullCollectionName()))
                        return future(cmdHnd.indexes(req));

                    if (GridMongoUtil.endsWithSystemNamespaces(req.fullCollectionName()))
                        return future(cmdHnd.collections(req));

                    GridMongoAbstractQueryCommand qry ;

                    // For the command namespace the parser may turn the command into a query; a
                    // null result means it is not query-shaped, so the command handler runs it
                    // directly.
                    if (GridMongoUtil.endsWithCmd(req.fullCollectionName())) {
                        qry = ctx.parser().parseCommandQuery(req);

                        if (qry == null)
                            return future(cmdHnd.onCommand(ses, req));

                    } else
                        qry = ctx.parser().parseQuery(req);

                    // The client's numberToReturn is passed through to control page size and
                    // cursor closing in fetch.
                    return query(qry, req.numberToReturn());

                case GridMongoMessageHeader.OP_GET_MORE:
                    return getMore((GridMongoGetMoreRequest)msg);

                case GridMongoMessageHeader.OP_DELETE:
                    return delete((GridMongoDeleteRequest)msg);

                case GridMongoMessageHeader.OP_KILL_CURSORS:
                    return killCursors((GridMongoKillCursorsRequest)msg);

                // An unknown opcode yields a failed future rather than an exception.
                default:
                    return new GridFinishedFutureEx<>(new GridMongoException("Unknown message type: " +
                        msg.header().opCode()));
            }
        }
        catch (GridException e) {
            // A GridException from any branch, such as a parse failure or a forbidden
            // system-collection write, reaches the caller as a failed future.
            return new GridFinishedFutureEx<>(e);
        }
    }

    /**
     * @param qry Query to execute.
     * @param numToRet Number of items to return in portion.
     * @return Future.
     * @throws GridException If failed.
     */
    private GridFuture<GridMongoResponse> query(GridMongoAbstractQueryCommand qry, int numToRet)
        throws GridException {
        // Explain returns the query plan as a single response and never opens a cursor.
        if (qry.explain())
            return new GridFinishedFuture<>(ctx.kernal(), GridMongoUtil.response(ctx.exec().explain(qry)));

        // The remote layer returns a cursor, and fetch takes the first page from it.
        GridMongoClientCursor cursor = ctx.remote().query(qry);

        return new GridFinishedFuture<>(ctx.kernal(), fetch(cursor, numToRet));
    }

    /**
     * @param req Insert request.
     * @return Future.
     * @throws GridException If failed.
     */
    private GridFuture<GridMongoResponse> insert(GridMongoInsertRequest req) throws GridException {
        byte[] colName = req.fullCollectionName();

        // Among system collections, inserts are accepted only for index definitions and stored JS
        // functions, which the command handler processes; in those cases null is returned in place
        // of a future.
        if (GridMongoUtil.systemCollection(req.fullCollectionName())) {
            if (GridMongoUtil.endsWithSystemIndexes(colName)) {
                cmdHnd.createIndex(req);

                return null;
            }

            if (GridMongoUtil.endsWithSystemJs(colName)) {
                cmdHnd.createJsFunction(req);

                return null;
            }

            throw new GridMongoException("Can not insert in system collection.");
        }

        // Inserting into a collection that does not yet exist creates its metadata first.
        GridMongoCollectionMetadata col = ctx.meta().createCollectionIfAbsent(colName);

        GridMongoInsertCommand ins = ctx.parser().parseInsert(col, req);

        // The write future is mapped through NULL_RES, so the caller sees only success or failure.
        return ctx.remote().insert(col, ins).chain(NULL_RES);
    }

    /**
     * @param req Delete message.
     * @return Future.
     * @throws GridException In case of error.
     */
    private GridFuture<GridMongoResponse> delete(GridMongoDeleteRequest req) throws GridException {
        if (GridMongoUtil.systemCollection(req.fullCollectionName()))
            throw new GridMongoException("Can not delete from system collection.");

        // Deleting from a collection with no metadata does nothing and returns null.
        GridMongoCollectionMetadata col = ctx.meta().collection(req.fullCollectionName());

        if (col == null)
            return null;

        GridMongoDeleteCommand del = ctx.parser().parseDelete(col, req);

        return ctx.remote().delete(col, del).chain(NULL_RES);
    }

    /**
     * Processes update message.
     *
     * @param req Update request.
     * @return Update message.
     * @throws GridException In case of error.
     */
    private GridFuture<GridMongoResponse> update(GridMongoUpdateRequest req) throws GridException {
        if (GridMongoUtil.systemCollection(req.fullCollectionName())) {
            // Updates to system JS functions go to the command handler; any other system
            // collection is rejected.
            if (GridMongoUtil.endsWithSystemJs(req.fullCollectionName())) {
                cmdHnd.updateJsFunction(req);

                return null;
            }

            throw new GridMongoException("Can not update system collection.");
        }

        byte[] ns = req.fullCollectionName();

        // An upsert may need to create the collection, so metadata is created on demand; a plain
        // update only looks the collection up.
        GridMongoCollectionMetadata col = req.upsert() ? ctx.meta().createCollectionIfAbsent(ns) :
            ctx.meta().collection(ns);

        // A plain update on an unknown collection matches no documents, so it is skipped.
        if (col == null) // Skip update.
            return null;

        GridMongoUpdateCommand up = ctx.parser().parseUpdate(col, req);

        return ctx.remote().update(col, up).chain(NULL_RES);
    }

    /**
     * @param req Request.
     * @return Future.
     * @throws GridException If failed.
     */
    private GridFuture<GridMongoResponse> getMore(GridMongoGetMoreRequest req) throws GridException {
        long cursorId = req.getCursorId();
        int numToRet = req.numberToReturn();

        // The remote layer resumes the cursor by id; a null result means that id is not known.
        GridMongoClientCursor cursor = ctx.remote().more(cursorId, numToRet);

        // An unknown or already closed cursor gets a response with no documents, built with
        // FLAG_CURSOR_NOT_FOUND instead of the 0 that fetch() uses.
        if (cursor == null)
            return new GridFinishedFuture<>(ctx.kernal(),
                new GridMongoResponse(GridMongoResponse.FLAG_CURSOR_NOT_FOUND, cursorId, 0));

        return new GridFinishedFuture<>(ctx.kernal(), fetch(cursor, numToRet));
    }

    /**
     * @param cursor Cursor.
     * @param numToRet Number of items to return in portion.
     * @return Response.
     * @throws GridException In case of error.
     */
    private GridMongoResponse fetch(GridMongoClientCursor cursor, int numToRet) throws GridException {
        // A negative numberToReturn or exactly 1 asks for a single batch, so the cursor is closed
        // after this page.
        boolean close = numToRet < 0 || numToRet == 1;

        // Zero means the configured page size; otherwise the absolute value is used, so -5 and 5
        // both fetch up to 5 documents, but -5 also closes the cursor.
        int numToRet0 = numToRet == 0 ? ctx.config().getQueryPageSize() : U.safeAbs(numToRet);

        assert numToRet0 > 0 : numToRet0;

        // The response starts with the live cursor id and the cursor's current position as the
        // starting offset; the id is cleared later if the cursor closes.
        GridMongoResponse res = new GridMongoResponse(0, cursor.id(), cursor.position());

        try {
            int i = 0;
            GridMongoDocument doc = null;

            // i++ is checked before next(), so once the page is full no extra document is pulled.
            // With a page of 2 and exactly 2 documents left, both are read, doc stays non-null and
            // the cursor stays open; the next getMore then finds nothing and closes it.
            while (i++ < numToRet0 && (doc = cursor.next()) != null) {
                res.add(doc.bytes());
            }

            // A null doc means next() ran out of documents, so the cursor is exhausted.
            if (doc == null)
                close = true;
        }
        catch (Throwable e) {
            // Any failure while reading closes the cursor before the error is rethrown.
            close = true;

            throw e;
        }
        finally {
            if (close) {
                if (log.isDebugEnabled())
                    log.debug("Cursor will be closed (exhausted or by request) [cursor=" + cursor +
                        ", numToRet=" + numToRet + ']');

                // A cursor id of 0 tells the client that no further batches can be requested.
                res.cursorId(0);

                cursor.close();
            }
        }

        return res;
    }

    /**
     * @param req Request.
     * @return Response.
     */
    private GridFuture<GridMongoResponse> killCursors(GridMongoKillCursorsRequest req) throws GridException {
        // Cursors are killed remotely, and the returned future completes with a null result, so no
        // response document is sent.
        ctx.remote().killCursors(req.cursorIds());

        return new GridFinishedFuture<>(ctx.kernal());
    }
}
