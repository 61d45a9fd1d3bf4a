/*
 * Runs user JavaScript through Rhino for Mongo-style filter, group and map-reduce commands. The
 * constructor builds one shared scope holding the standard objects and the global helper
 * functions; each evaluation enters a context limited by the class shutter and runs in a fresh
 * scope that reads document fields through BsonScriptable and reaches the shared globals through
 * its prototype chain. The map step collects emit() calls into a per-thread map and hands them out
 * through MapCursor as one {key, vals} document per key. reduceCursor reads documents of that
 * shape, groups values by key, runs reduce and finalize, and then either returns the results
 * inline or writes them to an output collection according to the requested action, answering with
 * a single ReduceCursor document.
 */
package org.renvano.grid.kernal.processors.mongo.scripting;

import com.mongodb.BasicDBObject;
import com.mongodb.DBPointer;
import com.mongodb.DBRef;
import com.mongodb.util.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Pattern;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;
import org.bson.BSONObject;
import org.bson.BasicBSONObject;
import org.bson.LazyBSONList;
import org.bson.types.BasicBSONList;
import org.bson.types.ObjectId;
import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoManager;
import org.renvano.grid.kernal.processors.mongo.GridMongoMapReduceAction;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoDeleteCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoInsertCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoQueryCommand;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteArrayWriter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentWriter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoCollectionMetadata;
import org.renvano.grid.kernal.processors.mongo.parser.GridMongoParseManager;
import org.renvano.grid.typedef.CO;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.internal.SB;
import org.renvano.grid.typedef.internal.U;
import org.renvano.grid.util.GridThreadLocal;
import org.jetbrains.annotations.Nullable;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * Mongo scripting manager.
 */
public class GridMongoScriptingManager extends GridMongoManager {
    /** ISO date format. */
    private static final String ISO_DATE_FMT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

    /** Java classes of document values that scripts may access. */
    private static final Collection<String> SCRIPT_VISIBLE_CLASSES = new HashSet<>(Arrays.asList(
        Object.class.getName(), String.class.getName(), Boolean.class.getName(), Character.class.getName(),
        Byte.class.getName(), Short.class.getName(), Integer.class.getName(), Long.class.getName(),
        Float.class.getName(), Double.class.getName(), Date.class.getName(), UUID.class.getName(),
        Pattern.class.getName(), DBRef.class.getName(), DBPointer.class.getName()));

    /** Limits Java access from scripts to document value types. */
    private static final ClassShutter CLASS_SHUTTER = new ClassShutter() {
        // Rhino asks this for each Java class name a script reaches; only names in the set or
        // under the org.bson.types package pass, so a script can see a Date or an ObjectId value
        // but is refused, for example, java.io.File.
        @Override public boolean visibleToScripts(String clsName) {
            return SCRIPT_VISIBLE_CLASSES.contains(clsName) || clsName.startsWith("org.bson.types.");
        }
    };

    /** Rhino shared scope. */
    private final ScriptableObject shared;

    /** Per-thread results emitted by map function. */
    private final ThreadLocal<Map<Object,Collection<Object>>> mapRes =
        new GridThreadLocal<>(new CO<Map<Object,Collection<Object>>>() {
            // Each thread gets its own empty map the first time it reads mapRes, so emit() calls
            // from map jobs running on different threads do not mix; mapCursor removes the map
            // after each run.
            @Override public Map<Object,Collection<Object>> apply() {
                return new HashMap<>();
            }
        });

    /**
     * Creates scripting manager.
     */
    public GridMongoScriptingManager() {
        // Standard objects can only be built with a context entered on the current thread; the
        // finally block exits it even if defining the globals fails.
        Context rhinoCtx = enterContext();

        try {
            // The shared scope holds the standard objects plus the globals defined below; every
            // per-call scope in this class reaches it through its prototype chain rather than
            // copying it.
            shared = rhinoCtx.initStandardObjects();

            defineGlobalFunctions(shared);
        }
        finally {
            Context.exit();
        }
    }

    /**
     * Enters Rhino context with restricted Java class access.
     *
     * @return Rhino context.
     */
    private static Context enterContext() {
        // Context.enter binds a context to the current thread and can nest, as when
        // BsonScriptable.get runs eval during an evaluation; every caller in this class pairs it
        // with Context.exit in a finally block.
        Context rhinoCtx = Context.enter();

        // Rhino returns no setter once a shutter has already been set on this context, which
        // happens on a nested enter; the shutter set earlier then stays in force.
        Context.ClassShutterSetter setter = rhinoCtx.getClassShutterSetter();

        if (setter != null)
            setter.setClassShutter(CLASS_SHUTTER);

        return rhinoCtx;
    }

    /**
     * Evaluates filter script.
     *
     * @param script Script.
     * @param bson BSON document to filter.
     * @return {@code True} if filter is matched.
     * @throws GridException If failed.
     */
    public boolean evalFilter(String script, BSONObject bson) throws GridException {
        assert script != null;
        assert bson != null;

        // A fresh wrapper over the document is the scope itself, so the script sees document
        // fields as bare names; eval gives it the shared scope as prototype because a new wrapper
        // has none.
        Scriptable scope = new BsonScriptable(bson);

        // Binding obj to the same wrapper lets the script write either obj.a or a for field a.
        scope.put("obj", scope, scope);

        try {
            Object res = eval(scope, script, "mongo-filter-script");

            // A Boolean result is used as it is; any other non-null result, such as 0 or an empty
            // string, counts as a match, and only null fails.
            return res instanceof Boolean ? (Boolean)res : res != null;
        }
        catch (GridMongoScriptingException e) {
            // Script failures reach callers as GridMongoException, which matches the declared
            // GridException.
            throw new GridMongoException(e);
        }
    }

