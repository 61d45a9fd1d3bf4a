/*
 * Answers the commands that clients send as queries against a database's "$cmd" namespace, and
 * builds the synthetic results for index and collection listing queries and for index and
 * JavaScript-function inserts. onCommand reads the first field of the command document and picks a
 * handler by comparing that field's name with the byte constants. It then passes on the same
 * scanner, still positioned on that field, so each handler reads the command's own value and walks
 * the remaining fields itself. Handlers work through the context's metadata, remote, store and
 * scripting services, and reply with response or errorResponse. The listing methods assemble BSON
 * documents in memory and pass them through applyQuery, which applies the request's filter and
 * aggregation. parseIndexDocument turns a {field: 1|-1|"hashed"} document into the index
 * descriptor used for index creation, sharding and index drops.
 */
package org.renvano.grid.kernal.processors.mongo.server.wire;

import com.google.common.primitives.Bytes;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoAbstractQueryCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoQueryCommand;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoCollectionMetadata;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexDescriptor;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexMetadata;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.renvano.grid.kernal.processors.mongo.server.GridMongoSession;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoInsertRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoQueryRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoResponse;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoUpdateRequest;
import org.jetbrains.annotations.Nullable;

import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.SYS_NAMESPACES;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.UNCOMPRESSED_META;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil._ID;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.commandCollectionName;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.createIndexName;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.encodeObject;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.isNumber;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.numberValueAsInt;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.response;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.string;
import static org.renvano.grid.kernal.processors.mongo.GridMongoUtil.toBool;
import static org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer.wrap;

/**
 * Processes command sent via query namespace "$cmd".
 */
public class GridMongoCommandHandler {
    /** getLog. */
    private static final GridMongoByteBuffer GET_LOG = GridMongoUtil.bytes("getLog");

    /** whatsmyuri. */
    private static final GridMongoByteBuffer WHATS_MY_URI = GridMongoUtil.bytes("whatsmyuri");

    /** replSetGetStatus. */
    private static final GridMongoByteBuffer REPL_SET_GET_STATUS = GridMongoUtil.bytes("replSetGetStatus");

    /** getlasterror. */
    private static final GridMongoByteBuffer GET_LAST_ERROR = GridMongoUtil.bytes("getlasterror");

    /** getpreverror. */
    private static final GridMongoByteBuffer GET_PREV_ERROR = GridMongoUtil.bytes("getpreverror");

    /** reseterror. */
    private static final GridMongoByteBuffer RESET_ERROR = GridMongoUtil.bytes("reseterror");

    /** isMaster. */
    private static final GridMongoByteBuffer IS_MASTER = GridMongoUtil.bytes("isMaster");

    /** ismaster. */
    private static final GridMongoByteBuffer IS_MASTER_LOW_CASE = GridMongoUtil.bytes("ismaster");

    /** create. */
    private static final GridMongoByteBuffer CREATE = GridMongoUtil.bytes("create");

    /** autoIndexId. */
    private static final GridMongoByteBuffer AUTO_IDX_ID = GridMongoUtil.bytes("autoIndexId");

    /** capped. */
    private static final GridMongoByteBuffer CAPPED = GridMongoUtil.bytes("capped");

    /** compress. */
    private static final GridMongoByteBuffer COMPRESS = GridMongoUtil.bytes("compress");

    /** drop. */
    private static final GridMongoByteBuffer DROP = GridMongoUtil.bytes("drop");

    /** dropDatabase. */
    private static final GridMongoByteBuffer DROP_DATABASE = GridMongoUtil.bytes("dropDatabase");

    /** isdbgrid. */
    private static final GridMongoByteBuffer IS_DB_GRID = GridMongoUtil.bytes("isdbgrid");

    /** RenvaNo-specific: $renvano command. */
    private static final GridMongoByteBuffer GRID_CMD = GridMongoUtil.bytes("$renvano");

    /** RenvaNo-specific: load. */
    private static final GridMongoByteBuffer GRID_CMD_LOAD = GridMongoUtil.bytes("load");

    /** RenvaNo-specific: $args. */
    private static final GridMongoByteBuffer GRID_ARGS = GridMongoUtil.bytes("$args");

    /** RenvaNo-specific: collection. */
    private static final GridMongoByteBuffer GRID_ARGS_COL = GridMongoUtil.bytes("collection");

    /** RenvaNo-specific: compress. */
    private static final GridMongoByteBuffer GRID_ARGS_COMP = GridMongoUtil.bytes("compress");

    /** background. */
    private static final GridMongoByteBuffer BACKGROUND = GridMongoUtil.bytes("background");

    /** ns. */
    private static final GridMongoByteBuffer NS = GridMongoUtil.bytes("ns");

    /** name. */
    private static final GridMongoByteBuffer NAME = GridMongoUtil.bytes("name");

    /** enableSharding. */
    private static final GridMongoByteBuffer ENABLE_SHARDING = GridMongoUtil.bytes("enableSharding");

    /** shardCollection. */
    private static final GridMongoByteBuffer SHARD_COLLECTION = GridMongoUtil.bytes("shardCollection");

    /** key. */
    private static final GridMongoByteBuffer KEY = GridMongoUtil.bytes("key");

    /** dropIndexes. */
    private static final GridMongoByteBuffer DROP_INDEXES = GridMongoUtil.bytes("dropIndexes");

    /** deleteIndexes. */
    private static final GridMongoByteBuffer DELETE_INDEXES = GridMongoUtil.bytes("deleteIndexes");

    /** index. */
    private static final GridMongoByteBuffer INDEX = GridMongoUtil.bytes("index");

    /** reIndex. */
    private static final GridMongoByteBuffer REINDEX = GridMongoUtil.bytes("reIndex");

    /** unique. */
    private static final GridMongoByteBuffer UNIQUE = GridMongoUtil.bytes("unique");

    /** sparse. */
    private static final GridMongoByteBuffer SPARSE = GridMongoUtil.bytes("sparse");

    /** async. */
    private static final GridMongoByteBuffer ASYNC = GridMongoUtil.bytes("async");

    /** value. */
    private static final GridMongoByteBuffer VAL = GridMongoUtil.bytes("value");

    /** listDatabases. */
    private static final GridMongoByteBuffer LIST_DATABASES = GridMongoUtil.bytes("listDatabases");

    /** ping. */
    private static final GridMongoByteBuffer PING = GridMongoUtil.bytes("ping");

    /** group. */
    private static final GridMongoByteBuffer GROUP = GridMongoUtil.bytes("group");

    /** buildinfo (every connection of the Java driver asks it first). */
    private static final GridMongoByteBuffer BUILD_INFO_LOW_CASE = GridMongoUtil.bytes("buildinfo");

    /** buildInfo. */
    private static final GridMongoByteBuffer BUILD_INFO = GridMongoUtil.bytes("buildInfo");

    /** hashed. */
    private static final GridMongoByteBuffer HASHED = GridMongoUtil.bytes("hashed");

    /** Context. */
    private final GridMongoContext ctx;

    /** Empty log. */
    private static final String[] EMPTY_LOG = new String[0];

    /**
     * Constructor.
     *
     * @param ctx Context.
     */
    public GridMongoCommandHandler(GridMongoContext ctx) {
        // The context supplies the services the handlers call: metadata, remote, store, scripting,
        // parser and config.
        this.ctx = ctx;
    }

    /**
     * Handle command message.
     *
     * @param ses Session.
     * @param req Query request.
     * @return Response.
     * @throws GridException If failed.
     */
    public GridMongoResponse onCommand(GridMongoSession ses, GridMongoQueryRequest req) throws GridException {
        // The scanner walks the top-level fields of the command document in order. Handlers
        // receive it still positioned on the first field, so each can read the command's own value
        // (often a collection name) before calling next() for its options.
        GridMongoDocumentScanner sc = new GridMongoDocumentScanner(req.query());

        // A document with no fields names no command, so it is rejected before any comparison.
        if (!sc.next())
            throw new GridMongoException("Empty command.");

        // Only the first field's name selects the command, and the first matching branch wins.
        // Commands with two spellings (isMaster/ismaster, buildInfo/buildinfo,
        // dropIndexes/deleteIndexes) share a handler. Names are compared as bytes, so case matters
        // apart from those pairs. Some handlers receive only the session or the request and never
        // read the remaining fields. An unmatched name throws with the field name in the message.
        if (sc.fieldNameEquals(WHATS_MY_URI))
            return processWhatsMyUri(ses);
        else if (sc.fieldNameEquals(REPL_SET_GET_STATUS))
            return processReplSetGetStatus();
        else if (sc.fieldNameEquals(GET_LAST_ERROR))
            return processGetLastError(ses);
        else if (sc.fieldNameEquals(IS_MASTER) || sc.fieldNameEquals(IS_MASTER_LOW_CASE))
            return processIsMaster();
        else if (sc.fieldNameEquals(DROP))
            return processDropCollection(req, sc);
        else if (sc.fieldNameEquals(IS_DB_GRID))
            return processIsDbGrig();
        else if (sc.fieldNameEquals(DROP_DATABASE))
            return processDropDatabase(req);
        else if (sc.fieldNameEquals(ENABLE_SHARDING))
            return processEnableSharding();
        else if (sc.fieldNameEquals(SHARD_COLLECTION))
            return processShardCollection(sc);
        else if (sc.fieldNameEquals(DROP_INDEXES) || sc.fieldNameEquals(DELETE_INDEXES))
            return processDropIndexes(req, sc);
        else if (sc.fieldNameEquals(REINDEX))
            return processReIndex(req, sc);
        else if (sc.fieldNameEquals(GET_LOG))
            return processGetLog();
        else if (sc.fieldNameEquals(RESET_ERROR))
            return processResetError(ses);
        else if (sc.fieldNameEquals(GET_PREV_ERROR))
            return processGetPreviousError(ses);
        else if (sc.fieldNameEquals(CREATE))
            return processCreateCollection(req, sc);
        else if (sc.fieldNameEquals(LIST_DATABASES))
            return processListDatabases();
        else if (sc.fieldNameEquals(PING))
            return processPing();
        else if (sc.fieldNameEquals(BUILD_INFO) || sc.fieldNameEquals(BUILD_INFO_LOW_CASE))
            return processBuildInfo();
        else if (sc.fieldNameEquals(GROUP))
            return processGroup(req);
        else if (sc.fieldNameEquals(GRID_CMD))
            return processGridCommand(sc);
        else
            throw new GridMongoException("Unknown command: " + sc.fieldName());
    }

    /**
     * Process indexes query.
     *
     * @param req Request.
     * @return Indexes.
     * @throws GridException If failed.
     */
    public GridMongoResponse indexes(GridMongoQueryRequest req) throws GridException {
        // Set only when the query has a string "ns" field, which narrows the listing to that one
        // collection.
        byte[] namespace = null;

        GridMongoDocumentScanner sc = new GridMongoDocumentScanner(req.query());

        // Only the first "ns" field counts: the loop stops there, and a non-string value is
        // rejected.
        while (sc.next()) {
            if (sc.fieldNameEquals(NS)) {
                if (sc.type() != GridMongoValue.TYPE_STRING)
                    throw new GridMongoException("Namespace must be string.");

                namespace = sc.valueBytes().toArray();

                break;
            }
        }

        Collection<GridMongoCollectionMetadata> cols;

        // Without an ns, every live collection of the request's database is listed. Example: a
        // request on "shop.system.indexes" (19 bytes) keeps the first 19 - 15 = 4 bytes, "shop".
        if (namespace == null) {
            byte[] dbName = new byte[req.fullCollectionName().length - 15];

            // Strip ".system.indexes" suffix.
            System.arraycopy(req.fullCollectionName(), 0, dbName, 0, dbName.length);

            cols = ctx.meta().liveCollections(dbName);
        }
        else {
            // An unknown namespace yields an empty listing rather than an error.
            GridMongoCollectionMetadata col = ctx.meta().collection(namespace);

            cols = col != null ? Collections.singleton(col) : Collections.<GridMongoCollectionMetadata>emptyList();
        }

        Collection<GridMongoDocument> docs = new ArrayList<>();

        // Each index becomes one document carrying "v", its key, ns and name, plus unique and
        // sparse when they are set.
        for (GridMongoCollectionMetadata col : cols) {
            String ns = string(col.name());

            for (GridMongoIndexMetadata idxData : col.indices()) {
                BasicBSONObject idxObj = composeIndexInfo(idxData, ns, true);

                // Each index document is encoded to BSON bytes and wrapped, so applyQuery can
                // evaluate it like a stored document.
                docs.add(new GridMongoDocumentAdapter(wrap(encodeObject(idxObj))));
            }
        }

        // The full parsed query, the ns condition included, is still applied to the assembled
        // documents, so any other conditions filter the listing too.
        return applyQuery(docs, ctx.parser().parseQuery(req));
    }