    /**
     * Runs a group command's reduce function on a document and its group: {@code reduce(obj, prev)}. The
     * fields the function gives the group are written back to {@code grp}.
     *
     * @param reduce Reduce function.
     * @param doc Document.
     * @param grp Group.
     * @throws GridException If failed.
     */
    public void groupReduce(String reduce, BSONObject doc, BSONObject grp) throws GridException {
        // The function source is wrapped in parentheses and called directly, e.g. function(o, p) {
        // p.n++; } becomes (function(o, p) { p.n++; })(obj, prev), so the function may use any
        // parameter names.
        groupScript("(" + reduce + ")(obj, prev)", doc, grp, "mongo-group-reduce-script");
    }

    /**
     * Runs a group command's finalize function on a group: {@code finalize(prev)}.
     *
     * @param finalize Finalize function.
     * @param grp Group; the fields the function gives it are written back.
     * @throws GridException If failed.
     */
    public void groupFinalize(String finalize, BSONObject grp) throws GridException {
        // Finalize gets an empty document as obj, so only prev carries data into it.
        groupScript("(" + finalize + ")(prev)", new BasicBSONObject(), grp, "mongo-group-finalize-script");
    }

    /**
     * @param script Script of {@code obj} and {@code prev}.
     * @param doc Document ({@code obj}).
     * @param grp Group ({@code prev}, a script object whose fields are copied back).
     * @param name Script name.
     * @throws GridException If failed.
     */
    private void groupScript(String script, BSONObject doc, BSONObject grp, String name) throws GridException {
        // Each group call enters its own context and exits it in finally, even when the script
        // fails.
        Context rhinoCtx = enterContext();

        try {
            // The scope wraps a one-field document, so the name obj resolves through
            // BsonScriptable.get to the document, itself wrapped on access by scriptable().
            Scriptable scope = new BsonScriptable(new BasicBSONObject("obj", doc));

            // The shared prototype makes the globals reachable; a null parent makes this wrapper
            // the top-level scope of the evaluation.
            scope.setPrototype(shared);
            scope.setParentScope(null);

            // prev is a plain JavaScript object, not a BSON wrapper, so fields the script assigns
            // land on it and can be read back after evaluation.
            Scriptable prev = rhinoCtx.newObject(scope);

            // Every group field is copied in; javaToJS passes strings, numbers and booleans as
            // they are and gives other Java values a Java wrapper.
            for (String f : grp.keySet())
                prev.put(f, prev, Context.javaToJS(grp.get(f), scope));

            // prev is stored as a property of the scope, so it takes precedence over any stored
            // function or document field with that name.
            scope.put("prev", scope, prev);

            // The script's return value is ignored; only its changes to prev count.
            rhinoCtx.evaluateString(scope, script, name, 1, null);

            // getIds lists the current properties of prev, including ones the script added, so new
            // fields reach grp too; fields the script deletes or sets to undefined keep their old
            // values in grp, because nothing is removed from it.
            for (Object id : prev.getIds()) {
                Object val = prev.get(id.toString(), prev);

                // Values are turned back into Java form: a BSON wrapper into its document, a
                // string-like value such as a concatenation result into a String, a Java wrapper
                // into the object it holds.
                if (val instanceof BsonScriptable)
                    val = ((BsonScriptable)val).bson();
                else if (val instanceof CharSequence)
                    val = val.toString();
                else if (val instanceof org.mozilla.javascript.Wrapper)
                    val = ((org.mozilla.javascript.Wrapper)val).unwrap();

                if (val != Undefined.instance)
                    grp.put(id.toString(), val);
            }
        }
        catch (RhinoException e) {
            // Rhino errors in the script surface as a scripting exception that names the group
            // step.
            throw new GridMongoScriptingException("Failed to evaluate group function.", e);
        }
        finally {
            Context.exit();
        }
    }

    /**
     * Converts cursor doing map function.
     *
     * @param map Map function.
     * @param cursor Cursor.
     * @param extScope External scope variables.
     * @param limit Limit.
     * @param execCtx Execution context.
     * @return Cursor.
     * @throws GridException If failed.
     */
    public GridMongoCursor<GridMongoDocument> mapCursor(String map, GridMongoCursor<GridMongoDocument> cursor,
        @Nullable Map<String, String> extScope, int limit, GridMongoExecutionContext execCtx) throws GridException {
        assert map != null;
        assert cursor != null;
        assert execCtx != null;

        // One context serves the whole cursor, rather than one per document.
        Context rhinoCtx = enterContext();

        Map<Object,Collection<Object>> res;

        try {
            // The external variables are evaluated once per run and sit in a scope every document
            // scope inherits from.
            Scriptable ext = setExternalScope(extScope, rhinoCtx);

            int cnt = 0;

            GridMongoDocument doc;

            while ((doc = cursor.next()) != null) {
                // Each document gets a fresh wrapper as its top-level scope, so the map function,
                // called without a receiver, sees this document as this and its fields as names.
                Scriptable scope = new BsonScriptable(GridMongoUtil.toBson(doc, execCtx));

                scope.setPrototype(ext);
                scope.setParentScope(null);

                // The function source is re-evaluated for every document, so it must be a function
                // expression.
                String script = "(" + map + ")()";

                rhinoCtx.evaluateString(scope, script, "mongo-map-script", 1, null);

                // Limit number of processed documents.
                if (limit > 0 && ++cnt >= limit)
                    break;
            }

            // The collected emits are read before the finally block detaches the map from the
            // thread; the reference stays usable after that.
            res = mapRes.get();
        }
        catch (RhinoException e) {
            throw new GridMongoScriptingException("Failed to evaluate map function.", e);
        }
        finally {
            Context.exit();

            // Removing the map in finally means the next run on this thread, even after a failed
            // one, starts with an empty map.
            mapRes.remove();

            // The input cursor is closed on every path.
            cursor.close();
        }

        // MapCursor encodes its documents with encodeObject, and this metadata tells the execution
        // context how to read them.
        execCtx.documentMetadata(GridMongoUtil.UNCOMPRESSED_META);

        // The cursor yields one {key, vals} document per distinct emitted key.
        return new MapCursor(res);
    }