    /**
     * Handle collections query.
     *
     * @param req Request.
     * @return Response.
     * @throws GridException If failed.
     */
    public GridMongoResponse collections(GridMongoQueryRequest req) throws GridException {
        // The database name is the request's namespace minus its last SYS_NAMESPACES.size() bytes,
        // copied from the start of the array.
        byte[] dbName = new byte[req.fullCollectionName().length - SYS_NAMESPACES.size()];

        System.arraycopy(req.fullCollectionName(), 0, dbName, 0, dbName.length);

        Collection<GridMongoDocument> docs = new ArrayList<>();

        // Each live collection gives one name document, followed by one per index named
        // "<collection>.$<index name>". For collection "shop.users" with index "byAge" that gives
        // "shop.users" and then "shop.users.$byAge".
        for (GridMongoCollectionMetadata col : ctx.meta().liveCollections(dbName)) {
            String colName = string(col.name());

            BasicBSONObject obj = new BasicBSONObject("name", colName);

            // Load status 1 or 2 adds "loading": true; any other status leaves the field out.
            if (col.loadStatus() == 1 || col.loadStatus() == 2)
                obj.append("loading", true);

            // The cache name is added to each collection entry, but not to its index entries.
            obj.append("cache", col.cacheName());

            docs.add(new GridMongoDocumentAdapter(wrap(encodeObject(obj))));

            // Append indexes.
            for (GridMongoIndexMetadata idxData : col.indices())
                docs.add(new GridMongoDocumentAdapter(wrap(encodeObject(new BasicBSONObject("name", colName + ".$" + idxData.indexName())))));
        }

        // The system.indexes entry is added only when the database produced at least one document,
        // so an empty or unknown database lists nothing at all.
        if (!docs.isEmpty())
            docs.add(new GridMongoDocumentAdapter(wrap(encodeObject(new BasicBSONObject("name", new String(dbName) + ".system.indexes")))));

        return applyQuery(docs, ctx.parser().parseQuery(req));
    }

    /**
     * Apply query to collection.
     *
     * @param docs Documents.
     * @param qry Query.
     * @return Result.
     * @throws GridException If failed.
     */
    private GridMongoResponse applyQuery(Collection<GridMongoDocument> docs, GridMongoAbstractQueryCommand qry)
        throws GridException {
        // This local execution context shadows the ctx field for the rest of the method. It is
        // built with UNCOMPRESSED_META to evaluate the in-memory documents.
        GridMongoExecutionContext ctx = new GridMongoExecutionContext(this.ctx, UNCOMPRESSED_META);

        GridMongoFilter fltr = qry.filter();

        // Non-matching documents are removed from the passed collection itself, so it must be
        // modifiable; both callers pass a fresh ArrayList. A null filter keeps every document.
        if (fltr != null) {
            Iterator<GridMongoDocument> i = docs.iterator();

            while (i.hasNext())
                if (!fltr.apply(ctx, i.next()))
                    i.remove();
        }

        // The cursor runs over the documents left after filtering.
        GridMongoCursor<GridMongoDocument> cursor = GridMongoCursor.fromCollection(docs);

        // Aggregation, when present, runs on the filtered cursor and replaces it.
        if (qry.aggregate() != null)
            cursor = qry.aggregate().apply(ctx, cursor);

        // All results go into this single reply, built with FLAG_AWAIT_CAPABLE and zero for the
        // other two arguments.
        GridMongoResponse res = new GridMongoResponse(GridMongoResponse.FLAG_AWAIT_CAPABLE, 0L, 0);

        GridMongoDocument doc;

        // Drains the cursor until next() returns null, adding each document's bytes in cursor
        // order.
        while ((doc = cursor.next()) != null)
            res.add(doc.bytes());

        return res;
    }

    /**
     * Create collection index.
     *
     * @param req Request.
     * @throws GridException If failed.
     */
    public void createIndex(GridMongoInsertRequest req) throws GridException {
        // Only the first inserted document describes the index. An empty insert does nothing, and
        // any further documents are ignored.
        if (req.documents().isEmpty())
            return;

        GridMongoDocumentScanner sc = new GridMongoDocumentScanner(req.documents().iterator().next());

        byte[] namespace = null;
        GridMongoByteBuffer key = null;
        String idxName = null;
        boolean unique = false;
        boolean sparse = false;
        boolean async = false;

        // Fields may come in any order, and a repeated field keeps its last value. background and
        // _id are accepted and ignored; any other field name throws.
        while (sc.next()) {
            if (sc.fieldNameEquals(NS)) {
                // ns
                if (sc.type() != GridMongoValue.TYPE_STRING)
                    throw new GridMongoException("Namespace must be string.");

                namespace = sc.valueBytes().toArray();
            }
            else if (sc.fieldNameEquals(KEY)) {
                // key: { <field>: <order> }
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoException("Index description must be document.");

                // The key document is kept as bytes and parsed only after every field is read, so
                // unique is known when the descriptor is built, whatever the field order.
                key = sc.valueBytes();
            }
            else if (sc.fieldNameEquals(NAME)) {
                // name
                if (sc.type() != GridMongoValue.TYPE_STRING)
                    throw new GridMongoException("Index name must be string.");

                idxName = string(sc.valueBytes().toArray());
            }
            else if (sc.fieldNameEquals(UNIQUE)) {
                // unique
                unique = toBool(sc);
            }
            else if (sc.fieldNameEquals(ASYNC)) {
                // async
                async = toBool(sc);
            }
            else if (sc.fieldNameEquals(SPARSE)) {
                // sparse
                sparse = toBool(sc);
            }
            else if (!sc.fieldNameEquals(BACKGROUND) && !sc.fieldNameEquals(_ID))
                throw new GridMongoException("Unsupported parameter: " + sc.fieldName());
        }

        // Checks run in this order: missing key, a key with no fields (parseIndexDocument returns
        // null), missing namespace, then hashed combined with unique.
        if (key == null)
            throw new GridMongoException("Index description not specified.");

        GridMongoIndexDescriptor idxDesc = parseIndexDocument(new GridMongoDocumentScanner(key), unique);

        if (idxDesc == null)
            throw new GridMongoException("Index description not specified.");

        if (namespace == null)
            throw new GridMongoException("Namespace not specified.");

        if (idxDesc.hashed() && unique)
            throw new GridMongoException("Currently hashed indexes cannot guarantee uniqueness. Use a regular index.");

        // With no explicit name, one is derived from the descriptor.
        if (idxName == null)
            idxName = createIndexName(idxDesc);

        // unique reaches the metadata only through the descriptor, while async and sparse are
        // passed as given.
        ctx.meta().createIndex(namespace, idxName, idxDesc, false, async, sparse, null, null);
    }