    /**
     * Converts cursor for reduce function.
     *
     * @param reduce Reduce function.
     * @param finalize Finalize function.
     * @param cursor Input cursor.
     * @param extScope External scope variables.
     * @param inline Return result as embedded collection.
     * @param outDb Output database name.
     * @param outCol Output collection name.
     * @param outFullColName Output full collection name.
     * @param outAct Action type on the existing collection.
     * @param execCtx Execution context.
     * @return Output collection.
     * @throws GridException If failed.
     */
    public GridMongoCursor<GridMongoDocument> reduceCursor(String reduce, @Nullable String finalize,
        GridMongoCursor<GridMongoDocument> cursor, @Nullable Map<String, String> extScope, boolean inline,
        @Nullable GridMongoByteBuffer outDb, @Nullable GridMongoByteBuffer outCol,
        @Nullable byte[] outFullColName, @Nullable GridMongoMapReduceAction outAct, GridMongoExecutionContext execCtx)
        throws GridException {
        assert reduce != null;
        assert cursor != null;
        assert execCtx != null;

        // Input documents with the same key are merged: {key: "a", vals: [1, 2]} and {key: "a",
        // vals: [3]} give a -> [1, 2, 3] before reduce runs.
        Map<Object, Collection<Object>> map = new HashMap<>();

        try {
            GridMongoDocument doc;

            while ((doc = cursor.next()) != null) {
                BSONObject bson = GridMongoUtil.toBson(doc, execCtx);

                Object key = bson.get("key");
                // Each input document must carry vals as a collection, as MapCursor writes it.
                Collection<Object> vals = (Collection<Object>)bson.get("vals");

                Collection<Object> mappedVals = map.get(key);

                if (mappedVals == null)
                    map.put(key, mappedVals = new ArrayList<>());

                for (Object val : vals)
                    mappedVals.add(val);
            }
        }
        finally {
            cursor.close();
        }

        // The lookup is made before anything is written, so a non-null col means the output
        // collection already exists.
        GridMongoCollectionMetadata col = outFullColName != null ? ctx.meta().collection(outFullColName) : null;

        // ids collects keys for a MERGE, resMap keeps new values for a REDUCE, and res holds the
        // encoded output documents.
        Collection<Object> ids = new ArrayList<>();

        Map<Object,Object> resMap = new HashMap<>();

        ArrayList<GridMongoByteBuffer> res = new ArrayList<>();

        GridMongoFilter filter = null;

        Context rhinoCtx = enterContext();

        try {
            Scriptable ext = setExternalScope(extScope, rhinoCtx);

            for (Map.Entry<Object, Collection<Object>> e : map.entrySet()) {
                // key and vals become fields of the wrapper that serves as scope, so the reduce
                // script reads them by name; vals is turned into a JavaScript array first.
                BSONObject bson = new BasicBSONObject("key", e.getKey())
                    .append("vals", rhinoCtx.newArray(shared, e.getValue().toArray()));

                Scriptable scope = new BsonScriptable(bson);

                scope.setPrototype(ext);
                scope.setParentScope(null);

                // With reduce R and finalize F the script is "val = (R)(key, vals);(F)(key,
                // val);"; without F it ends with "val;", so in both cases the last statement's
                // value is the result.
                String script = "val = (" + reduce + ")(key, vals);" +
                    (finalize != null ? "(" + finalize + ")(key, val);" : "val;");

                // evaluateString returns the value of the last expression statement, which is the
                // finalized or reduced value.
                Object val = rhinoCtx.evaluateString(scope, script, "mongo-reduce-script", 1, null);

                // A document returned by the script comes back as a wrapper and is unwrapped to
                // its BSON.
                if (val instanceof BsonScriptable)
                    val = ((BsonScriptable)val).bson();

                Object key = e.getKey();

                // MERGE keeps the key so old documents with the same _id can be deleted later;
                // REDUCE keeps key and value to combine them with existing output first.
                if (outAct == GridMongoMapReduceAction.MERGE)
                    ids.add(key);
                else if (outAct == GridMongoMapReduceAction.REDUCE)
                    resMap.put(key, val);

                // For every action except REDUCE each key is encoded at once as {_id: key, value:
                // val}.
                if (outAct != GridMongoMapReduceAction.REDUCE)
                    res.add(GridMongoByteBuffer.wrap(GridMongoUtil.encodeObject(
                        new BasicDBObject("_id", key).append("value", val))));
            }

            // For REDUCE, output documents already stored under one of the new keys are read back
            // and reduced again together with the new value.
            if (outAct == GridMongoMapReduceAction.REDUCE) {
                assert res.isEmpty();

                // The filter matches _id against all new keys and is kept so the same documents
                // can be deleted before the insert.
                filter = idsFilter(resMap.keySet());

                GridMongoQueryCommand qry = new GridMongoQueryCommand(outFullColName, filter, null);

                GridMongoCursor cur = ctx.remote().query(qry);

                try {
                    GridMongoDocument existing;

                    while ((existing = cur.next()) != null) {
                        BSONObject bson = GridMongoUtil.toBson(existing, execCtx);

                        Object key = bson.get("_id");
                        Object oldVal = bson.get("value");

                        // An existing document with a null or missing value is skipped here; its
                        // key stays in resMap and is written later with the new value alone.
                        if (oldVal != null) {
                            Scriptable scope = new BsonScriptable(bson);

                            scope.setPrototype(ext);
                            scope.setParentScope(null);

                            // vals holds [old value, new value], and removing the key from resMap
                            // keeps the last loop from writing it twice; with old value 5, new
                            // value 3 and a summing reduce, the stored value becomes 8.
                            scope.put("vals", scope, rhinoCtx.newArray(scope, new Object[]{oldVal, resMap.remove(key)}));

                            // The existing document's _id field serves as the key argument.
                            String script = "(" + reduce + ")(_id, vals);";

                            Object val = rhinoCtx.evaluateString(scope, script, "mongo-reduce-script", 1, null);

                            if (val instanceof BsonScriptable)
                                val = ((BsonScriptable)val).bson();

                            res.add(GridMongoByteBuffer.wrap(GridMongoUtil.encodeObject(
                                new BasicDBObject("_id", key).append("value", val))));
                        }
                    }
                }
                finally {
                    cur.close();
                }

                // Keys with no usable stored value keep the value computed in the first pass.
                for (Map.Entry<Object,Object> e : resMap.entrySet()) {
                    res.add(GridMongoByteBuffer.wrap(GridMongoUtil.encodeObject(
                        new BasicDBObject("_id", e.getKey()).append("value", e.getValue()))));
                }
            }
        }
        catch (RhinoException ex) {
            throw new GridMongoScriptingException("Failed to evaluate reduce function.", ex);
        }
        finally {
           Context.exit();
        }

        // Inline output writes nothing to a collection; the cursor returns every result in one
        // document.
        if (inline)
            return new ReduceCursor(res);

        assert outCol != null;
        assert outFullColName != null;

        // REPLACE drops the output collection and creates it again, so the insert below fills an
        // empty collection.
        if (outAct == GridMongoMapReduceAction.REPLACE) {
            ctx.meta().dropCollection(outFullColName);

            col = ctx.meta().createCollectionIfAbsent(outFullColName);
        }
        else if (col != null) {
            // A null filter means the REDUCE branch did not run; for MERGE the delete filter is
            // built from the new keys.
            if (filter == null) {
                assert outAct == GridMongoMapReduceAction.MERGE;

                filter = idsFilter(ids);
            }

            // Old documents under the new keys are deleted first, and waiting on the future keeps
            // the insert from starting before the delete ends.
            ctx.remote().delete(col, new GridMongoDeleteCommand(col.id(), col.name(), filter, false)).get();
        }

        // A collection that was missing before is created just before the insert.
        if (col == null)
            col = ctx.meta().createCollectionIfAbsent(outFullColName);

        GridMongoInsertCommand cmd = new GridMongoInsertCommand(col.id(), col.name(), res, false);

        // Waiting on the insert means the caller receives the cursor only after the data is
        // written.
        ctx.remote().insert(col, cmd).get();

        // This cursor reports where the output went instead of the results themselves.
        return new ReduceCursor(outDb, outCol);
    }