    /**
     * Save JavaScript function.
     *
     * @param req Request.
     * @throws GridException If failed.
     */
    public void createJsFunction(GridMongoInsertRequest req) throws GridException {
        // As with index inserts, only the first document is saved, and an empty insert is a no-op.
        if (req.documents().isEmpty())
            return;

        saveJsFunction(req.documents().iterator().next());
    }

    /**
     * Save JavaScript function.
     *
     * @param req Request.
     * @throws GridException If failed.
     */
    public void updateJsFunction(GridMongoUpdateRequest req) throws GridException {
        // The whole update document is read as the function spec, so it must hold only _id and
        // value.
        saveJsFunction(req.update());
    }

    /**
     * Save function.
     *
     * @param bytes Specification.
     * @throws GridException If failed.
     */
    private void saveJsFunction(byte[] bytes) throws GridException {
        GridMongoDocumentScanner sc = new GridMongoDocumentScanner(bytes);

        String funcName = null;
        String funcBody = null;

        // _id gives the name and value gives the body. Any other field, an update operator such as
        // $set included, throws. A repeated field keeps its last value.
        while (sc.next()) {
            if (sc.fieldNameEquals(_ID)) {
                if (sc.type() != GridMongoValue.TYPE_STRING)
                    throw new GridMongoException("Function name (_id) must be a string.");

                funcName = string(sc.valueBytes().toArray());
            }
            else if (sc.fieldNameEquals(VAL)) {
                // The body may be a plain string or BSON JavaScript code. Either way it is read
                // from its value bytes as a string.
                if (sc.type() != GridMongoValue.TYPE_STRING && sc.type() != GridMongoValue.TYPE_JS_CODE)
                    throw new GridMongoException("Function body must be a string or JavaScript code.");

                funcBody = string(sc.valueBytes().toArray());
            }
            else
                throw new GridMongoException("Unsupported parameter: " + sc.fieldName());
        }

        // Both checks run only after the whole document is read, name first.
        if (funcName == null)
            throw new GridMongoException("Function name not specified.");
        if (funcBody == null)
            throw new GridMongoException("Function body not specified.");

        ctx.meta().saveJsFunction(funcName, funcBody);
    }

    /**
     * Process "listDatabases" command.
     *
     * @return Result.
     */
    private GridMongoResponse processListDatabases() {
        // The set reports each database once, however many collections it holds. Its iteration
        // order is not preserved in the reply.
        Collection<String> dbNames = new HashSet<>();

        for (GridMongoCollectionMetadata col : ctx.meta().liveCollections(null)) {
            // The database name is the collection name up to its first dot, so "shop.orders" and
            // "shop.users" both give "shop". The assert demands a non-empty prefix and is checked
            // only when assertions are enabled.
            int pnt = Bytes.indexOf(col.name(), (byte)'.');

            assert pnt > 0;

            dbNames.add(string(col.name(), 0, pnt));
        }

        List<BasicBSONObject> databases = new ArrayList<>(dbNames.size());

        for (String dbName : dbNames)
            databases.add(new BasicBSONObject("name", dbName));

        // Each entry carries only a name.
        return response(new BasicBSONObject("databases", databases).append("ok", 1.0));
    }

    /**
     * Process "create" command.
     *
     * @param req Request.
     * @param sc Scanner.
     * @return Response.
     */
    private GridMongoResponse processCreateCollection(GridMongoQueryRequest req, GridMongoDocumentScanner sc)
        throws GridException {
        // A non-string name gives an ok:0 reply, while unsupported options, a capped request and
        // an existing collection throw instead.
        if (sc.type() != GridMongoValue.TYPE_STRING)
            return errorResponse("Collection name must be string.");

        // The command's value is combined with the request namespace by commandCollectionName to
        // form the full collection name.
        byte[] colName = commandCollectionName(req.fullCollectionName(), sc.valueBytes());

        boolean capped = false;

        // Compression defaults to the configured setting unless a compress option overrides it.
        boolean compress = ctx.config().getDefaultFieldNamesCompression();

        // autoIndexId is accepted and ignored. capped is only recorded here and rejected after all
        // options are read, so an unsupported option after it is reported first.
        while (sc.next()) {
            if (sc.fieldNameEquals(CAPPED))
                capped = toBool(sc);
            else if (sc.fieldNameEquals(COMPRESS))
                compress = toBool(sc);
            else if (sc.fieldNameEquals(AUTO_IDX_ID))
                continue;
            else
                throw new GridMongoException("Unsupported parameter: " + sc.fieldName());
        }

        if (capped)
            throw new GridMongoException("Capped collections are not supported.");

        // An existing collection is an error even when its settings match the request.
        if (ctx.meta().collection(colName) != null)
            throw new GridMongoException("Collection already exists.");

        // The returned metadata's compress flag must equal the requested one; a mismatch is
        // reported as an existing collection.
        GridMongoCollectionMetadata col = ctx.meta().createCollectionIfAbsent(colName, compress);

        if (col.compress() != compress)
            throw new GridMongoException("Collection already exists.");

        return response(new BasicBSONObject("ok", 1.0));
    }

    /**
     * Process RenvaNo-specific $renvano command.
     *
     * @param sc Scanner.
     * @return Response.
     * @throws GridException If failed.
     */
    private GridMongoResponse processGridCommand(GridMongoDocumentScanner sc) throws GridException {
        // The value of the $renvano field names the subcommand and must be a string.
        if (sc.type() != GridMongoValue.TYPE_STRING)
            throw new GridMongoException("RenvaNo command name should be a string.");

        // Kept as bytes and compared with GRID_CMD_LOAD only after $args is found, so a missing
        // $args is reported even for an unknown subcommand name.
        GridMongoByteBuffer cmdName = sc.valueBytes();

        // The form expected is {$renvano: "<name>", $args: {...}}, with $args as the very next
        // field. down() moves the scanner into $args, so the handler scans the argument document
        // itself.
        if (!sc.next() || !sc.fieldNameEquals(GRID_ARGS) || !sc.down())
            return errorResponse("Failed to read command argument. Grid command should have an object '" +
                string(GRID_ARGS) + "' parameter.");

        // Only "load" is known; any other name gives an ok:0 reply rather than an exception.
        if (cmdName.equals(GRID_CMD_LOAD))
            return processLoadCommand(sc);
        else
            return errorResponse("Unknown grid command: " + string(cmdName));
    }

    /**
     * Process "load" command.
     *
     * @param argsSc Arguments scanner.
     * @return Response.
     * @throws GridException If failed.
     */
    private GridMongoResponse processLoadCommand(GridMongoDocumentScanner argsSc) throws GridException {
        // collection must be the first argument. Its value bytes are taken as the namespace
        // without a type check.
        if (!argsSc.next() || !argsSc.fieldNameEquals(GRID_ARGS_COL))
            return errorResponse("Load command expected to have '" + string(GRID_ARGS_COL) + "' argument.");

        byte[] ns = argsSc.valueBytes().toArray();

        // compress is optional, defaults to false and is recognised only as the second argument.
        // Arguments after it, or other names in that place, are ignored.
        boolean compress = false;

        // Check if have compression flag.
        if (argsSc.next() && argsSc.fieldNameEquals(GRID_ARGS_COMP))
            compress = argsSc.valueBoolean();

        // The reply always carries async: true once load returns without throwing.
        ctx.store().load(ns, compress);

        return response(new BasicBSONObject("ok", 1.0).append("async", true));
    }

    /**
     * Process "whatsmyuri" command.
     *
     * @param ses Session.
     * @return Response.
     */
    private GridMongoResponse processWhatsMyUri(GridMongoSession ses) {
        // The reply gives the client as host:port, for example "client-host:53012". getHostName
        // may perform a reverse lookup.
        InetSocketAddress addr = ses.getClientAddress();

        return response(new BasicBSONObject()
            .append("you", addr.getHostName() + ':' + addr.getPort())
            .append("ok", 1.0));
    }

    /**
     * Process "ping" command.
     *
     * @return Response.
     */
    private GridMongoResponse processPing() {
        // Always answers ok without touching any state.
        return response(new BasicBSONObject("ok", 1.0));
    }

    /**
     * Process "group" command: the documents of {@code ns} matching {@code cond} are grouped by the {@code key}
     * fields; each group starts as a copy of {@code initial} and is passed with each of its documents to the
     * {@code $reduce} function ({@code finalize} then runs on each group).
     *
     * @param req Request.
     * @return Response: the groups ({@code retval}), the documents and the groups counted.
     * @throws GridException If failed.
     */
    @SuppressWarnings("unchecked")
    private GridMongoResponse processGroup(GridMongoQueryRequest req) throws GridException {
        // The whole command document is decoded and only its "group" field is used. ns must be a
        // string and $reduce must be present; otherwise the reply is ok:0.
        Object spec0 = GridMongoUtil.decodeObject(req.query()).get("group");

        if (!(spec0 instanceof BSONObject))
            return errorResponse("Group specification must be a document.");

        BSONObject spec = (BSONObject)spec0;

        Object ns = spec.get("ns");
        Object reduce = spec.get("$reduce");

        if (!(ns instanceof String) || reduce == null)
            return errorResponse("Group requires ns and $reduce.");

        // key, cond and initial are optional documents. finalize is optional and, like $reduce, is
        // handed to scripting as its string form.
        BSONObject key = (BSONObject)spec.get("key");
        BSONObject cond = (BSONObject)spec.get("cond");
        BSONObject initial = (BSONObject)spec.get("initial");
        Object finalize = spec.get("finalize");

        // A missing or empty cond means no filter, so every document of the collection is grouped.
        GridMongoFilter fltr = cond == null || cond.keySet().isEmpty() ? null :
            GridMongoParseManager.parseFilter(new GridMongoDocumentScanner(encodeObject(cond)));

        // ns is resolved against the request namespace, like the collection names of the other
        // commands.
        byte[] fullColName = commandCollectionName(req.fullCollectionName(), GridMongoUtil.bytes((String)ns));

        // Insertion-ordered, so retval lists the groups in the order their first document arrived.
        Map<BSONObject, BSONObject> groups = new LinkedHashMap<>();

        int cnt = 0;

        // The query runs through the remote service. try-with-resources closes the cursor even if
        // a reduce call throws.
        try (GridMongoCursor<GridMongoDocument> cur = ctx.remote().query(
            new GridMongoQueryCommand(fullColName, fltr, null))) {
            GridMongoDocument doc;

            while ((doc = cur.next()) != null) {
                BSONObject obj = GridMongoUtil.decodeObject(doc.bytes().toArray());

                // The group key holds each key field's value from the document, null where the
                // field is absent. With no key, every document lands in one group with an empty
                // key. Example: key {a: 1} over {a: 1}, {a: 1}, {a: 2} gives two groups, count 3
                // and keys 2.
                BasicBSONObject grpKey = new BasicBSONObject();

                if (key != null)
                    for (String f : key.keySet())
                        grpKey.put(f, obj.get(f));

                // Groups are found by equality of the key document, so documents with equal key
                // values share one accumulator.
                BSONObject grp = groups.get(grpKey);

                if (grp == null) {
                    // A new group starts with its key fields, then initial's fields are copied
                    // over them, so an initial field with a key field's name replaces that value.
                    groups.put(grpKey, grp = new BasicBSONObject(grpKey));

                    if (initial != null)
                        grp.putAll(initial);
                }

                // $reduce is called once for each scanned document with that document and its
                // group object.
                ctx.scripting().groupReduce(reduce.toString(), obj, grp);

                // cnt counts the scanned documents and is reported as count; keys reports the
                // number of groups.
                cnt++;
            }
        }

        // finalize runs once per group after all documents are reduced, before the reply is built.
        if (finalize != null)
            for (BSONObject grp : groups.values())
                ctx.scripting().groupFinalize(finalize.toString(), grp);

        // retval is a new list of the group objects in first-seen order.
        return response(new BasicBSONObject("retval", new ArrayList<>(groups.values()))
            .append("count", cnt)
            .append("keys", groups.size())
            .append("ok", 1.0));
    }