    /**
     * Creates filter which filter by given IDs set.
     *
     * @param ids IDs.
     * @return Filter.
     * @throws GridException If failed.
     */
    private GridMongoFilter idsFilter(Collection<Object> ids) throws GridException {
        assert ids != null;

        // The filter is built by encoding {_id: {$in: ids}} to BSON and parsing it like a query
        // sent by a client.
        return GridMongoParseManager.parseFilter(new GridMongoDocumentScanner(GridMongoUtil.encodeObject(
            new BasicDBObject("_id", new BasicDBObject("$in", ids)))));
    }

    /**
     * Sets external scope variables in a scope of their own, whose prototype is the shared scope.
     *
     * @param extScope External scope.
     * @param rhinoCtx Rhino context.
     * @return Scope of the call, holding its external scope variables.
     */
    private Scriptable setExternalScope(@Nullable Map<String, String> extScope, Context rhinoCtx) {
        // Each call gets a new scope with the shared scope as prototype, so the external variables
        // it defines do not leak into other runs.
        Scriptable scope = rhinoCtx.newObject(shared);

        scope.setPrototype(shared);
        scope.setParentScope(null);

        // Each entry becomes an assignment whose value is JavaScript source: {n: "10", s: "'x'"}
        // gives "n = 10; s = 'x'; ", and the values land in this scope, where document scopes find
        // them through their prototype.
        if (!F.isEmpty(extScope)) {
            String script = "";

            for (Map.Entry<String, String> e : extScope.entrySet())
                script += e.getKey() + " = " + e.getValue() + "; ";

            rhinoCtx.evaluateString(scope, script, "mongo-scope-script", 1, null);
        }

        return scope;
    }

    /**
     * Evaluates scripting code.
     *
     * @param scope Scope.
     * @param script Script.
     * @param name Script name.
     * @return Result.
     * @throws GridMongoScriptingException If failed.
     */
    @Nullable private Object eval(Scriptable scope, String script, String name) throws GridMongoScriptingException {
        assert scope != null;
        assert script != null;
        assert name != null;

        // A context is entered even when the caller already holds one, since nested enters are
        // counted by Rhino.
        Context rhinoCtx = enterContext();

        try {
            // A document scope of a map or reduce call keeps its chain through the call's scope.
            if (scope.getPrototype() == null) {
                scope.setPrototype(shared);
                scope.setParentScope(null);
            }

            try {
                return rhinoCtx.evaluateString(scope, script, name, 1, null);
            }
            catch (RhinoException e) {
                throw new GridMongoScriptingException("Failed to evaluate script: " + name, e);
            }
        }
        finally {
            Context.exit();
        }
    }