    /**
     * Process "buildinfo" command: the MongoDB version whose protocol this server speaks (2.4: writes are
     * OP_INSERT, OP_UPDATE and OP_DELETE acknowledged by getlasterror).
     *
     * @return Response.
     */
    private GridMongoResponse processBuildInfo() {
        // All values are fixed. maxBsonObjectSize is the same value isMaster reports.
        return response(new BasicBSONObject("version", "2.4.0")
            .append("versionArray", Arrays.asList(2, 4, 0, 0))
            .append("maxBsonObjectSize", 16_777_216)
            .append("ok", 1.0));
    }

    /**
     * Process "replSetGetStatus" command.
     *
     * @return Response.
     */
    private GridMongoResponse processReplSetGetStatus() {
        // Always an ok:0 reply, flagged keepLastError(true) like the getlasterror and getpreverror
        // replies.
        GridMongoResponse res = errorResponse("not running with --replSet");

        res.keepLastError(true);

        return res;
    }

    /**
     * Process "getlasterror" command.
     *
     * @return Response.
     */
    private GridMongoResponse processGetLastError(GridMongoSession ses) {
        // n is always 0. err is the message of the session's last error, or null when there is
        // none.
        Exception e = ses.getLastError();

        GridMongoResponse res = response(new BasicBSONObject("n", 0)
            .append("ok", 1.0)
            .append("err", e == null ? null : e.getMessage()));

        res.keepLastError(true);

        return res;
    }

    /**
     * Process "reseterror" command.
     *
     * @return Response.
     */
    private GridMongoResponse processResetError(GridMongoSession ses) {
        // Clears the session's error state, then always answers ok.
        ses.resetError();

        return response(new BasicBSONObject("ok", 1.0));
    }

    /**
     * Process "getpreverror" command.
     *
     * @return Response.
     */
    private GridMongoResponse processGetPreviousError(GridMongoSession ses) {
        // Same reply shape and flag as getlasterror, but built from the session's previous error.
        Exception e = ses.getPreviousError();

        GridMongoResponse res = response(new BasicBSONObject("n", 0)
            .append("ok", 1.0)
            .append("err", e == null ? null : e.getMessage()));

        res.keepLastError(true);

        return res;
    }

    /**
     * Process "ismaster" command.
     *
     * @return Response.
     */
    private GridMongoResponse processIsMaster() {
        // A fixed reply apart from localTime, which is the server's current time. It always claims
        // ismaster and sends msg "isdbgrid".
        return response(new BasicBSONObject("ismaster", true)
            .append("maxBsonObjectSize", 16_777_216)
            .append("maxMessageSizeBytes", 48_000_000)
            .append("localTime", new Date())
            .append("msg", "isdbgrid")
            .append("ok", 1.0));
    }

    /**
     * Process "shardCollection" command.
     *
     * @param sc Scanner.
     * @return Response.
     * @throws GridException If failed.
     */
    private GridMongoResponse processShardCollection(GridMongoDocumentScanner sc) throws GridException {
        // Unlike the other collection commands, the value is used as the full namespace exactly as
        // given, without commandCollectionName.
        if (sc.type() != GridMongoValue.TYPE_STRING)
            return errorResponse("Collection name must be string.");

        byte[] colName = sc.valueBytes().toArray();

        GridMongoByteBuffer key = null;
        boolean unique = false;

        // Only key and unique are read; other fields are skipped without error, unlike in create
        // and dropIndexes.
        while (sc.next()) {
            if (sc.fieldNameEquals(KEY)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    return errorResponse("Shard key must be document.");

                key = sc.valueBytes();
            }
            else if (sc.fieldNameEquals(UNIQUE))
                unique = toBool(sc);
        }

        // A missing key throws, whereas a non-document key returned an ok:0 reply above.
        if (key == null)
            throw new GridMongoException("Shard key is not specified.");

        // For a non-unique shard key, parseIndexDocument appends _id to the key fields.
        GridMongoIndexDescriptor shardKeyDesc = parseIndexDocument(new GridMongoDocumentScanner(key), unique);

        if (shardKeyDesc == null)
            throw new GridMongoException("Shard key is not specified.");

        if (shardKeyDesc.hashed() && unique)
            throw new GridMongoException("Currently hashed indexes cannot guarantee uniqueness. Use a regular index.");

        // The shard key is stored as an index with a derived name. The fourth argument is true
        // here, where createIndex passes false.
        ctx.meta().createIndex(colName, createIndexName(shardKeyDesc), shardKeyDesc, true, false,
            false, null, null);

        return response(new BasicBSONObject("collectionsharded", string(colName)).append("ok", 1.0));
    }