    /**
     * Defines global functions and variables.
     *
     * @param scope Scope to populate.
     */
    private void defineGlobalFunctions(ScriptableObject scope) {
        // With no argument assert fails; with one it fails when that Boolean is false; with two or
        // more the second argument is added to the message.
        scope.defineProperty("assert", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length == 0)
                    throw new GridMongoScriptingException("Assertion failed.");
                else if (args.length == 1) {
                    boolean b = (Boolean)args[0];

                    if (!b)
                        throw new GridMongoScriptingException("Assertion failed.");
                }
                else {
                    boolean b = (Boolean)args[0];
                    String msg = (String)args[1];

                    if (!b)
                        throw new GridMongoScriptingException("Assertion failed: " + msg);
                }

                return null;
            }
        }, 13);

        // doassert always fails, adding its first argument, if any, to the message.
        scope.defineProperty("doassert", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length == 0)
                    throw new GridMongoScriptingException("Assertion failed.");
                else
                    throw new GridMongoScriptingException("Assertion failed: " + args[0]);
            }
        }, 13);

        // gc asks the JVM for a garbage collection and returns null.
        scope.defineProperty("gc", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                System.gc();

                return null;
            }
        }, 13);

        // Script numbers arrive as Java Number objects, so both integral and fractional values
        // count.
        scope.defineProperty("isNumber", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return args.length != 0 && args[0] instanceof Number;
            }
        }, 13);

        scope.defineProperty("isString", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return args.length != 0 && args[0] instanceof String;
            }
        }, 13);

        // null counts as an object, as typeof null does in JavaScript: isObject(null) is true,
        // isObject(5), isObject("s") and isObject(true) are false, and functions are excluded too.
        scope.defineProperty("isObject", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return args.length != 0 && (args[0] == null ||
                    !(args[0] instanceof Undefined) && !(args[0] instanceof Boolean) &&
                    !(args[0] instanceof Number) && !(args[0] instanceof String) && !(args[0] instanceof BaseFunction));
            }
        }, 13);

        // A 32-character string without dashes is split 8-4-4-4-12, e.g.
        // 0123456789abcdef0123456789abcdef becomes 01234567-89ab-cdef-0123-456789abcdef before
        // UUID.fromString parses it.
        scope.defineProperty("UUID", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length == 0 || !(args[0] instanceof String) || ((String)args[0]).length() != 32)
                    throw new GridMongoScriptingException("UUID string must be 32 characters long.");

                String str = (String)args[0];

                SB sb = new SB(36);

                sb.a(str.substring(0, 8)).a('-').a(str.substring(8, 12)).a('-').a(str.substring(12, 16)).a('-')
                    .a(str.substring(16, 20)).a('-').a(str.substring(20));

                return UUID.fromString(sb.toString());
            }
        }, 13);

        // Numbers are truncated by intValue, so 3.9 gives 3; a string must parse as an integer, so
        // "12" gives 12 while "1.5" gives 0; no argument or any other type also gives 0.
        scope.defineProperty("NumberInt", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length == 0)
                    return 0;

                if (args[0] instanceof Number)
                    return ((Number)args[0]).intValue();
                else if (args[0] instanceof String) {
                    try {
                        return Integer.parseInt((String)args[0]);
                    }
                    catch (NumberFormatException ignored) {
                        return 0;
                    }
                }

                return 0;
            }
        }, 13);

        // Same rules as NumberInt with long values: 3.9 gives 3, "12" gives 12, and unparseable
        // strings or other types give 0.
        scope.defineProperty("NumberLong", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length == 0)
                    return 0L;

                if (args[0] instanceof Number)
                    return ((Number)args[0]).longValue();
                else if (args[0] instanceof String) {
                    try {
                        return Long.parseLong((String)args[0]);
                    }
                    catch (NumberFormatException ignored) {
                        return 0L;
                    }
                }

                return 0L;
            }
        }, 13);

        // The string must pass ObjectId.isValid before an ObjectId is built from it.
        scope.defineProperty("ObjectId", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length == 0 || !(args[0] instanceof String))
                    throw new GridMongoScriptingException("ObjectId function accepts one string argument.");

                String str = (String)args[0];

                if (!ObjectId.isValid(str))
                    throw new GridMongoScriptingException("ObjectId is invalid: " + str);

                return new ObjectId(str);
            }
        }, 13);

        // A fractional delay is truncated to whole milliseconds; if the thread is interrupted the
        // sleep ends early and the interrupt flag is set again for later code.
        scope.defineProperty("sleep", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length == 0 || !(args[0] instanceof Number))
                    throw new GridMongoScriptingException("Sleep function accepts one numeric argument.");

                long ms = ((Number)args[0]).longValue();

                try {
                    Thread.sleep(ms);
                }
                catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                }

                return null;
            }
        }, 13);

        // md5Hex returns the digest of the string as 32 lowercase hex characters.
        scope.defineProperty("hex_md5", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length == 0 || !(args[0] instanceof String))
                    throw new GridMongoScriptingException("hex_md5 function accepts one string argument.");

                String str = (String)args[0];

                return DigestUtils.md5Hex(str);
            }
        }, 13);

        // The type is checked as a double, so any value from 0 to 255 inclusive passes, fractions
        // included; the data is Base64-decoded only to count its bytes, so "AQID" gives len 3, and
        // the returned object keeps len and type, not the bytes.
        scope.defineProperty("BinData", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length < 2)
                    throw new GridMongoScriptingException("BinData needs 2 arguments.");

                if (!(args[0] instanceof Number))
                    throw new GridMongoScriptingException("First argument must be a Number between 0 and 255 inclusive.");

                double type = ((Number)args[0]).doubleValue();

                if (type < 0 || type > 255)
                    throw new GridMongoScriptingException("First argument must be a Number between 0 and 255 inclusive.");

                if (!(args[1] instanceof String))
                    throw new GridMongoScriptingException("Second argument must be a String.");

                String data = (String)args[1];

                Scriptable scriptable = new ScriptableObject() {
                    @Override public String getClassName() {
                        return "BinData";
                    }
                };

                int len = Base64.decodeBase64(data).length;

                scriptable.put("len", scriptable, len);
                scriptable.put("type", scriptable, type);

                return scriptable;
            }
        }, 13);

        // The second argument must already be an ObjectId, such as one made by the ObjectId
        // global.
        scope.defineProperty("DBPointer", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length < 2)
                    throw new GridMongoScriptingException("DBPointer needs 2 arguments.");

                if (!(args[0] instanceof String))
                    throw new GridMongoScriptingException("First argument must be a String.");

                if (!(args[1] instanceof ObjectId))
                    throw new GridMongoScriptingException("Second argument must be an ObjectId.");

                return new DBPointer((String)args[0], (ObjectId)args[1]);
            }
        }, 13);

        // The reference is built with no database, the first argument as collection name, and the
        // second as id of any type.
        scope.defineProperty("DBRef", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length < 2)
                    throw new GridMongoScriptingException("DBRef needs 2 arguments.");

                if (!(args[0] instanceof String))
                    throw new GridMongoScriptingException("First argument must be a String.");

                return new DBRef(null, (String)args[0], args[1]);
            }
        }, 13);

        // Decoding only checks the hex string and counts its bytes, so "0a0b" gives len 2;
        // odd-length or non-hex input fails, and type and hex are kept as given.
        scope.defineProperty("HexData", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length < 2)
                    throw new GridMongoScriptingException("HexData needs 2 arguments.");

                if (!(args[0] instanceof Number))
                    throw new GridMongoScriptingException("First argument must be a Number.");

                if (!(args[1] instanceof String))
                    throw new GridMongoScriptingException("Second argument must be a String.");

                Scriptable scriptable = new ScriptableObject() {
                    @Override public String getClassName() {
                        return "HexData";
                    }
                };

                int len;

                try {
                    len = Hex.decodeHex(((String)args[1]).toCharArray()).length;
                }
                catch (DecoderException ignored) {
                    throw new GridMongoScriptingException("Invalid hex data: " + args[1]);
                }

                scriptable.put("len", scriptable, len);
                scriptable.put("type", scriptable, args[0]);
                scriptable.put("hex", scriptable, args[1]);

                return scriptable;
            }
        }, 13);

        // A new formatter is made per call because SimpleDateFormat instances cannot be shared
        // between threads; strings are read as UTC in the form yyyy-MM-dd'T'HH:mm:ss.SSS, and with
        // no argument the current time is returned.
        scope.defineProperty("ISODate", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                Date date;

                if (args.length > 0) {
                    if (!(args[0] instanceof String))
                        throw new GridMongoScriptingException("First argument must be a String.");

                    try {
                        SimpleDateFormat fmt = new SimpleDateFormat(ISO_DATE_FMT);

                        fmt.setTimeZone(TimeZone.getTimeZone("UTC"));

                        date = fmt.parse((String)args[0]);
                    }
                    catch (ParseException ignored) {
                        throw new GridMongoScriptingException("Invalid ISO date: " + args[0]);
                    }
                }
                else
                    date = new Date();

                return date;
            }
        }, 13);

        // Exactly one argument is refused; with two, both are truncated to long; with none, both
        // parts are 0.
        scope.defineProperty("Timestamp", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                final long time;
                final long inc;

                if (args.length > 0) {
                    if (args.length < 2)
                        throw new GridMongoScriptingException("Timestamp needs 0 or 2 arguments.");

                    if (!(args[0] instanceof Number))
                        throw new GridMongoScriptingException("First argument must be a Number.");

                    if (!(args[1] instanceof Number))
                        throw new GridMongoScriptingException("Second argument must be a Number.");

                    time = ((Number)args[0]).longValue();
                    inc = ((Number)args[1]).longValue();
                }
                else {
                    time = 0;
                    inc = 0;
                }

                Scriptable scriptable = new ScriptableObject() {
                    @Override public String getClassName() {
                        return "Timestamp";
                    }
                };

                // t and i are plain properties, while getTime and getInc return the captured
                // values, so reassigning t in a script does not change what getTime returns.
                scriptable.put("t", scriptable, time);
                scriptable.put("i", scriptable, inc);

                scriptable.put("getTime", scriptable, new BaseFunction() {
                    @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                        return time;
                    }
                });

                scriptable.put("getInc", scriptable, new BaseFunction() {
                    @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                        return inc;
                    }
                });

                return scriptable;
            }
        }, 13);

        // version returns the version reported by the kernal context.
        scope.defineProperty("version", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return ctx.kernal().version();
            }
        }, 13);

        // Serialization uses the driver's JSON helper; with no argument the result is undefined.
        scope.defineProperty("tojson", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return args.length == 0 ? Undefined.instance : JSON.serialize(args[0]);
            }
        }, 13);

        scope.defineProperty("tojsonObject", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return args.length == 0 ? Undefined.instance : JSON.serialize(args[0]);
            }
        }, 13);

        // Line breaks are stripped from the serialized form so the result fits on one line.
        scope.defineProperty("tojsononeline", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return args.length == 0 ? Undefined.instance :
                    JSON.serialize(args[0]).replaceAll("\n", "").replaceAll("\r", "");
            }
        }, 13);

        // print, printjson and printjsononeline accept any arguments and output nothing.
        scope.defineProperty("print", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // No-op.

                return null;
            }
        }, 13);

        scope.defineProperty("printjson", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // No-op.

                return null;
            }
        }, 13);

        scope.defineProperty("printjsononeline", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // No-op.

                return null;
            }
        }, 13);

        // Map is defined only so scripts can name it; calling it returns null.
        scope.defineProperty("Map", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                // No-op.

                return null;
            }
        }, 13);

        // emit appends to the current thread's result map; extra arguments beyond two are ignored,
        // and keys group by Java equality, so emit("a", 1) then emit("a", 2) give a -> [1, 2].
        scope.defineProperty("emit", new BaseFunction() {
            @Override public Object call(Context rhinoCtx, Scriptable scope, Scriptable thisObj, Object[] args) {
                if (args.length < 2)
                    throw new IllegalArgumentException("emit() function needs 2 arguments.");

                Object key = args[0];
                Object val = args[1];

                Map<Object,Collection<Object>> res = mapRes.get();

                Collection<Object> vals = res.get(key);

                if (vals == null)
                    res.put(key, vals = new LinkedList<>());

                vals.add(val);

                return null;
            }
        }, 13);
    }

    /**
     * Creates scriptable object from BSON object.
     *
     * @param bson BSON.
     * @param scope Scope.
     * @param parent Parent.
     * @return Scriptable pointing to original BSON.
     */
    private ScriptableObject scriptable(BSONObject bson, ScriptableObject scope, Scriptable parent) {
        assert bson != null;

        ScriptableObject scriptable;

        // A BSON list becomes a JavaScript array in the given scope, its elements passed as they
        // are.
        if (bson instanceof BasicBSONList) {
            Context rhinoCtx = enterContext();

            try {
                scriptable = (ScriptableObject)rhinoCtx.newArray(scope, ((Collection)bson).toArray());
            }
            finally {
                Context.exit();
            }
        }
        else if (bson instanceof LazyBSONList) {
            // The lazy list is copied element by element into a list before the array is built.
            Collection<Object> col = new ArrayList<>(((Collection)bson).size());

            for (Object obj : (Collection)bson)
                col.add(obj);

            Context rhinoCtx = enterContext();

            try {
                scriptable = (ScriptableObject)rhinoCtx.newArray(scope, col.toArray());
            }
            finally {
                Context.exit();
            }
        }
        else
            scriptable = new BsonScriptable(bson, scope);

        // The parent is the wrapper the value was read from.
        scriptable.setParentScope(parent);

        return scriptable;
    }

    /**
     * BSON wrapper for scripts.
     */
    private class BsonScriptable extends ScriptableObject {
        /** BSON. */
        private final BSONObject bson;

        /** Scope. */
        private final ScriptableObject scope;

        /**
         * Creates an object with given scope and BSON.
         *
         * @param bson BSON.
         * @param scope Scope.
         */
        private BsonScriptable(BSONObject bson, ScriptableObject scope) {
            // This form is used for nested documents, which share the scope of the top-level
            // wrapper.
            assert bson != null;
            assert scope != null;

            this.bson = bson;

            this.scope = scope;
        }

        /**
         * Creates an object with itself as scope and given BSON.
         *
         * @param bson BSON.
         */
        private BsonScriptable(BSONObject bson) {
            assert bson != null;

            this.bson = bson;

            // This form makes the wrapper its own scope, as when it is the top-level scope of an
            // evaluation.
            this.scope = this;
        }

        /**
         * Gets underlying BSON object.
         *
         * @return bson BSON.
         */
        public BSONObject bson() {
            return bson;
        }

        /** {@inheritDoc} */
        @Override public Object get(int idx, Scriptable start) {
            // Index access becomes name access, so arr[0] reads field "0".
            return get(String.valueOf(idx), start);
        }

        /** {@inheritDoc} */
        @Override public Object get(String name, Scriptable start) {
            // Own properties, such as obj, prev, val or variables the script assigned, come first
            // and hide stored functions and document fields with the same name.
            Object obj = super.get(name, start);

            if (obj != NOT_FOUND)
                return obj;

            // A stored function is checked before the document, so a stored function named like a
            // field hides that field.
            String funcBody = jsFunctionBody(name);

            if (funcBody != null) {
                // Evaluating name = body defines the function as a property of the scope, where
                // the next line reads it.
                eval(scope, name + " = " + funcBody, "mongo-stored-function-" + name);

                obj = super.get(name, start);

                assert obj != null;

                // The function is also defined on the shared scope, so scopes that reach it
                // through prototypes can see it.
                shared.defineProperty(name, obj, 13);

                return obj;
            }

            // A missing field returns NOT_FOUND so Rhino keeps looking along the prototype chain,
            // e.g. to external variables and globals; a field present with a null value returns
            // null.
            if (!bson.containsField(name))
                return NOT_FOUND;

            obj = bson.get(name);

            // A nested document gets a fresh wrapper on each read, over the same BSON object, so
            // it shows its current fields.
            return obj instanceof BSONObject ? scriptable((BSONObject)obj, scope, this) : obj;
        }

        /** {@inheritDoc} */
        @Override public boolean has(int idx, Scriptable start) {
            return has(String.valueOf(idx), start);
        }

        /** {@inheritDoc} */
        @Override public boolean has(String name, Scriptable start) {
            // has checks the same three sources as get, so names resolve the same way in both.
            return super.has(name, start) || jsFunctionBody(name) != null || bson.containsField(name);
        }

        /** {@inheritDoc} */
        @Override public String getClassName() {
            // The class name Rhino reports is the simple name of this class.
            return U.getSimpleName(getClass());
        }

        /**
         * Gets JavaScript function body for given name.
         *
         * @param name Function name.
         * @return Function body, if such JS function was stored earlier, {@code null} otherwise.
         */
        @Nullable private String jsFunctionBody(String name) {
            try {
                // The metadata is asked on every lookup of a name not held as a property; its
                // checked exception is wrapped because Scriptable methods cannot declare one.
                return ctx.meta().jsFunctionBody(name);
            }
            catch (GridException e) {
                throw new GridMongoScriptingException(e);
            }
        }
    }

    /**
     * Cursor by map results, saved in memory.
     */
    private static class MapCursor extends GridMongoCursor<GridMongoDocument> {
        /** Emitted results iterator. */
        private final Iterator<Map.Entry<Object,Collection<Object>>> it;

        /**
         * Creates cursor with given set of emitted results.
         *
         * @param res Emitted results.
         */
        private MapCursor(Map<Object,Collection<Object>> res) {
            assert res != null;

            // The cursor walks the entries once; each next() call moves the iterator.
            this.it = res.entrySet().iterator();
        }

        /** {@inheritDoc} */
        @Nullable @Override public GridMongoDocument next() throws GridMongoException {
            if (!it.hasNext())
                return null;

            Map.Entry<Object,Collection<Object>> e = it.next();

            // Each entry becomes one document, e.g. a -> [1, 2] gives {key: "a", vals: [1, 2]},
            // the shape reduceCursor reads.
            BSONObject bson = new BasicDBObject("key", e.getKey()).append("vals", e.getValue());

            return new GridMongoDocumentAdapter(GridMongoUtil.encodeObject(bson));
        }

        /** {@inheritDoc} */
        @Override public void close() {
            // No-op.
        }
    }

    /**
     * Cursor by reduce results, saved in memory or in MongoDB collection.
     *
     * Returns single document:
     * {
     *     'ok' : 1.0,
     *     'results' : [ { '_id' : key, 'value' : result }, ... ]
     * }
     * or
     * {
     *     'ok' : 1.0,
     *     'result' : { 'db' : outDb, 'collection' : outCol }
     * }
     */
    private static class ReduceCursor extends GridMongoCursor<GridMongoDocument> {
        /** Success indicator. */
        private static final GridMongoByteBuffer OK = GridMongoUtil.bytes("ok");

        /** Results. */
        private static final GridMongoByteBuffer RESULTS = GridMongoUtil.bytes("results");

        /** Result. */
        private static final GridMongoByteBuffer RESULT = GridMongoUtil.bytes("result");

        /** Database. */
        private static final GridMongoByteBuffer DB = GridMongoUtil.bytes("db");

        /** Collection. */
        private static final GridMongoByteBuffer COL = GridMongoUtil.bytes("collection");

        /** Output embedded collection. */
        private final Collection<GridMongoByteBuffer> res;

        /** Output database name. */
        private final GridMongoByteBuffer outDb;

        /** Output collection name. */
        private final GridMongoByteBuffer outCol;

        /** Whether output document has not been returned yet. */
        private boolean hasNext = true;

        /**
         * Creates cursor with given embedded collection.
         *
         * @param res Embedded collection.
         */
        private ReduceCursor(Collection<GridMongoByteBuffer> res) {
            // This form builds the inline answer, with results in a nested array.
            assert res != null;

            this.res = res;

            outDb = null;
            outCol = null;
        }

        /**
         * Creates cursor with given collection.
         *
         * @param outDb Output database.
         * @param outCol Output collection.
         */
        private ReduceCursor(@Nullable GridMongoByteBuffer outDb, GridMongoByteBuffer outCol) {
            // This form builds the answer naming the output collection; a null database is written
            // as a BSON null.
            assert outCol != null;

            this.outDb = outDb;
            this.outCol = outCol;
            this.res = null;
        }

        /** {@inheritDoc} */
        @Nullable @Override public GridMongoDocument next() throws GridException {
            // The cursor returns exactly one document, then null.
            if (!hasNext)
                return null;

            hasNext = false;

            // Size of nested 'results' array or 'result' document.
            int resSize = 5;

            // An array element takes a type byte, its index name and terminator, and the document
            // bytes; res.size() counts one type byte per element, sizeOfIndexesUpTo covers the
            // names of indexes 0 to size - 1, and the loop adds each document's size.
            if (res != null) {
                resSize += res.size() + GridMongoUtil.UNCOMPRESSED_META.sizeOfIndexesUpTo(res.size() - 1);

                for (GridMongoByteBuffer doc : res)
                    resSize += doc.size();
            }
            else {
                // Each field takes a type byte, its name and a terminator; a string value adds a
                // 4-byte length, its bytes and a terminator, while a null value adds nothing. With
                // a 4-byte database name and a 3-byte collection name this gives 5 + 4 + 9 + 20 =
                // 38.
                assert outCol != null;

                // 'db' and 'collection' fields.
                resSize += 1 + DB.size() + 1;

                if (outDb != null)
                    resSize += 4 + outDb.size() + 1;

                resSize += 1 + COL.size() + 1 + 4 + outCol.size() + 1;
            }

            // Total document size including 'ok' field and nested 'results' or 'result' field.
            int size = 5 + OK.size() + 1 + 8 + 1 + (res != null ? RESULTS.size() : RESULT.size()) + 1 + resSize + 1;

            // The total is the 4-byte length and final terminator, the ok field (type, name,
            // terminator, 8-byte double) and the results or result field (type, name, terminator,
            // resSize); with the sizes above, 5 + 2 + 1 + 8 + 1 + 6 + 1 + 38 + 1 = 63, and the
            // writer is sized to that.
            GridMongoDocumentWriter wr = new GridMongoByteArrayWriter(size);

            // Size.
            wr.writeInt(size);

            // 'ok' : 1.0 (success)
            wr.writeByte(GridMongoValue.TYPE_DOUBLE);
            wr.writeBytes(OK);
            wr.writeByte((byte)0);
            // ok is always 1.0, since failures are thrown before this cursor is built.
            wr.writeDouble(1d);

            if (res != null) {
                // 'results'
                wr.writeByte(GridMongoValue.TYPE_ARRAY);
                wr.writeBytes(RESULTS);
                wr.writeByte((byte)0);
                // The nested length is resSize, which already counts its own 4 bytes and trailing
                // terminator.
                wr.writeInt(resSize);

                int cnt = 0;

                for (GridMongoByteBuffer doc : res) {
                    wr.writeByte(GridMongoValue.TYPE_DOCUMENT);
                    // Array keys are the indexes "0", "1", and so on, written as names, as BSON
                    // arrays require.
                    wr.writeBytes(GridMongoUtil.arrayIndexBytes(cnt++));
                    wr.writeByte((byte)0);
                    wr.writeBytes(doc);
                }

                // End.
                wr.writeByte((byte)0);
            }
            else {
                assert outCol != null;

                // 'result' : { ... }
                wr.writeByte(GridMongoValue.TYPE_DOCUMENT);
                wr.writeBytes(RESULT);
                wr.writeByte((byte)0);
                wr.writeInt(resSize);

                if (outDb != null) {
                    wr.writeByte(GridMongoValue.TYPE_STRING);
                    wr.writeBytes(DB);
                    wr.writeByte((byte)0);
                    wr.writeInt(outDb.size() + 1);
                    wr.writeBytes(outDb);
                    wr.writeByte((byte)0);
                }
                else {
                    // A BSON null element has no value bytes, matching the size count for a
                    // missing database name.
                    wr.writeByte(GridMongoValue.TYPE_NULL);
                    wr.writeBytes(DB);
                    wr.writeByte((byte)0);
                }

                wr.writeByte(GridMongoValue.TYPE_STRING);
                wr.writeBytes(COL);
                wr.writeByte((byte)0);
                // A BSON string length counts its trailing zero, so a 3-byte name is written as 4.
                wr.writeInt(outCol.size() + 1);
                wr.writeBytes(outCol);
                wr.writeByte((byte)0);

                // End.
                wr.writeByte((byte)0);
            }

            // End.
            wr.writeByte((byte)0);

            // The finished buffer is exposed as a document through the adapter.
            return new GridMongoDocumentAdapter(wr.document());
        }

        /** {@inheritDoc} */
        @Override public void close() {
            // After close, next returns null even if the document was never read.
            hasNext = false;
        }
    }
}