    /**
     * Process "enableSharding" command.
     *
     * @return Response.
     */
    private GridMongoResponse processEnableSharding() {
        // Always succeeds without changing any state.
        return response(new BasicBSONObject("ok", 1.0));
    }

    /**
     * Process "isdbgrid" command.
     *
     * @return Response.
     */
    private GridMongoResponse processIsDbGrig() {
        // Always answers isdbgrid 1 with ok.
        return response(new BasicBSONObject("isdbgrid", 1).append("ok", 1.0));
    }

    /**
     * Process index drop.
     *
     * @param req Request.
     * @param sc Scanner.
     * @return Response.
     * @throws GridException If failed.
     */
    private GridMongoResponse processDropIndexes(GridMongoQueryRequest req, GridMongoDocumentScanner sc)
        throws GridException {
        // A non-string collection name gives ok:0, while bad parameters and a missing index
        // argument throw.
        if (sc.type() != GridMongoValue.TYPE_STRING)
            return errorResponse("Collection name must be string.");

        byte[] fullColName = commandCollectionName(req.fullCollectionName(), sc.valueBytes());

        GridMongoByteBuffer idxName = null;
        GridMongoIndexDescriptor idxDesc = null;

        // Read parameters.
        while (sc.next()) {
            // index may be a specification document or a name. A repeated index field overwrites
            // only the form it uses, so both can end up set, and the name then wins.
            if (sc.fieldNameEquals(INDEX)) {
                if (sc.type() == GridMongoValue.TYPE_DOCUMENT) {
                    // The position is saved before descending into the nested document and
                    // restored in finally, whether or not parsing throws, so the outer loop
                    // resumes at the command's top level.
                    int pos = sc.position();

                    sc.down();

                    try {
                        // unique=true keeps parseIndexDocument from appending _id, so the
                        // descriptor holds exactly the fields listed.
                        idxDesc = parseIndexDocument(sc, true);
                    }
                    finally {
                        sc.position(pos, false);
                    }
                }
                else if (sc.type() == GridMongoValue.TYPE_STRING)
                    idxName = sc.valueBytes();
                else
                    throw new GridMongoException("Index parameter must be either name or index specification " +
                        "document.");
            }
            else
                throw new GridMongoException("Unsupported parameter: " + sc.fieldName());
        }

        if (idxName == null && idxDesc == null)
            throw new GridMongoException("Must specify either index name or index specification document.");

        GridMongoCollectionMetadata col = ctx.meta().collection(fullColName);

        // The collection is looked up before any index is matched, so an unknown namespace is
        // reported ahead of a bad index name.
        if (col == null)
            return errorResponse("ns not found.");

        // Check if client requested to remove all non-_id indexes.
        boolean dropAll = idxName != null && idxName.size() == 1 && idxName.get(0) == (byte)'*';

        // Counted before any drop, so nIndexesWas reports the count before removal. A name that is
        // exactly the single byte "*" drops all non-_id indexes in one call.
        int idxs = col.indices().size();

        if (dropAll) {
            ctx.meta().dropAllIndexes(fullColName);

            return response(new BasicBSONObject("ok", 1.0)
                .append("nIndexesWas", idxs)
                .append("msg", "non-_id indexes dropped for collection"));
        }

        boolean dropped;

        // A name is dropped by name and a specification by descriptor; a false result from either
        // gives "index not found.".
        if (idxName != null)
            dropped = ctx.meta().dropIndex(fullColName, string(idxName.toArray()));
        else
            dropped = ctx.meta().dropIndex(fullColName, idxDesc);

        return dropped ? response(new BasicBSONObject("ok", 1.0).append("nIndexesWas", idxs)) :
            errorResponse("index not found.");
    }

    /**
     * Process "reIndex" command.
     *
     * @param req Request.
     * @param sc Scanner.
     * @return Response.
     * @throws GridException If failed.
     */
    private GridMongoResponse processReIndex(GridMongoQueryRequest req, GridMongoDocumentScanner sc)
        throws GridException {
        if (sc.type() != GridMongoValue.TYPE_STRING)
            return errorResponse("Collection name must be string.");

        byte[] fullColName = commandCollectionName(req.fullCollectionName(), sc.valueBytes());

        GridMongoCollectionMetadata col = ctx.meta().collection(fullColName);

        if (col == null)
            return errorResponse("ns not found.");

        // Rebuilding is delegated wholly to the metadata service; the collection must exist first.
        ctx.meta().reIndex(fullColName);

        // Counted after reIndex, so nIndexesWas and nIndexes always report the same number.
        int idxs = col.indices().size();

        Collection<BasicBSONObject> resIndices = new ArrayList<>(idxs);

        for (GridMongoIndexMetadata idxData : col.indices()) {
            // Listed without the "v" field, unlike the system.indexes listing.
            BasicBSONObject resIdx = composeIndexInfo(idxData, string(col.name()), false);

            resIndices.add(resIdx);
        }

        return response(new BasicBSONObject("nIndexesWas", idxs)
            .append("msg", "indexes dropped for collection")
            .append("nIndexes", idxs)
            .append("indexes", resIndices)
            .append("ok", 1.0));
    }

    /**
     * Compose index info.
     *
     * @param idxData Index descriptor.
     * @param ns Namespace.
     * @param includeVer Include "v" field.
     * @return Result.
     */
    private static BasicBSONObject composeIndexInfo(GridMongoIndexMetadata idxData, String ns, boolean includeVer) {
        GridMongoIndexDescriptor idxDesc = idxData.keyDefinition();

        BasicBSONObject keyObj = new BasicBSONObject();

        // Convert key definition into the map.
        final int lastIdx = idxDesc.paths().size() == 1 ? 1 : idxDesc.unique() ? idxDesc.paths().size() :
            idxDesc.paths().size() - 1;

        // lastIdx above is 1 for a single path; otherwise it covers all paths when the descriptor
        // is unique, else all but the last, which leaves out the _id that parseIndexDocument
        // appends to non-unique keys. Example: non-unique {a: 1, b: -1}, stored as [a, b, _id],
        // gives lastIdx 2 and key {a: 1, b: -1}.
        for (int i = 0; i < lastIdx; i++) {
            // A hashed index writes "hashed" for each field it lists; otherwise the reverse flag
            // at the same position picks -1 or 1.
            Object val = idxDesc.hashed() ? "hashed" : idxDesc.reverse()[i] ? -1 : 1;

            keyObj.append(string(idxDesc.paths().get(i).toArray()), val);
        }

        // v is included only when includeVer is set, as indexes() does.
        BasicBSONObject resObj = includeVer ? new BasicBSONObject("v", 1) : new BasicBSONObject();

        resObj.append("key", keyObj);

        // unique and sparse appear only when true; ns and name always appear.
        if (idxDesc.unique())
            resObj.append("unique", true);

        resObj.append("ns", ns).append("name", idxData.indexName());

        if (idxData.sparse())
            resObj.append("sparse", true);

        return resObj;
    }

    /**
     * Process collection drop command.
     *
     * @param req Request.
     * @param sc Scanner.
     * @return Response.
     * @throws GridException If failed.
     */
    private GridMongoResponse processDropCollection(GridMongoQueryRequest req, GridMongoDocumentScanner sc)
        throws GridException {
        // A non-string name gives an ok:0 reply.
        if (sc.type() != GridMongoValue.TYPE_STRING)
            return errorResponse("Collection name must be string.");

        byte[] fullColName = commandCollectionName(req.fullCollectionName(), sc.valueBytes());

        // The drop goes through the remote service; a false result is reported as "ns not found".
        return ctx.remote().dropCollection(fullColName) ? response(new BasicBSONObject("ok", 1.0)) :
            errorResponse("ns not found");
    }

    /**
     * Process database drop command.
     *
     * @param req Request.
     * @return Response.
     * @throws GridException If failed.
     */
    private GridMongoResponse processDropDatabase(GridMongoQueryRequest req) throws GridException {
        // Strip ".$cmd" suffix.
        byte[] dbName = new byte[req.fullCollectionName().length - 5];

        // Example: "shop.$cmd" (9 bytes) minus the 5-byte suffix leaves "shop".
        System.arraycopy(req.fullCollectionName(), 0, dbName, 0, dbName.length);

        // The reply echoes the database name; the code does not check that the database existed.
        ctx.meta().dropDatabase(dbName);

        return response(new BasicBSONObject("dropped", string(dbName, 0, dbName.length)).append("ok", 1.0));
    }

    /**
     * Process "getLog" command.
     *
     * @return Response.
     */
    private GridMongoResponse processGetLog() {
        // Always reports zero lines and an empty log array.
        return response(new BasicBSONObject("totalLinesWritten", 0)
            .append("log", EMPTY_LOG)
            .append("ok", 1.0));
    }

    /**
     * Create error response.
     *
     * @param msg Error message.
     * @return Response.
     */
    private static GridMongoResponse errorResponse(String msg) {
        // The reply carries ok 0.0 and the message in errmsg. Unlike a thrown GridMongoException,
        // it returns normally to the caller.
        return response(new BasicBSONObject("ok", 0.0).append("errmsg", msg));
    }

    /**
     * Parse index document.
     *
     * @param sc Document scanner.
     * @param unique Unique flag.
     * @return Index.
     * @throws GridException If failed.
     */
    @Nullable public static GridMongoIndexDescriptor parseIndexDocument(GridMongoDocumentScanner sc, boolean unique)
        throws GridException {
        // Insertion order keeps the document's field order, which becomes the order of the paths
        // and reverse flags. A repeated field overwrites its flag but keeps its first position.
        Map<GridMongoByteBuffer, Boolean> idxKeys = new LinkedHashMap<>();

        boolean hashed = false;

        // The hashed check at the top of each pass, together with the empty-map check below, lets
        // a hashed field only be the sole field: {h: "hashed"} is accepted, while {a: 1, h:
        // "hashed"} and {h: "hashed", a: 1} both throw.
        while (sc.next()) {
            if (hashed)
                throw new GridMongoException("Currently only single field hashed index supported.");

            boolean reverse = false;

            // Numeric values, as read by numberValueAsInt, must be 1 (not reversed) or -1
            // (reversed); anything else throws.
            if (isNumber(sc.type())) {
                int val = numberValueAsInt(sc);

                if (val == 1)
                    reverse = false;
                else if (val == -1)
                    reverse = true;
                else
                    throw new GridMongoException("Index document must contain field value pairs " +
                        "in the form {field: value} where value is either 1 or -1.");
            }
            else {
                // The only accepted non-number is the exact string "hashed", which is stored with
                // reverse false.
                if (sc.type() != GridMongoValue.TYPE_STRING || !HASHED.equals(sc.valueBytes()))
                    throw new GridMongoException("Index document must contain field value pairs " +
                        "in the form {field: value} where value is either 1 or -1 or hashed");

                if (!idxKeys.isEmpty())
                    throw new GridMongoException("Currently only single field hashed index supported.");

                hashed = true;
            }

            // The field name's bytes are the key, so later steps compare fields by their raw
            // bytes.
            idxKeys.put(sc.fieldNameBytes(), reverse);
        }

        // An empty document returns null. Callers here turn that into an error or, for
        // dropIndexes, treat it as no specification given.
        if (!idxKeys.isEmpty()) {
            // For non-unique indexes add _id field.
            if (!unique && !idxKeys.containsKey(_ID))
                idxKeys.put(_ID, false);

            // For non-unique keys, _id is appended last unless already listed, so {a: 1, b: -1}
            // yields paths [a, b, _id] and flags [false, true, false]. A hashed key gains _id in
            // the same way.
            boolean[] reverse = new boolean[idxKeys.size()];

            int cntr = 0;

            for (Boolean val : idxKeys.values())
                reverse[cntr++] = val;

            // The descriptor gets the key list and the flags in matching order; unique is not
            // among its arguments.
            return new GridMongoIndexDescriptor(new ArrayList(idxKeys.keySet()), reverse, hashed);
        }
        else
            return null;
    }
}
