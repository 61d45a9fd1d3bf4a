/*
 * Turns wire requests into executable command objects: plain queries, the command-style queries
 * count, distinct, aggregate, findAndModify and mapReduce, and updates, deletes and inserts. Every
 * parser walks raw document bytes with a GridMongoDocumentScanner, matches field names against the
 * pre-encoded byte-buffer keys, and builds filter trees, transformer arrays and aggregate
 * pipelines from them. A nested value is read by saving the scanner position, calling down(),
 * parsing, and restoring with position(pos, false), so the caller's next() resumes at the
 * following sibling; every helper relies on this pattern. Update and projection parsing share a
 * per-request GridMongoParsingContext that records positional '$' use and hands out ids. Updates
 * and findAndModify are checked against the collection's shard key before their command is built.
 */
package org.renvano.grid.kernal.processors.mongo.parser;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoException;
import org.renvano.grid.kernal.processors.mongo.GridMongoManager;
import org.renvano.grid.kernal.processors.mongo.GridMongoMapReduceAction;
import org.renvano.grid.kernal.processors.mongo.GridMongoSortOrder;
import org.renvano.grid.kernal.processors.mongo.GridMongoUtil;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregateCommandResult;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoCountAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoDistinctAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoElemMatchAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoGroupAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoMapReduceAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoPipelineAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoProjectionAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSkipLimitAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSortAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoUnwindAggregate;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoAbstractQueryCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoDeleteCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoFindAndDeleteCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoFindAndUpdateCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoInsertCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoQueryCommand;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoQueryHint;
import org.renvano.grid.kernal.processors.mongo.command.GridMongoUpdateCommand;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKey;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoCompositeKeyDefinition;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValue;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoRawValueAdapter;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.document.GridMongoValueAdapter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoCompoundFilter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilterFactory;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoTreeFilter;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoCollectionMetadata;
import org.renvano.grid.kernal.processors.mongo.meta.GridMongoIndexDescriptor;
import org.renvano.grid.kernal.processors.mongo.optimize.GridMongoOptimizeManager;
import org.renvano.grid.kernal.processors.mongo.server.wire.GridMongoCommandHandler;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoDeleteRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoInsertRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoQueryRequest;
import org.renvano.grid.kernal.processors.mongo.server.wire.msg.GridMongoUpdateRequest;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoExpression;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoGroupOperator;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoOperandInitTransformer;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoProjectionTransformer;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformer;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTransformerFactory;
import org.renvano.grid.kernal.processors.mongo.transform.GridMongoTreeTransformer;
import org.renvano.grid.typedef.F;
import org.renvano.grid.typedef.T2;
import org.renvano.grid.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * Mongo command parser.
 */
public class GridMongoParseManager extends GridMongoManager {
    /** */
    private static final GridMongoByteBuffer QUERY_OLD = GridMongoUtil.bytes("query");

    /** */
    private static final GridMongoByteBuffer ORDER_BY_OLD = GridMongoUtil.bytes("orderby");

    /** */
    private static final GridMongoByteBuffer QUERY = GridMongoUtil.bytes("$query");

    /** */
    private static final GridMongoByteBuffer ORDER_BY = GridMongoUtil.bytes("$orderby");

    /** */
    private static final GridMongoByteBuffer HINT = GridMongoUtil.bytes("$hint");

    /** */
    private static final GridMongoByteBuffer EXPLAIN = GridMongoUtil.bytes("$explain");

    /** */
    private static final GridMongoByteBuffer MIN = GridMongoUtil.bytes("$min");

    /** */
    private static final GridMongoByteBuffer MAX = GridMongoUtil.bytes("$max");

    /** */
    private static final GridMongoByteBuffer READ_PREFERENCE = GridMongoUtil.bytes("$readPreference");

    /** */
    private static final GridMongoByteBuffer MODE = GridMongoUtil.bytes("mode");

    /** */
    private static final GridMongoByteBuffer PRIMARY = GridMongoUtil.bytes("primary");

    /** */
    private static final GridMongoByteBuffer PRIMARY_PREFERRED = GridMongoUtil.bytes("primaryPreferred");

    /** */
    private static final GridMongoByteBuffer SECONDARY = GridMongoUtil.bytes("secondary");

    /** */
    private static final GridMongoByteBuffer SECONDARY_PREFERRED = GridMongoUtil.bytes("secondaryPreferred");

    /** */
    private static final GridMongoByteBuffer NEAREST = GridMongoUtil.bytes("nearest");

    /** */
    private static final GridMongoByteBuffer DISTINCT = GridMongoUtil.bytes("distinct");

    /** */
    private static final GridMongoByteBuffer FIND_AND_MODIFY = GridMongoUtil.bytes("findAndModify");

    /** */
    private static final GridMongoByteBuffer FIND_AND_MODIFY_LOW_CASE =
        GridMongoUtil.bytes("findandmodify");

    /** */
    private static final GridMongoByteBuffer REMOVE = GridMongoUtil.bytes("remove");

    /** */
    private static final GridMongoByteBuffer SORT_NO_$ = GridMongoUtil.bytes("sort");

    /** */
    private static final GridMongoByteBuffer UPDATE = GridMongoUtil.bytes("update");

    /** */
    private static final GridMongoByteBuffer NEW = GridMongoUtil.bytes("new");

    /** */
    private static final GridMongoByteBuffer FIELDS = GridMongoUtil.bytes("fields");

    /** */
    private static final GridMongoByteBuffer UPSERT = GridMongoUtil.bytes("upsert");

    /** */
    private static final GridMongoByteBuffer AGGREGATE = GridMongoUtil.bytes("aggregate");

    /** */
    private static final GridMongoByteBuffer PIPELINE = GridMongoUtil.bytes("pipeline");

    /** */
    private static final GridMongoByteBuffer KEY = GridMongoUtil.bytes("key");

    /** */
    private static final GridMongoByteBuffer COUNT = GridMongoUtil.bytes("count");

    /** */
    private static final GridMongoByteBuffer LIMIT = GridMongoUtil.bytes("limit");

    /** */
    private static final GridMongoByteBuffer SKIP = GridMongoUtil.bytes("skip");

    /** */
    private static final GridMongoByteBuffer MAPREDUCE = GridMongoUtil.bytes("mapreduce");

    /** */
    private static final GridMongoByteBuffer MR_MAP = GridMongoUtil.bytes("map");

    /** */
    private static final GridMongoByteBuffer MR_REDUCE = GridMongoUtil.bytes("reduce");

    /** */
    private static final GridMongoByteBuffer MR_FINALIZE = GridMongoUtil.bytes("finalize");

    /** */
    private static final GridMongoByteBuffer MR_QUERY = GridMongoUtil.bytes("query");

    /** */
    private static final GridMongoByteBuffer MR_SCOPE = GridMongoUtil.bytes("scope");

    /** */
    private static final GridMongoByteBuffer MR_LIMIT = GridMongoUtil.bytes("limit");

    /** */
    private static final GridMongoByteBuffer MR_SORT = GridMongoUtil.bytes("sort");

    /** */
    private static final GridMongoByteBuffer MR_OUT = GridMongoUtil.bytes("out");

    /** */
    private static final GridMongoByteBuffer MR_OUT_INLINE = GridMongoUtil.bytes("inline");

    /** */
    private static final GridMongoByteBuffer MR_OUT_DB = GridMongoUtil.bytes("db");

    /** */
    private static final GridMongoByteBuffer MR_OUT_REPLACE = GridMongoUtil.bytes("replace");

    /** */
    private static final GridMongoByteBuffer MR_OUT_MERGE = GridMongoUtil.bytes("merge");

    /** */
    private static final GridMongoByteBuffer MR_OUT_REDUCE = GridMongoUtil.bytes("reduce");

    /** */
    private static final GridMongoByteBuffer $_REF = GridMongoUtil.bytes("$ref");

    /** */
    private static final GridMongoByteBuffer AND = GridMongoUtil.bytes("$and");

    /** */
    private static final GridMongoByteBuffer OR = GridMongoUtil.bytes("$or");

    /** */
    private static final GridMongoByteBuffer NOR = GridMongoUtil.bytes("$nor");

    /** */
    private static final GridMongoByteBuffer NOT = GridMongoUtil.bytes("$not");

    /** */
    private static final GridMongoByteBuffer NE = GridMongoUtil.bytes("$ne");

    /** */
    private static final GridMongoByteBuffer EXISTS = GridMongoUtil.bytes("$exists");

    /** */
    private static final GridMongoByteBuffer GT = GridMongoUtil.bytes("$gt");

    /** */
    private static final GridMongoByteBuffer LT = GridMongoUtil.bytes("$lt");

    /** */
    private static final GridMongoByteBuffer GTE = GridMongoUtil.bytes("$gte");

    /** */
    private static final GridMongoByteBuffer LTE = GridMongoUtil.bytes("$lte");

    /** */
    private static final GridMongoByteBuffer IN = GridMongoUtil.bytes("$in");

    /** */
    private static final GridMongoByteBuffer NIN = GridMongoUtil.bytes("$nin");

    /** */
    private static final GridMongoByteBuffer ALL = GridMongoUtil.bytes("$all");

    /** */
    private static final GridMongoByteBuffer TYPE = GridMongoUtil.bytes("$type");

    /** */
    private static final GridMongoByteBuffer MOD = GridMongoUtil.bytes("$mod");

    /** */
    private static final GridMongoByteBuffer SIZE = GridMongoUtil.bytes("$size");

    /** */
    private static final GridMongoByteBuffer ELEM_MATCH = GridMongoUtil.bytes("$elemMatch");

    /** */
    private static final GridMongoByteBuffer REGEX = GridMongoUtil.bytes("$regex");

    /** */
    private static final GridMongoByteBuffer OPTIONS = GridMongoUtil.bytes("$options");

    /** */
    private static final GridMongoByteBuffer WHERE = GridMongoUtil.bytes("$where");

    /** */
    private static final GridMongoByteBuffer SET = GridMongoUtil.bytes("$set");

    /** */
    private static final GridMongoByteBuffer SET_ON_INSERT = GridMongoUtil.bytes("$setOnInsert");

    /** */
    private static final GridMongoByteBuffer UNSET = GridMongoUtil.bytes("$unset");

    /** */
    private static final GridMongoByteBuffer RENAME = GridMongoUtil.bytes("$rename");

    /** */
    private static final GridMongoByteBuffer INC = GridMongoUtil.bytes("$inc");

    /** */
    private static final GridMongoByteBuffer PUSH = GridMongoUtil.bytes("$push");

    /** */
    private static final GridMongoByteBuffer PUSH_ALL = GridMongoUtil.bytes("$pushAll");

    /** */
    private static final GridMongoByteBuffer ADD_TO_SET = GridMongoUtil.bytes("$addToSet");

    /** */
    private static final GridMongoByteBuffer EACH = GridMongoUtil.bytes("$each");

    /** */
    private static final GridMongoByteBuffer PULL = GridMongoUtil.bytes("$pull");

    /** */
    private static final GridMongoByteBuffer PULL_ALL = GridMongoUtil.bytes("$pullAll");

    /** */
    private static final GridMongoByteBuffer POP = GridMongoUtil.bytes("$pop");

    /** */
    private static final GridMongoByteBuffer SLICE = GridMongoUtil.bytes("$slice");

    /** */
    private static final GridMongoByteBuffer SORT = GridMongoUtil.bytes("$sort");

    /** */
    private static final GridMongoByteBuffer AGG_SKIP = GridMongoUtil.bytes("$skip");

    /** */
    private static final GridMongoByteBuffer AGG_LIMIT = GridMongoUtil.bytes("$limit");

    /** */
    private static final GridMongoByteBuffer PROJECT = GridMongoUtil.bytes("$project");

    /** */
    private static final GridMongoByteBuffer MATCH = GridMongoUtil.bytes("$match");

    /** */
    private static final GridMongoByteBuffer UNWIND = GridMongoUtil.bytes("$unwind");

    /** */
    private static final GridMongoByteBuffer GROUP = GridMongoUtil.bytes("$group");

    /** */
    private static final GridMongoByteBuffer EQ = GridMongoUtil.bytes("$eq");

    /** */
    private static final GridMongoByteBuffer CMP = GridMongoUtil.bytes("$cmp");

    /** */
    private static final GridMongoByteBuffer ADD = GridMongoUtil.bytes("$add");

    /** */
    private static final GridMongoByteBuffer DIVIDE = GridMongoUtil.bytes("$divide");

    /** */
    private static final GridMongoByteBuffer MULTIPLY = GridMongoUtil.bytes("$multiply");

    /** */
    private static final GridMongoByteBuffer SUBTRACT = GridMongoUtil.bytes("$subtract");

    /** */
    private static final GridMongoByteBuffer COND = GridMongoUtil.bytes("$cond");

    /** */
    private static final GridMongoByteBuffer IF_NULL = GridMongoUtil.bytes("$ifNull");

    /** */
    private static final GridMongoByteBuffer DAY_OF_YEAR = GridMongoUtil.bytes("$dayOfYear");

    /** */
    private static final GridMongoByteBuffer DAY_OF_MONTH = GridMongoUtil.bytes("$dayOfMonth");

    /** */
    private static final GridMongoByteBuffer DAY_OF_WEEK = GridMongoUtil.bytes("$dayOfWeek");

    /** */
    private static final GridMongoByteBuffer YEAR = GridMongoUtil.bytes("$year");

    /** */
    private static final GridMongoByteBuffer MONTH = GridMongoUtil.bytes("$month");

    /** */
    private static final GridMongoByteBuffer WEEK = GridMongoUtil.bytes("$week");

    /** */
    private static final GridMongoByteBuffer HOUR = GridMongoUtil.bytes("$hour");

    /** */
    private static final GridMongoByteBuffer MINUTE = GridMongoUtil.bytes("$minute");

    /** */
    private static final GridMongoByteBuffer SECOND = GridMongoUtil.bytes("$second");

    /** */
    private static final GridMongoByteBuffer MILLISECOND = GridMongoUtil.bytes("$millisecond");

    /** */
    private static final GridMongoByteBuffer CONCAT = GridMongoUtil.bytes("$concat");

    /** */
    private static final GridMongoByteBuffer STRCASECMP = GridMongoUtil.bytes("$strcasecmp");

    /** */
    private static final GridMongoByteBuffer SUBSTR = GridMongoUtil.bytes("$substr");

    /** */
    private static final GridMongoByteBuffer TO_LOWER = GridMongoUtil.bytes("$toLower");

    /** */
    private static final GridMongoByteBuffer TO_UPPER = GridMongoUtil.bytes("$toUpper");

    /** */
    private static final GridMongoByteBuffer FIRST = GridMongoUtil.bytes("$first");

    /** */
    private static final GridMongoByteBuffer LAST = GridMongoUtil.bytes("$last");

    /** */
    private static final GridMongoByteBuffer AVG = GridMongoUtil.bytes("$avg");

    /** */
    private static final GridMongoByteBuffer SUM = GridMongoUtil.bytes("$sum");

    /** Filter types of the query field that the positional operator can be used with. */
    private static final Set<Byte> $_OPERATOR_SUPPORTED_FLTRS = new HashSet<>();

    static {
        // handleArrayUpdate$ and parseProjectionTransformers check this set against the filter
        // that the query tree holds for the array path of a '.$' field. A filter of any type not
        // listed here makes the positional operator fail to parse. The accepted kinds are range
        // comparisons, equality, document equality, $in, $elemMatch, $mod, $type and a nested
        // tree.
        $_OPERATOR_SUPPORTED_FLTRS.add(GridMongoFilter.GT);
        $_OPERATOR_SUPPORTED_FLTRS.add(GridMongoFilter.GTE);
        $_OPERATOR_SUPPORTED_FLTRS.add(GridMongoFilter.LT);
        $_OPERATOR_SUPPORTED_FLTRS.add(GridMongoFilter.LTE);
        $_OPERATOR_SUPPORTED_FLTRS.add(GridMongoFilter.EQ);
        $_OPERATOR_SUPPORTED_FLTRS.add(GridMongoFilter.DOC_EQ);
        $_OPERATOR_SUPPORTED_FLTRS.add(GridMongoFilter.IN);
        $_OPERATOR_SUPPORTED_FLTRS.add(GridMongoFilter.ELEM_MATCH);
        $_OPERATOR_SUPPORTED_FLTRS.add(GridMongoFilter.MOD);
        $_OPERATOR_SUPPORTED_FLTRS.add(GridMongoFilter.TYPE);
        $_OPERATOR_SUPPORTED_FLTRS.add(GridMongoFilter.TREE);
    }

    /**
     * @param req Command request.
     * @return Query command.
     */
    @Nullable public GridMongoAbstractQueryCommand parseCommandQuery(GridMongoQueryRequest req)
        throws GridException {
        // The first field of the command document selects the command. It is either the command
        // name itself, or a $query wrapper that holds the command document and may have a
        // $readPreference sibling.
        GridMongoDocumentScanner sc = new GridMongoDocumentScanner(req.query());

        // An empty document is an error in both forms. The method returns null only for an
        // unrecognised command name in the unwrapped form, which is why it is marked nullable.
        if (!sc.next())
            throw new GridMongoParserException("Empty command.");

        GridMongoAbstractQueryCommand cmd;

        // Wrapped form, for example {$query: {count: "c"}, $readPreference: {mode: "secondary"}}.
        // The inner document is parsed as the command, and the outer siblings are then scanned for
        // a read preference.
        if (sc.fieldNameEquals(QUERY)) {
            if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                throw new GridMongoParserException("Query must be a document.");

            // The position of the $query field at the outer level is saved because dispatching
            // descends into the inner document and consumes its fields.
            int pos = sc.position();

            sc.down();

            if (!sc.next())
                throw new GridMongoParserException("Query is an empty document.");

            // The name is captured before dispatch because a sub-parser advances the scanner, and
            // the error message needs the original name.
            GridMongoByteBuffer cmdName = sc.fieldNameBytes();

            cmd = parseCommandQuery(req, sc);

            if (cmd == null)
                throw new GridMongoParserException("Unknown query command: " +
                    GridMongoUtil.string(cmdName.toArray()));

            // Returning to the $query field at the outer level makes the following next() calls
            // visit the remaining outer fields. Since $query was the first field, this covers
            // every sibling.
            sc.position(pos, false);

            // Read preference defaults to false. If $readPreference occurs more than once, the
            // last one decides; other outer fields are skipped silently.
            boolean primaryOnly = false;

            while (sc.next()) {
                if (sc.fieldNameEquals(READ_PREFERENCE))
                    primaryOnly = parseReadPreference(sc);
            }

            // Only the wrapped form sets the flag here; in the unwrapped branch the command keeps
            // whatever flag it was built with.
            cmd.primaryOnly(primaryOnly);
        }
        else
            cmd = parseCommandQuery(req, sc);

        return cmd;
    }

    /**
     * @param req Query request.
     * @param sc Scanner.
     * @return Query command.
     */
    @Nullable private GridMongoAbstractQueryCommand parseCommandQuery(GridMongoQueryRequest req,
        GridMongoDocumentScanner sc)
        throws GridException {
        // The scanner stays on the command-name field. Each sub-parser reads the collection name
        // from that field's value and then continues with next() over the remaining fields. Both
        // spellings of findAndModify are accepted; any other name yields null for the caller to
        // handle.
        if (sc.fieldNameEquals(COUNT)) // Count query.
            return parseCountQuery(req, sc);

        if (sc.fieldNameEquals(DISTINCT)) // Distinct query.
            return parseDistinctQuery(req, sc);

        if (sc.fieldNameEquals(AGGREGATE)) // Aggregate query.
            return parseAggregateQuery(req, sc);

        if (sc.fieldNameEquals(FIND_AND_MODIFY_LOW_CASE) || sc.fieldNameEquals(FIND_AND_MODIFY)) // Find and modify query.
            return parseFindAndModifyQuery(req, sc);

        if (sc.fieldNameEquals(MAPREDUCE)) // MapReduce query.
            return parseMapReduceQuery(req, sc);

        return null;
    }

    /**
     * @param req Query request.
     * @return Query command.
     * @throws GridException In case of error.
     */
    public GridMongoQueryCommand parseQuery(GridMongoQueryRequest req) throws GridException {
        // Skip comes from the request header, not from the query document. Zero means no skip, and
        // a negative value is rejected before anything else is parsed.
        int skip = req.numberToSkip();

        if (skip < 0)
            throw new GridMongoParserException("Invalid skip value: " + req.numberToSkip());

        // The context is passed to projection parsing, which records use of the positional '.$'
        // operator in it.
        GridMongoParsingContext pctx = new GridMongoParsingContext();

        GridMongoSortAggregate sortAggr = null;
        GridMongoFilter fltr = null;
        boolean explain = false;
        boolean primaryOnly = false;

        String hintIdxName = null;

        GridMongoIndexDescriptor hintIdxDesc = null;

        // min and max hold index-bound documents in field order. Together with the hint they are
        // bundled into a GridMongoQueryHint only when at least one of the four is set.
        LinkedHashMap<GridMongoByteBuffer, GridMongoValueAdapter> min = null;
        LinkedHashMap<GridMongoByteBuffer, GridMongoValueAdapter> max = null;

        // With no query document there is no filter, sort, hint, explain or read preference, so
        // only skip, limit and projection apply.
        if (req.query() != null) {
            GridMongoDocumentScanner sc = new GridMongoDocumentScanner(req.query());

            // The query document has two shapes: a wrapper holding $query or query plus modifiers
            // such as $orderby, $explain, $hint, $min, $max and $readPreference, or a bare filter.
            // This loop recognises only the wrapper keys and ignores every other key. For a
            // repeated key the last one wins.
            while (sc.next()) {
                if (sc.fieldNameEquals(ORDER_BY) || sc.fieldNameEquals(ORDER_BY_OLD)) {
                    sortAggr = parseOrderBy(sc);
                }
                else if (sc.fieldNameEquals(QUERY) || sc.fieldNameEquals(QUERY_OLD)) {
                    if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                        throw new GridMongoParserException("Query must be a document.");

                    // Saved so the filter parse, which descends into the query value, can be
                    // undone in the finally block even when it throws. This leaves the loop on the
                    // query field.
                    int pos = sc.position();

                    sc.down();

                    try {
                        fltr = parseFilter(sc);
                    }
                    finally {
                        // Without this restore the outer loop would continue inside the query
                        // document and treat its conditions as modifiers.
                        sc.position(pos, false);
                    }
                }
                else if (sc.fieldNameEquals(EXPLAIN))
                    explain = GridMongoUtil.toBool(sc);
                else if (sc.fieldNameEquals(HINT)) {
                    // A document hint describes an index by its key pattern and is turned into a
                    // descriptor; a string hint names the index. A document that yields no
                    // descriptor, an empty name, or any other type is rejected.
                    if (sc.type() == GridMongoValue.TYPE_DOCUMENT) {
                        int pos = sc.position();

                        sc.down();

                        try {
                           hintIdxDesc = GridMongoCommandHandler.parseIndexDocument(sc, true);

                            if (hintIdxDesc == null)
                                throw new GridMongoParserException("Bad hint.");
                        }
                        finally {
                            // Returns to the $hint field whether or not the descriptor parse
                            // succeeded.
                            sc.position(pos, false);
                        }
                    }
                    else if (sc.type() == GridMongoValue.TYPE_STRING) {
                        hintIdxName = GridMongoUtil.string(sc.valueBytes().toArray());

                        if (F.isEmpty(hintIdxName))
                            throw new GridMongoParserException("Bad hint.");
                    }
                    else
                        throw new GridMongoParserException("Bad hint. String or document expected.");
                }
                else if (sc.fieldNameEquals(MIN))
                    min = parseMinMaxDocument(sc);
                else if (sc.fieldNameEquals(MAX))
                    max = parseMinMaxDocument(sc);
                else if (sc.fieldNameEquals(READ_PREFERENCE))
                    primaryOnly = parseReadPreference(sc);
            }

            // No wrapper key was found, so the whole document is the filter. position(0, true)
            // rewinds to its start, and every field is then parsed as a condition.
            if (fltr == null) {
                sc.position(0, true);

                fltr = parseFilter(sc);
            }
        }

        // numberToReturn serves as both batch size and limit. Any value of 0 or above, other than
        // 1, means no limit, while 1 and negative values limit by their magnitude. For example, 0
        // and 20 both give Integer.MAX_VALUE, 1 gives 1, and -5 gives 5.
        int limit = req.numberToReturn();
        limit = limit >= 0 && limit != 1 ? Integer.MAX_VALUE : Math.abs(limit);

        GridMongoSkipLimitAggregate skipLimitAggr = null;

        // Skip 0 together with the unlimited value means no restriction, so no skip/limit stage is
        // created and pipe() drops the null.
        if (skip != 0 || limit != Integer.MAX_VALUE)
            skipLimitAggr = new GridMongoSkipLimitAggregate(skip, limit);

        GridMongoTransformer[] prjTfrs = null;

        // The parsed filter is passed along because a '.$' projection takes its array condition
        // from the query tree. When there is no field selector, no projection is built.
        if (req.returnFieldSelector() != null)
            prjTfrs = parseProjectionTransformers(new GridMongoDocumentScanner(req.returnFieldSelector()), pctx, fltr);

        // A null transformer array means the source document is returned as is, so no projection
        // stage is added.
        GridMongoProjectionAggregate prjAggr = prjTfrs != null ? new GridMongoProjectionAggregate(prjTfrs) : null;

        GridMongoQueryHint hint = null;

        if (hintIdxName != null || hintIdxDesc != null || min != null || max != null)
            hint = new GridMongoQueryHint(hintIdxName, hintIdxDesc, min, max);

        // pipe() receives sort, skip/limit and projection in that order, drops the null ones and
        // lets the optimiser arrange the rest. With none it yields null.
        GridMongoQueryCommand cmd = new GridMongoQueryCommand(req.fullCollectionName(), fltr,
            pipe(sortAggr, skipLimitAggr, prjAggr), explain, hint);

        // The flag comes only from a $readPreference inside the query document; without one it
        // stays false.
        cmd.primaryOnly(primaryOnly);

        return cmd;
    }

    /**
     * @param sc Scanner.
     * @return Min/max document.
     * @throws GridException If failed.
     */
    private static LinkedHashMap<GridMongoByteBuffer, GridMongoValueAdapter> parseMinMaxDocument(
        GridMongoDocumentScanner sc) throws GridException {
        // Each bound field's value is copied into a LinkedHashMap keyed by field name, so
        // iteration follows the order written in the document. The finally block restores the
        // scanner so the caller's loop resumes after the $min or $max field.
        if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
            throw new GridMongoParserException("Index bounds parameter must be a document.");

        int pos = sc.position();

        try {
            sc.down();

            LinkedHashMap<GridMongoByteBuffer, GridMongoValueAdapter> map = new LinkedHashMap<>();

            while (sc.next())
                map.put(sc.fieldNameBytes(), GridMongoValueAdapter.copyUncompressed(sc));

            return map;
        }
        finally {
            sc.position(pos, false);
        }
    }

    /**
     * @param sc Scanner.
     * @return Primary-only flag.
     * @throws GridException If failed.
     */
    private boolean parseReadPreference(
        GridMongoDocumentScanner sc) throws GridException {
        // Only the first field of the read-preference document is read, and it must be a string
        // named mode. primary and primaryPreferred return true; secondary, secondaryPreferred and
        // nearest return false; any other mode is rejected. Fields after mode are never examined.
        if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
            throw new GridMongoParserException("Read preference must be a document.");

        int pos = sc.position();

        sc.down();

        try {
            if (sc.next()) {
                if (!sc.fieldNameEquals(MODE))
                    throw new GridMongoParserException("Unsupported read preference parameter: " + sc.fieldName());

                if (sc.type() != GridMongoValue.TYPE_STRING)
                    throw new GridMongoParserException("Read preference mode must be a string.");

                GridMongoByteBuffer mode = sc.valueBytes();

                if (mode.equals(PRIMARY) || mode.equals(PRIMARY_PREFERRED))
                    return true;

                if (mode.equals(SECONDARY) || mode.equals(SECONDARY_PREFERRED) || mode.equals(NEAREST))
                    return false;

                throw new GridMongoParserException("Invalid read preference mode: " +
                    GridMongoUtil.string(mode.toArray()));
            }
        }
        finally {
            // Restored on every path, including the throws above, so the caller's loop stays on
            // the $readPreference field.
            sc.position(pos, false);
        }

        // Reached only for an empty document, because every branch inside a non-empty one returns
        // or throws.
        throw new GridMongoParserException("Read preference mode is not specified.");
    }

    /**
     * @param req Query request.
     * @param sc Scanner.
     * @return Find and modify command.
     * @throws GridException If failed.
     */
    private GridMongoAbstractQueryCommand parseFindAndModifyQuery(GridMongoQueryRequest req,
        GridMongoDocumentScanner sc) throws GridException {
        // The command value names the collection. commandCollectionName combines it with the
        // request's full collection name to form the target name.
        if (sc.type() != GridMongoValue.TYPE_STRING)
            throw new GridMongoParserException("Collection name must be a string.");

        // A fresh context per command; the projection parse records positional use in it.
        GridMongoParsingContext pctx = new GridMongoParsingContext();

        byte[] fullColName = GridMongoUtil.commandCollectionName(req.fullCollectionName(), sc.valueBytes());

        // query, update and fields are kept as raw buffers and parsed only after the loop. Both
        // the projection and the update need the filter, and the query may come after them in the
        // document.
        GridMongoByteBuffer qry = null;
        GridMongoByteBuffer update = null;
        boolean rmv = false;
        boolean returnNew = false;
        boolean upsert = false;
        GridMongoByteBuffer fields = null;
        GridMongoSortAggregate sort = null;

        // Unlike count, distinct and mapReduce, findAndModify rejects any key it does not know. A
        // sort document with no fields gives a null sort.
        while (sc.next()) {
            if (sc.fieldNameEquals(QUERY_OLD)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Query must be a document.");

                // Only the bytes are kept here; the filter is built from them after every key has
                // been seen.
                qry = sc.valueBytes();
            }
            else if (sc.fieldNameEquals(UPDATE)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Update must be a document.");

                update = sc.valueBytes();
            }
            else if (sc.fieldNameEquals(FIELDS)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Fields must be a document.");

                fields = sc.valueBytes();
            }
            else if (sc.fieldNameEquals(SORT_NO_$)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Sort must be a document.");

                sort = parseOrderBy(sc);
            }
            else if (sc.fieldNameEquals(NEW))
                returnNew = GridMongoUtil.toBool(sc);
            else if (sc.fieldNameEquals(UPSERT))
                upsert = GridMongoUtil.toBool(sc);
            else if (sc.fieldNameEquals(REMOVE))
                rmv = GridMongoUtil.toBool(sc);
            else
                throw new GridMongoParserException("Invalid parameter for findAndModify: " + sc.fieldName());
        }

        // remove and update together are rejected here, and neither of them is rejected at the
        // end, so exactly one must be given.
        if (rmv && update != null)
            throw new GridMongoParserException("Must specify either remove or update in the findAndModify command.");

        // A missing query leaves the filter null, and the projection and update are then parsed
        // without a query filter.
        GridMongoFilter fltr = qry != null ? parseFilter(new GridMongoDocumentScanner(qry)) : null;

        GridMongoProjectionAggregate prj = null;

        if (fields != null) {
            // A null transformer array from the projection parse leaves prj null, so the matched
            // document is returned without projection.
            GridMongoTransformer[] tfrs = parseProjectionTransformers(new GridMongoDocumentScanner(fields), pctx, fltr);

            if (tfrs != null)
                prj = new GridMongoProjectionAggregate(tfrs);
        }

        // With upsert the collection is created if missing, so the command has a target. Otherwise
        // the lookup may return null, and shard-key validation is then skipped.
        GridMongoCollectionMetadata col = upsert ?
            ctx.meta().createCollectionIfAbsent(fullColName) :
            ctx.meta().collection(fullColName);

        // The update path is checked first. Its command carries the transformers, the raw query
        // and, for a replacement update, the replacement document, along with sort, projection and
        // the new and upsert flags.
        if (update != null) {
            T2<GridMongoTransformer[], GridMongoByteBuffer> up = parseUpdate(pctx, fltr,
                new GridMongoDocumentScanner(update));

            // The last argument is true, so for this command the query must contain every
            // shard-key field whether or not upsert is set.
            if (col != null) // No validation for non-existing collection.
                validateUpdate(col, up.get1(), qry, true);

            return new GridMongoFindAndUpdateCommand(fullColName, fltr, prj,
                sort, returnNew, up.get1(), qry, up.get2(), upsert);
        }

        // A remove has no transformers to check, but the query must still hold the full shard key
        // when the collection exists.
        if (rmv) {
            if (col != null) // No validation for non-existing collection.
                validateUpdate(col, null, qry, true);

            return new GridMongoFindAndDeleteCommand(fullColName, fltr, prj, sort);
        }

        throw new GridMongoParserException("Must specify either remove or update in the findAndModify command.");
    }

    /**
     * @param req Command request.
     * @param sc Scanner.
     * @return Aggregation command.
     * @throws GridException If failed.
     */
    private static GridMongoQueryCommand parseAggregateQuery(GridMongoQueryRequest req,
        GridMongoDocumentScanner sc) throws GridException {
        // The command document must be {aggregate: "<collection>", pipeline: [...]}, with pipeline
        // as the very next field. Fields after the pipeline are never read, because the scanner
        // descends into the array and stays there.
        if (sc.type() != GridMongoValue.TYPE_STRING)
            throw new GridMongoParserException("Collection name must be a string.");

        byte[] fullColName = GridMongoUtil.commandCollectionName(req.fullCollectionName(), sc.valueBytes());

        // A document holding only the aggregate field has no pipeline and is rejected.
        if (!sc.next())
            throw new GridMongoParserException("Aggregation pipeline is not specified.");

        if (!sc.fieldNameEquals(PIPELINE))
            throw new GridMongoParserException("Invalid aggregate parameter:" + sc.fieldName());

        if (sc.type() != GridMongoValue.TYPE_ARRAY)
            throw new GridMongoParserException("Pipeline must be an array.");

        List<GridMongoAggregate> pipe = new ArrayList<>();

        // One parsing context is shared by every stage, so the reference ids handed out while
        // parsing $project and $group come from the same sequence.
        GridMongoParsingContext ctx = new GridMongoParsingContext();

        sc.down();

        GridMongoFilter qryFltr = null;

        // Each pipeline element is a stage document whose first key names the operator. Further
        // keys in a stage document are not visited, because the finally block returns to the
        // element.
        while (sc.next()) {
            if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                throw new GridMongoParserException("Pipeline operator must be a document.");

            int pos = sc.position();

            sc.down();

            try {
                // An empty stage document is rejected before its operator name is read.
                if (!sc.next())
                    throw new GridMongoParserException("Pipeline operator is empty.");

                GridMongoByteBuffer operatorName = sc.fieldNameBytes();

                if (operatorName.equals(PROJECT)) {
                    // The scanner descends into the $project specification so its fields can be
                    // walked as projection entries.
                    sc.down();

                    pipe.add(new GridMongoProjectionAggregate(parseAggregateProjection(sc, ctx)));
                }
                else if (operatorName.equals(SORT))
                    pipe.add(parseOrderBy(sc));
                else if (operatorName.equals(AGG_LIMIT))
                    pipe.add(parseAggregateLimit(sc));
                else if (operatorName.equals(AGG_SKIP))
                    pipe.add(parseAggregateSkip(sc));
                else if (operatorName.equals(UNWIND)) {
                    if (sc.type() != GridMongoValue.TYPE_STRING)
                        throw new GridMongoParserException("$unwind field path must be a string.");

                    GridMongoByteBuffer path = sc.valueBytes();

                    // A field path must be '$' plus at least one character. The '$' is stripped
                    // and the rest is split on dots, so "$a.b" becomes [a, b]; sub here takes an
                    // offset and a length.
                    if (path.size() < 2 || path.get(0) != '$')
                        throw new GridMongoParserException("$unwind field reference must start with '$'.");

                    pipe.add(new GridMongoUnwindAggregate(splitPath(path.sub(1, path.size() - 1))));
                }
                else if (operatorName.equals(MATCH)) {
                    sc.down();

                    // The first $match that comes before any other stage becomes the command's
                    // query filter. Any later $match, or one placed after another stage, stays in
                    // the pipeline as a filter stage. For [$match A, $match B], A is the query
                    // filter and B is a pipeline stage.
                    GridMongoFilter fltr = parseFilter(sc);

                    if (pipe.isEmpty() && qryFltr == null)
                        qryFltr = fltr;
                    else
                        pipe.add(new GridMongoElemMatchAggregate(fltr));
                }
                else if (operatorName.equals(GROUP)) {
                    sc.down();

                    // The scanner descends into the $group specification; parseAggregateGroup
                    // walks its fields with the shared context.
                    pipe.add(parseAggregateGroup(sc, ctx));
                }
                else
                    throw new GridMongoParserException("Invalid aggregate operator: " +
                        GridMongoUtil.string(operatorName.toArray()));
            }
            finally {
                sc.position(pos, false);
            }
        }

        // The result stage is appended last. optimizePipe may then rearrange the list in place
        // before it is frozen into an array.
        pipe.add(new GridMongoAggregateCommandResult());

        GridMongoOptimizeManager.optimizePipe(pipe);

        // The command carries the promoted $match as its filter, or null, and the remaining stages
        // as one pipeline aggregate.
        return new GridMongoQueryCommand(fullColName, qryFltr,
            new GridMongoPipelineAggregate(U.toArray(pipe, new GridMongoAggregate[pipe.size()])));
    }

    /**
     * @param req Command request.
     * @param sc Scanner.
     * @return Aggregation command.
     * @throws GridException If failed.
     */
    private static GridMongoQueryCommand parseMapReduceQuery(GridMongoQueryRequest req,
        GridMongoDocumentScanner sc) throws GridException {
        // Options are read by name in any order, and unknown keys are ignored. map and reduce are
        // checked as required after the loop, and the output action defaults to REPLACE.
        if (sc.type() != GridMongoValue.TYPE_STRING)
            throw new GridMongoParserException("Collection name must be a string.");

        byte[] fullColName = GridMongoUtil.commandCollectionName(req.fullCollectionName(), sc.valueBytes());

        byte[] qry = null;
        String map = null;
        String reduce = null;
        String finalize = null;
        Map<String, String> scope = null;
        int limit = 0;
        GridMongoSortAggregate sort = null;

        boolean inline = false;
        GridMongoByteBuffer outDb = null;
        GridMongoByteBuffer outCol = null;
        byte[] outFullColName = null;
        GridMongoMapReduceAction outAct = GridMongoMapReduceAction.REPLACE;

        while (sc.next()) {
            if (sc.fieldNameEquals(MR_QUERY)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Query must be a document.");

                // The query is copied out as bytes and parsed into a filter only after all options
                // are read.
                qry = sc.valueBytes().toArray();
            }
            else if (sc.fieldNameEquals(MR_MAP)) {
                // Map, reduce and finalize accept either a string or a JavaScript code value, and
                // both are kept as text.
                if (sc.type() != GridMongoValue.TYPE_STRING && sc.type() != GridMongoValue.TYPE_JS_CODE)
                    throw new GridMongoParserException("Map function must be a string or JavaScript code.");

                map = GridMongoUtil.string(sc.valueBytes().toArray());
            }
            else if (sc.fieldNameEquals(MR_REDUCE)) {
                if (sc.type() != GridMongoValue.TYPE_STRING && sc.type() != GridMongoValue.TYPE_JS_CODE)
                    throw new GridMongoParserException("Reduce function must be a string or JavaScript code.");

                reduce = GridMongoUtil.string(sc.valueBytes().toArray());
            }
            else if (sc.fieldNameEquals(MR_FINALIZE)) {
                if (sc.type() != GridMongoValue.TYPE_STRING && sc.type() != GridMongoValue.TYPE_JS_CODE)
                    throw new GridMongoParserException("Finalize function must be a string or JavaScript code.");

                finalize = GridMongoUtil.string(sc.valueBytes().toArray());
            }
            else if (sc.fieldNameEquals(MR_SCOPE)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Scope must be a document.");

                // Every scope entry must be a string or JavaScript code and is stored as text
                // under its field name. A later scope key replaces the whole map.
                scope = new HashMap<>();

                GridMongoDocumentScanner scopeSc = new GridMongoDocumentScanner(sc.valueBytes());

                while (scopeSc.next()) {
                    if (scopeSc.type() != GridMongoValue.TYPE_STRING && scopeSc.type() != GridMongoValue.TYPE_JS_CODE)
                        throw new GridMongoParserException("Scope function must be a string or JavaScript code.");

                    scope.put(scopeSc.fieldName(), GridMongoUtil.string(scopeSc.valueBytes().toArray()));
                }
            }
            else if (sc.fieldNameEquals(MR_LIMIT)) {
                // limit stays 0 when absent. When given, it must be an int-typed value greater
                // than zero.
                if (sc.type() != GridMongoValue.TYPE_INT)
                    throw new GridMongoParserException("Limit must be positive integer.");

                limit = sc.valueInt();

                if (limit <= 0)
                    throw new GridMongoParserException("Limit must be positive integer.");
            }
            else if (sc.fieldNameEquals(MR_SORT))
                sort = parseOrderBy(sc);
            else if (sc.fieldNameEquals(MR_OUT)) {
                // A string output names a collection in the request's database and keeps the
                // default REPLACE action.
                if (sc.type() == GridMongoValue.TYPE_STRING) {
                    outCol = sc.valueBytes();

                    outFullColName = GridMongoUtil.commandCollectionName(req.fullCollectionName(), outCol);
                }
                else if (sc.type() == GridMongoValue.TYPE_DOCUMENT) {
                    // In an output document, inline is read as a boolean and db names a database.
                    // replace, merge or reduce name the collection and set the action, with the
                    // last of these three keys deciding. Other keys are ignored.
                    GridMongoDocumentScanner outSc = new GridMongoDocumentScanner(sc.valueBytes());

                    while (outSc.next()) {
                        if (outSc.fieldNameEquals(MR_OUT_INLINE))
                            inline = GridMongoUtil.toBool(outSc);
                        else if (outSc.fieldNameEquals(MR_OUT_DB)) {
                            if (outSc.type() != GridMongoValue.TYPE_STRING)
                                throw new GridMongoParserException("Output database name must be a string.");

                            outDb = outSc.valueBytes();
                        }
                        else if (outSc.fieldNameEquals(MR_OUT_REPLACE)) {
                            if (outSc.type() != GridMongoValue.TYPE_STRING)
                                throw new GridMongoParserException("Output collection name must be a string.");

                            outCol = outSc.valueBytes();
                            outAct = GridMongoMapReduceAction.REPLACE;
                        }
                        else if (outSc.fieldNameEquals(MR_OUT_MERGE)) {
                            if (outSc.type() != GridMongoValue.TYPE_STRING)
                                throw new GridMongoParserException("Output collection name must be a string.");

                            outCol = outSc.valueBytes();
                            outAct = GridMongoMapReduceAction.MERGE;
                        }
                        else if (outSc.fieldNameEquals(MR_OUT_REDUCE)) {
                            if (outSc.type() != GridMongoValue.TYPE_STRING)
                                throw new GridMongoParserException("Output collection name must be a string.");

                            outCol = outSc.valueBytes();
                            outAct = GridMongoMapReduceAction.REDUCE;
                        }
                    }

                    // Unless inline is set, one of replace, merge or reduce must have named a
                    // collection.
                    if (!inline && outCol == null)
                        throw new GridMongoParserException("Output collection must be specified.");

                    if (!inline) {
                        // With an explicit database, the full name is assembled as db + '.' +
                        // collection. For db "x" and collection "yz" the array has 1 + 2 + 1 = 4
                        // bytes: 'x' at 0, '.' at 1, and "yz" copied from index 2.
                        if (outDb != null) {
                            outFullColName = new byte[outDb.size() + outCol.size() + 1];

                            outDb.copyTo(outFullColName, 0);

                            outFullColName[outDb.size()] = '.';

                            outCol.copyTo(outFullColName, outDb.size() + 1);
                        }
                        else
                            outFullColName = GridMongoUtil.commandCollectionName(req.fullCollectionName(), outCol);
                    }
                }
                else
                    throw new GridMongoParserException("Out must be a string or a document.");
            }
        }

        if (map == null)
            throw new GridMongoParserException("Map function not specified.");

        if (reduce == null)
            throw new GridMongoParserException("Reduce function not specified.");

        // Goes through the byte-array overload, which returns null for a null query.
        GridMongoFilter filter = qry != null ? parseFilter(qry) : null;

        GridMongoAggregate aggr = new GridMongoMapReduceAggregate(map, reduce,
            finalize, scope, limit, sort, inline, outDb, outCol, outFullColName, outAct);

        // The map-reduce aggregate is the whole pipeline here; no skip, limit or projection stage
        // is added around it.
        return new GridMongoQueryCommand(fullColName, filter, aggr);
    }

    /**
     * @param path Path.
     * @return Split path.
     */
    private static GridMongoByteBuffer[] splitPath(GridMongoByteBuffer path) {
        // Splits a dotted path into its parts by repeatedly finding the next dot, so "a.b.c" gives
        // [a, b, c]. The do-while always adds at least one element: an empty path gives a single
        // empty part, and a trailing dot adds nothing extra, so "a." gives [a].
        Collection<GridMongoByteBuffer> res = new ArrayList<>();

        int off = 0;

        do {
            int end = findFieldNameEnd(path, off);

            res.add(path.sub(off, end - off));

            // Moves past the dot. When end equals the size, the offset moves past the end and the
            // loop stops.
            off = end + 1;
        }
        while (off < path.size());

        return U.toArray(res, new GridMongoByteBuffer[res.size()]);
    }

    /**
     * @param sc Scanner.
     * @return Skip/limit aggregate.
     * @throws GridException If parse failed.
     */
    private static GridMongoSkipLimitAggregate parseAggregateSkip(GridMongoDocumentScanner sc) throws GridException {
        // Only int-typed values are accepted and zero is allowed. The stage skips without
        // limiting, so its limit is Integer.MAX_VALUE.
        if (sc.type() != GridMongoValue.TYPE_INT)
            throw new GridMongoParserException("Skip value should be an integer.");

        int val = GridMongoUtil.numberValueAsInt(sc);

        if (val < 0)
            throw new GridMongoParserException("Skip value can't be negative.");

        return new GridMongoSkipLimitAggregate(val, Integer.MAX_VALUE);
    }

    /**
     * @param sc Scanner.
     * @return Skip/limit aggregate.
     * @throws GridException If parse failed.
     */
    private static GridMongoSkipLimitAggregate parseAggregateLimit(GridMongoDocumentScanner sc) throws GridException {
        // Only a positive int-typed value is accepted, so $limit: 0 is rejected. The stage limits
        // without skipping.
        if (sc.type() != GridMongoValue.TYPE_INT)
            throw new GridMongoParserException("Limit value should be an integer.");

        int val = GridMongoUtil.numberValueAsInt(sc);

        if (val <= 0)
            throw new GridMongoParserException("Limit value should be positive.");

        return new GridMongoSkipLimitAggregate(0, val);
    }

    /**
     * @param req Request.
     * @param sc Scanner.
     * @return Count query.
     * @throws GridException If parsing failed.
     */
    private static GridMongoQueryCommand parseCountQuery(GridMongoQueryRequest req,
        GridMongoDocumentScanner sc) throws GridException {
        // Reads optional query, skip and limit after the collection name and ignores unknown keys.
        // Skip and limit accept any numeric type converted to int, and only skip is checked for
        // sign.
        if (sc.type() != GridMongoValue.TYPE_STRING)
            throw new GridMongoParserException("Collection name must be string.");

        byte[] fullColName = GridMongoUtil.commandCollectionName(req.fullCollectionName(), sc.valueBytes());

        GridMongoFilter fltr = null;
        int skip = 0;
        int limit = Integer.MAX_VALUE;

        while (sc.next()) {
            if (sc.fieldNameEquals(QUERY_OLD)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Query must be document.");

                // The position of the query field is restored after the nested parse so the loop
                // can go on to its siblings.
                int pos = sc.position();

                sc.down();

                fltr = parseFilter(sc);

                sc.position(pos, false);
            }
            else if (sc.fieldNameEquals(SKIP)) {
                if (!GridMongoUtil.isNumber(sc.type()))
                    throw new GridMongoParserException("Skip must be number.");

                skip = GridMongoUtil.numberValueAsInt(sc);

                if (skip < 0)
                    throw new GridMongoParserException("Skip can not be negative.");
            }
            else if (sc.fieldNameEquals(LIMIT)) {
                if (!GridMongoUtil.isNumber(sc.type()))
                    throw new GridMongoParserException("Limit must be number.");

                limit = GridMongoUtil.numberValueAsInt(sc);
            }
        }


        GridMongoSkipLimitAggregate skipLimitAggr = null;

        // When a skip/limit stage is needed it comes before the count, so only the documents it
        // lets through are counted. For skip 2 and limit 5 the count stage sees at most five
        // documents.
        if (skip != 0 || limit != Integer.MAX_VALUE)
            skipLimitAggr = new GridMongoSkipLimitAggregate(skip, limit);

        return new GridMongoQueryCommand(fullColName, fltr, pipe(skipLimitAggr, new GridMongoCountAggregate()));
    }

    /**
     * @param req Request.
     * @param sc Scanner.
     * @return Distinct query.
     * @throws GridException If parsing failed.
     */
    private static GridMongoQueryCommand parseDistinctQuery(GridMongoQueryRequest req,
        GridMongoDocumentScanner sc) throws GridException {
        if (sc.type() != GridMongoValue.TYPE_STRING)
            throw new GridMongoParserException("Collection name must be string.");

        byte[] fullColName = GridMongoUtil.commandCollectionName(req.fullCollectionName(), sc.valueBytes());

        // The key defaults to the empty buffer. A key of a type other than string is ignored
        // rather than rejected, as is any unknown field.
        GridMongoByteBuffer key = GridMongoUtil.EMPTY_BUF;
        GridMongoFilter fltr = null;

        while (sc.next()) {
            if (sc.fieldNameEquals(KEY) && sc.type() == GridMongoValue.TYPE_STRING)
                key = sc.valueBytes();
            else if (sc.fieldNameEquals(QUERY_OLD)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Query must be document.");

                int pos = sc.position();

                sc.down();

                fltr = parseFilter(sc);

                sc.position(pos, false);
            }
        }

        // Without a query field the filter stays null and the distinct stage sees the whole
        // collection.
        return new GridMongoQueryCommand(fullColName, fltr, new GridMongoDistinctAggregate(key));
    }

    /**
     * @param sc Scanner.
     * @return Sort aggregator or {@code null} if no sort fields specified.
     * @throws GridException If parse failed.
     */
    @Nullable private static GridMongoSortAggregate parseOrderBy(GridMongoDocumentScanner sc) throws GridException {
        // Each sort field's numeric value gives its direction: below zero is descending, zero or
        // above is ascending. {a: 1, b: -1} yields fields [a, b] with descending flags [false,
        // true]. The LinkedHashMap keeps the written order, which is the sort priority.
        if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
            throw new GridMongoParserException("Sort parameter must be document.");

        int pos = sc.position();

        sc.down();

        Map<GridMongoByteBuffer, Boolean> orderBy = null;

        try {
            while (sc.next()) {
                if (!GridMongoUtil.isNumber(sc.type()))
                    throw new GridMongoParserException("Order value must be number.");

                // numberValueAsInt converts the value first, so only the sign of the resulting int
                // matters.
                boolean desc = GridMongoUtil.numberValueAsInt(sc) < 0;

                if (orderBy == null)
                    orderBy = new LinkedHashMap<>();

                orderBy.put(sc.fieldNameBytes(), desc);
            }
        }
        finally {
            // Restored even when a non-numeric value throws, so the caller's loop continues after
            // the sort field.
            sc.position(pos, false);
        }

        // An empty sort document yields null, which pipe() and the callers treat as no sort.
        if (orderBy != null) {
            GridMongoByteBuffer[] sortFields = new GridMongoByteBuffer[orderBy.size()];
            boolean[] sortOrder = new boolean[orderBy.size()];

            int cntr = 0;

            // The parallel arrays are filled in map order, so index i of the fields matches index
            // i of the flags.
            for (Map.Entry<GridMongoByteBuffer, Boolean> sortParam : orderBy.entrySet()) {
                sortFields[cntr] = sortParam.getKey();
                sortOrder[cntr++] = sortParam.getValue();
            }

            return new GridMongoSortAggregate(new GridMongoSortOrder(sortFields, sortOrder));
        }
        else
            return null;
    }

    /**
     * @param qryDoc Query document.
     * @return Filter or {@code null} for none.
     * @throws GridException If parse failed.
     */
    @Nullable private static GridMongoFilter parseFilter(byte[] qryDoc)
        throws GridException {
        // A null document gives a null filter instead of a scanner over nothing.
        if (qryDoc == null)
            return null;

        return parseFilter(new GridMongoDocumentScanner(qryDoc));
    }

    /**
     * @param sc Scanner.
     * @return Filter.
     * @throws GridException If parse failed.
     */
    public static GridMongoFilter parseFilter(GridMongoDocumentScanner sc) throws GridException {
        // Top-level $where, $or, $and and $nor entries collect in the root AND, while plain field
        // conditions collect in the tree by path. With only tree entries the tree is returned.
        // With only root entries a single entry is unwrapped, otherwise the AND is returned. With
        // both, the tree joins the root AND. An empty document returns the empty AND.
        GridMongoTreeFilter tree = new GridMongoTreeFilter();
        GridMongoCompoundFilter root = GridMongoFilterFactory.and();

        parseFilter(root, tree, sc);

        // With a root present, '$' fields never reach the tree's current filter, so it must still
        // be empty here.
        assert tree.currentFilter() == null;

        if (root.size() == 0 && tree.size() != 0)
            return tree;

        if (tree.size() == 0)
            return root.size() == 1 ? root.get(0) : root;

        return root.add(tree);
    }

    /**
     * @param root Root filter. If {@code null}, $where, $and, $or and $nor operations are not allowed.
     * @param tree Filter tree.
     * @param sc Scanner.
     * @throws GridException If parse failed.
     */
    private static void parseFilter(@Nullable GridMongoCompoundFilter root,
        GridMongoTreeFilter tree, GridMongoDocumentScanner sc) throws GridException {
        // Works in two modes. With a root, at the top of a query document, '$' fields must be
        // $where or a logical operator. Without a root, inside a field's operator document, '$'
        // fields are comparison operators merged into the tree's current filter. Plain field names
        // go into the tree in both modes.
        while (sc.next()) {
            if (sc.isFieldName$()) {
                if (root != null) {
                    if (sc.fieldNameEquals(WHERE)) {
                        // The $where value bytes are decoded to a string and used as a script
                        // filter.
                        root.add(GridMongoFilterFactory.script(GridMongoUtil.string(sc.valueBytes().toArray())));

                        continue;
                    }

                    GridMongoCompoundFilter compound;

                    if (sc.fieldNameEquals(OR))
                        compound = GridMongoFilterFactory.or();
                    else if (sc.fieldNameEquals(AND))
                        compound = GridMongoFilterFactory.and();
                    else if (sc.fieldNameEquals(NOR))
                        compound = GridMongoFilterFactory.nor();
                    else
                        throw new GridMongoParserException("Invalid expression: " + sc.fieldName());

                    // The logical operator's value is parsed as an array of sub-queries, each with
                    // its own root, before the compound joins the root.
                    parseCompoundFilter(compound, sc);

                    root.add(compound);
                }
                else {
                    GridMongoFilter f;

                    // Operator dispatch for a single field. $nin becomes the negation of an $in
                    // list, and $exists takes the truthiness of its value.
                    if (sc.fieldNameEquals(NE))
                        f = parseNeFilter(sc);
                    else if (sc.fieldNameEquals(GT))
                        f = parseGtLtFilter(sc, GridMongoFilter.GT);
                    else if (sc.fieldNameEquals(GTE))
                        f = parseGtLtFilter(sc, GridMongoFilter.GTE);
                    else if (sc.fieldNameEquals(LT))
                        f = parseGtLtFilter(sc, GridMongoFilter.LT);
                    else if (sc.fieldNameEquals(LTE))
                        f = parseGtLtFilter(sc, GridMongoFilter.LTE);
                    else if (sc.fieldNameEquals(IN))
                        f = parseArrayFilter(sc, GridMongoFilter.IN);
                    else if (sc.fieldNameEquals(NIN))
                        f = GridMongoFilterFactory.not(parseArrayFilter(sc, GridMongoFilter.IN));
                    else if (sc.fieldNameEquals(ALL))
                        f = parseArrayFilter(sc, GridMongoFilter.ALL);
                    else if (sc.fieldNameEquals(EXISTS))
                        f = GridMongoFilterFactory.exists(GridMongoUtil.toBool(sc));
                    else if (sc.fieldNameEquals(TYPE)) // $type
                        f = parseTypeFilter(sc);
                    else if (sc.fieldNameEquals(SIZE))
                        f = parseSizeFilter(sc);
                    else if (sc.fieldNameEquals(MOD))
                        f = parseModFilter(sc);
                    else if (sc.fieldNameEquals(ELEM_MATCH))
                        f = parseElemMatchFilter(sc);
                    else if (sc.fieldNameEquals(NOT))
                        f = parseNotFilter(sc);
                    else if (sc.fieldNameEquals(REGEX))
                        f = parseRegexFilter(sc);
                    else
                        throw new GridMongoParserException("Invalid expression: " + sc.fieldName());

                    // Several operators for one field combine into an AND. For {$gt: 1, $lt: 5},
                    // gt 1 is first set as the current filter, then the second operator wraps it
                    // into AND(gt 1, lt 5), and a third would be appended to that same AND.
                    GridMongoFilter curFltr = tree.currentFilter();

                    if (curFltr == null)
                        tree.currentFilter(f);
                    else {
                        // Wrap into compound $and filter.
                        if (curFltr.type() != GridMongoFilter.AND) {
                            // An AND already in place is reused rather than wrapped again.
                            curFltr = GridMongoFilterFactory.and().add(curFltr);

                            tree.currentFilter(curFltr);
                        }

                        ((GridMongoCompoundFilter)curFltr).add(f);
                    }
                }
            }
            else {
                GridMongoByteBuffer fieldPath = sc.fieldNameBytes();

                // The whole dotted name is passed with offset 0, so the tree splits it into nested
                // levels itself.
                tree.add(fieldPath, 0, parseFieldFilter(sc));
            }
        }
    }

    /**
     * @param sc Document scanner.
     * @return {@code True} if document is operator, {@code false} if it is regular object.
     */
    public static boolean isOperator(GridMongoDocumentScanner sc) {
        // A document whose first field is $ref is not an operator set, so such a reference
        // document is compared as a plain value.
        return sc.isFieldName$() && !sc.fieldNameEquals($_REF);
    }

    /**
     * @param sc Scanner.
     * @return Filter.
     * @throws GridException If parse failed.
     */
    private static GridMongoFilter parseFieldFilter(GridMongoDocumentScanner sc) throws GridException {
        // Builds the condition for one field's value. A document whose first key is an operator is
        // parsed as an operator set. Any other document, or an array, must match exactly. MinKey
        // or MaxKey matches everything, a regex value gives a regex match, and any other value
        // gives equality.
        byte type = sc.type();

        if (type == GridMongoValue.TYPE_DOCUMENT) {
            int pos = sc.position();

            // After down() the scanner is at the start of the inner document; pos0 marks that
            // start so it can be rewound after peeking.
            sc.down();

            int pos0 = sc.position();

            // Only the first key decides whether the document is an operator set.
            if (sc.next() && isOperator(sc)) {
                GridMongoTreeFilter fltr = new GridMongoTreeFilter();

                // The peek consumed the first key, so the scanner rewinds to the start of the
                // inner document before parsing it.
                sc.position(pos0, true);

                try {
                    parseFilter(null, fltr, sc);

                    // The tree is returned when no operator was set or when it holds other than
                    // exactly one entry. Otherwise the operator filter is returned on its own,
                    // without the tree.
                    if (fltr.currentFilter() == null || fltr.size() != 1)
                        return fltr;

                    return fltr.currentFilter();
                }
                finally {
                    sc.position(pos, false);
                }
            }

            // Back to the field at the outer level, so the copy below takes the whole document
            // value.
            sc.position(pos, false);

            return createDocEqual(sc, false);
        }
        else if (type == GridMongoValue.TYPE_ARRAY)
            return createDocEqual(sc, false);
        else if (type == GridMongoValue.TYPE_MAX_KEY || type == GridMongoValue.TYPE_MIN_KEY) // Max key or min key.
            return GridMongoFilterFactory.ALWAYS_TRUE;
        else if (type == GridMongoValue.TYPE_REGEXP)
            return GridMongoFilterFactory.regex(sc);

        // Covers strings, numbers, booleans, null and the other scalar types, compared by equality
        // with a copy of the value.
        return GridMongoFilterFactory.eq(GridMongoValueAdapter.copyUncompressed(sc));
    }

    /**
     * @param sc Scanner.
     * @return Filter.
     * @throws GridException If parse failed.
     */
    private static GridMongoFilter parseTypeFilter(GridMongoDocumentScanner sc) throws GridException {
        // The numeric type code is converted to int and then narrowed to a byte, so by Java
        // narrowing 130 becomes -126.
        if (!GridMongoUtil.isNumber(sc.type()))
            throw new GridMongoParserException("Number expected.");

        byte type = (byte) GridMongoUtil.numberValueAsInt(sc);

        return GridMongoFilterFactory.type(type);
    }

    /**
     * @param sc Scanner.
     * @param fltrType Filter type.
     * @return Filter.
     * @throws GridException If parse failed.
     */
    private static GridMongoFilter parseGtLtFilter(
        GridMongoValue sc, byte fltrType) throws GridException {
        // Regular expressions are rejected for range comparisons. MinKey or MaxKey as the bound
        // makes the comparison always true.
        byte type = sc.type();

        if (type == GridMongoValue.TYPE_REGEXP)
            throw new GridMongoParserException("Can not use regular expression with greater/lower operator.");

        if (type == GridMongoValue.TYPE_MAX_KEY || type == GridMongoValue.TYPE_MIN_KEY) // Max key or min key.
            return GridMongoFilterFactory.ALWAYS_TRUE;

        // The bound is copied once and shared by whichever of the four comparisons is chosen.
        GridMongoValueAdapter val = GridMongoValueAdapter.copyUncompressed(sc);

        // Maps the filter type code to its factory; any other code is rejected.
        switch (fltrType) {
            case GridMongoFilter.GT:
                return GridMongoFilterFactory.gt(val);

            case GridMongoFilter.GTE:
                return GridMongoFilterFactory.gte(val);

            case GridMongoFilter.LT:
                return GridMongoFilterFactory.lt(val);

            case GridMongoFilter.LTE:
                return GridMongoFilterFactory.lte(val);

            default:
                throw new GridMongoParserException("Invalid filter type: " + fltrType);
        }
    }

    /**
     * @param sc Scanner.
     * @param type Filter type.
     * @return Filter.
     * @throws GridException If parse failed.
     */
    private static GridMongoFilter parseArrayFilter(GridMongoDocumentScanner sc,
        byte type) throws GridException {
        // Builds the element list for $in, for $nin (which the caller wraps in a NOT) and for
        // $all. Documents and arrays match exactly, regexes match as patterns, and any other value
        // matches by equality; for $all the element filters are the all-variants. An empty array
        // yields an empty compound.
        int pos = sc.position();
        
        if (sc.type() != GridMongoValue.TYPE_ARRAY)
            throw new GridMongoParserException("Array expected.");

        sc.down();

        boolean all = type == GridMongoFilter.ALL;
        
        // $all gets an all-compound and both $in and $nin get an in-compound, so $nin is only a
        // negated $in.
        GridMongoCompoundFilter arr = all ? GridMongoFilterFactory.all() : GridMongoFilterFactory.in();

        while (sc.next()) {
            byte elemType = sc.type();

            // A null element is left out of $all, while $in keeps it as equality with null.
            if (all && elemType == GridMongoValue.TYPE_NULL)
                continue; // Skip nulls for $all.

            if (elemType == GridMongoValue.TYPE_DOCUMENT || elemType == GridMongoValue.TYPE_ARRAY) {
                GridMongoFilter fltr = createDocEqual(sc, all);

                arr.add(fltr);
            }
            else if (elemType == GridMongoValue.TYPE_REGEXP)
                arr.add(GridMongoFilterFactory.regex(sc));
            else // Treat null as element equality operator.
                arr.add(all ? GridMongoFilterFactory.eqAll(GridMongoValueAdapter.copyUncompressed(sc)) :
                    GridMongoFilterFactory.eq(GridMongoValueAdapter.copyUncompressed(sc)));
        }

        // Back to the operator field so the caller's loop continues with the next operator.
        sc.position(pos, false);

        return arr;
    }

    /**
     * @param fltr Filter.
     * @param sc Scanner.
     * @throws GridException If parse failed.
     */
    private static void parseCompoundFilter(GridMongoCompoundFilter fltr, GridMongoDocumentScanner sc)
        throws GridException {
        // The logical operator's value must be something the scanner can enter, and so must each
        // of its elements. Each element is parsed as a full query with its own root, so nesting
        // such as {$or: [{$and: [...]}, {a: 1}]} works.
        int pos = sc.position();

        if (!sc.down())
            throw new GridMongoParserException("Array of objects expected.");

        while (sc.next()) {
            int pos0 = sc.position();

            if (!sc.down())
                throw new GridMongoParserException("Object expected.");

            // A recursive top-level parse, so a sub-query can hold $where and further logical
            // operators as well as field conditions.
            GridMongoFilter subFltr = parseFilter(sc);

            fltr.add(subFltr);

            // Returns to the array element after the nested parse so next() moves on to the
            // following element.
            sc.position(pos0, false);
        }

        sc.position(pos, false);
    }

    /**
     * @param col Collection metadata.
     * @param req Update request.
     * @return Update command.
     */
    public GridMongoUpdateCommand parseUpdate(GridMongoCollectionMetadata col, GridMongoUpdateRequest req)
        throws GridException {
        // Parses the selector and the update document, then validates them against the shard key.
        // Here the full shard key is required in the selector only for upserts, whereas
        // findAndModify always requires it; modifying a shard-key field is rejected either way.
        GridMongoFilter fltr = parseFilter(req.selector());

        GridMongoParsingContext pctx = new GridMongoParsingContext();

        T2<GridMongoTransformer[], GridMongoByteBuffer> up =
            parseUpdate(pctx, fltr, new GridMongoDocumentScanner(req.update()));

        // The raw selector is kept alongside the parsed filter, and it is null when the request
        // has none.
        GridMongoByteBuffer qry = req.selector() == null ? null : GridMongoByteBuffer.wrap(req.selector());

        validateUpdate(col, up.get1(), qry, req.upsert());

        // The transformer array is null for a replacement update, and the replacement document is
        // null for an operator update.
        return new GridMongoUpdateCommand(col.id(), col.name(), fltr, up.get1(),
            qry, up.get2(), req.upsert(), req.multiupdate());
    }

    /**
     * @param pctx Parsing context.
     * @param fltr Query filter.
     * @param sc Filed scanner.
     * @return Query and update document or destination document in case of update by replacement.
     */
    private T2<GridMongoTransformer[], GridMongoByteBuffer> parseUpdate(GridMongoParsingContext pctx,
        GridMongoFilter fltr, GridMongoDocumentScanner sc) throws GridException {
        // The first field decides the update kind. A '$' key starts an operator update, and every
        // later key must also be an operator. Otherwise, or when the document is empty, the whole
        // document is the replacement. Exactly one of the returned transformer array and
        // replacement document is non-null.
        GridMongoByteBuffer doc = null; // Destination document in case of update with full replacement.

        ArrayList<GridMongoTransformer> tfrs = null;

        if (sc.next()) {
            if (sc.isFieldName$()) {
                // A single tree is shared by all operators, so updates to different fields from
                // different operators end up in one transformer.
                GridMongoTreeTransformer tree = new GridMongoTreeTransformer();

                tfrs = new ArrayList<>();

                do {
                    if (!sc.isFieldName$())
                        throw new GridMongoParserException("Invalid operator: " + sc.fieldName());

                    parseTransformer(sc, pctx, tree, tfrs, fltr);
                }
                while (sc.next());

                // The main tree goes last unless $push with $each already added it, so that its
                // sort and slice trees can follow. $rename unset trees sit at the front, so the
                // order is rename unsets, main tree, then any push sort and slice trees.
                if (!tfrs.contains(tree))
                    tfrs.add(tree);
            }
            else
                doc = sc.document();
        }
        else
            doc = sc.document();

        return new T2<>(tfrs != null ? U.toArray(tfrs, new GridMongoTransformer[tfrs.size()]) : null, doc);
    }

    /**
     * Validates update against collection shard key.
     *
     * @param col Collection metadata.
     * @param tfrs Transformers.
     * @param qry Query.
     * @param ensureShardKey Ensure shard key presence in query.
     */
    private void validateUpdate(GridMongoCollectionMetadata col, GridMongoTransformer[] tfrs,
        @Nullable GridMongoByteBuffer qry, boolean ensureShardKey) throws GridException {
        // Collections without a shard key need no checks.
        if (col.shardKey() != null) {
            if (ensureShardKey) {
                if (qry == null)
                    throw new GridMongoException("Must have full shard key in the query.");

                // A composite key is built over the shard-key paths from the raw query document.
                // Any shard-key field missing from the query shows up as TYPE_NO_VALUE and fails
                // the check.
                GridMongoCompositeKeyDefinition def = new GridMongoCompositeKeyDefinition(col.shardKey().paths());
                GridMongoCompositeKey key = new GridMongoCompositeKey(GridMongoUtil.UNCOMPRESSED_META, def, qry);

                for (int i = 0; i < key.fields(); i++)
                    if (key.fieldValue(i).type() == GridMongoValue.TYPE_NO_VALUE) // Missing field.
                        throw new GridMongoException("Must have full shard key in the query.");
            }

            // Replacement updates pass null transformers and skip this loop. Only tree
            // transformers are inspected, which includes the rename unset trees, so moving a
            // shard-key field away by rename is rejected as well as setting it.
            if (tfrs != null) {
                Collection<GridMongoByteBuffer> paths = col.shardKey().paths();

                for (GridMongoTransformer tfr : tfrs) {
                    if (tfr.type() == GridMongoTransformer.TREE) { // Tree transformer.
                        GridMongoTreeTransformer treeTfr = (GridMongoTreeTransformer)tfr;

                        for (GridMongoByteBuffer path : paths) {
                            if (treeTfr.hasChild(path, 0))
                                throw new GridMongoException("Can not modify shard key's value. Modified field: " +
                                    GridMongoUtil.string(path.toArray()));
                        }
                    }
                }
            }
        }
    }

    /**
     * @param sc Scanner.
     * @param ctx Parsing context.
     * @return Group aggregate.
     * @throws GridException If parse failed.
     */
    public static GridMongoGroupAggregate parseAggregateGroup(GridMongoDocumentScanner sc,
        GridMongoParsingContext ctx) throws GridException {
        // The _id value is an expression, and every other field must be a document whose first key
        // is an accumulator. All expressions share one init transformer, which gathers the
        // referenced paths and assigns their ids. A specification without _id is rejected.
        GridMongoOperandInitTransformer init = new GridMongoOperandInitTransformer();

        GridMongoExpression idExpr = null;

        Collection<GridMongoGroupOperator> exprs = new ArrayList<>();

        while (sc.next()) {
            // A repeated _id keeps the last expression.
            if (sc.fieldNameEquals(GridMongoUtil._ID))
                idExpr = parseExpressionOperand(sc, init, ctx);
            else {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("$group aggregate field must be a document.");

                // The output field name is read before descending, because the scanner then moves
                // to the accumulator's key.
                GridMongoByteBuffer fieldName = sc.fieldNameBytes();

                int pos = sc.position();

                try {
                    sc.down();

                    // Only the first key of the accumulator document is read, and an empty one is
                    // rejected.
                    if (!sc.next())
                        throw new GridMongoParserException("$group operator document is empty.");

                    exprs.add(parseGroupExpression(sc, init, ctx, fieldName));
                }
                finally {
                    sc.position(pos, false);
                }
            }
        }

        if (idExpr == null)
            throw new GridMongoParserException("$group specification must include an _id.");

        return new GridMongoGroupAggregate(idExpr, init, U.toArray(exprs, new GridMongoGroupOperator[exprs.size()]),
            null);
    }

    /**
     * @param sc Scanner.
     * @param initTfr Start transformer.
     * @param ctx Parsing context.
     * @param fieldName Result field name.
     * @return Group expression.
     * @throws GridException If parse failed.
     */
    private static GridMongoGroupOperator parseGroupExpression(GridMongoDocumentScanner sc,
        GridMongoOperandInitTransformer initTfr, GridMongoParsingContext ctx,
        GridMongoByteBuffer fieldName) throws GridException {
        // $max and $min reuse the same byte keys as the $max and $min query modifiers.
        if (sc.fieldNameEquals(ADD_TO_SET))
            return GridMongoGroupOperator.addToSet(fieldName, parseExpressionOperand(sc, initTfr, ctx));
        else if (sc.fieldNameEquals(PUSH))
            return GridMongoGroupOperator.push(fieldName, parseExpressionOperand(sc, initTfr, ctx));
        else if (sc.fieldNameEquals(FIRST))
            return GridMongoGroupOperator.first(fieldName, parseExpressionOperand(sc, initTfr, ctx));
        else if (sc.fieldNameEquals(LAST))
                return GridMongoGroupOperator.last(fieldName, parseExpressionOperand(sc, initTfr, ctx));
        else if (sc.fieldNameEquals(AVG))
                return GridMongoGroupOperator.average(fieldName, parseExpressionOperand(sc, initTfr, ctx));
        else if (sc.fieldNameEquals(SUM))
                return GridMongoGroupOperator.sum(fieldName, parseExpressionOperand(sc, initTfr, ctx));
        else if (sc.fieldNameEquals(MAX))
            return GridMongoGroupOperator.max(fieldName, parseExpressionOperand(sc, initTfr, ctx));
        else if (sc.fieldNameEquals(MIN))
            return GridMongoGroupOperator.min(fieldName, parseExpressionOperand(sc, initTfr, ctx));
        else
            throw new GridMongoParserException("Invalid $group operator: " + sc.fieldName());
    }

    /**
     * @param sc Scanner.
     * @param ctx Parsing context.
     * @return Projection transformers.
     * @throws GridException If parse failed.
     */
    public static GridMongoTransformer[] parseAggregateProjection(GridMongoDocumentScanner sc,
        GridMongoParsingContext ctx) throws GridException {
        // Returns three transformers that run in this order: the init transformer loads every
        // referenced field, the projection keeps the included fields, and the tree adds computed
        // fields. _id is included unless it is excluded with a false or zero value at the top
        // level.
        GridMongoOperandInitTransformer init = new GridMongoOperandInitTransformer();

        GridMongoProjectionTransformer prj = new GridMongoProjectionTransformer(true);

        GridMongoTreeTransformer tfr = new GridMongoTreeTransformer();

        parseAggregateProjection(sc, ctx, new ArrayList<GridMongoByteBuffer>(), init, prj, tfr, false);

        return new GridMongoTransformer[]{init, prj, tfr};
    }

    /**
     * @param sc Scanner.
     * @param ctx Parsing context.
     * @param curPath Current path.
     * @param init Init transformer.
     * @param prj Projection transformer.
     * @param tfr Transformer.
     * @param expr Expression flag.
     * @throws GridException If parse failed.
     */
    private static void parseAggregateProjection(GridMongoDocumentScanner sc,
        GridMongoParsingContext ctx,
        List<GridMongoByteBuffer> curPath, GridMongoOperandInitTransformer init,
        GridMongoProjectionTransformer prj, GridMongoTreeTransformer tfr, boolean expr) throws GridException {
        // Walks one level of a projection specification, with curPath holding the enclosing field
        // names. expr is true when the specification is a document literal inside an expression;
        // prj is then null, and inclusion is rejected so prj is never touched.
        boolean excludeId = false;

        while (sc.next()) {
            byte type = sc.type();

            if (type == GridMongoValue.TYPE_DOCUMENT) {
                GridMongoByteBuffer fieldName = sc.fieldNameBytes();

                int pos = sc.position();

                try {
                    sc.down();

                    int pos0 = sc.position();

                    // A nested document whose first key starts with '$' is an expression for this
                    // field. Otherwise it is a sub-projection, walked recursively with the field
                    // name pushed onto curPath.
                    if (sc.next() && sc.isFieldName$()) {
                        tfr.add(curPath, fieldName, GridMongoTransformerFactory.expression(
                            parseProjectExpression(sc, init, ctx)));
                    }
                    else {
                        // The peek consumed the first key, so the scanner rewinds to the start of
                        // the nested document before recursing.
                        sc.position(pos0, true);

                        curPath.add(fieldName);

                        parseAggregateProjection(sc, ctx, curPath, init, prj, tfr, expr);

                        // Popped after the recursion so sibling fields see the path of their own
                        // level.
                        curPath.remove(curPath.size() - 1);
                    }
                }
                finally {
                    sc.position(pos, false);
                }
            }
            else if (type == GridMongoValue.TYPE_STRING) { // Field reference.
                GridMongoByteBuffer ref = sc.valueBytes();

                // "$a.b" yields the path "a.b". The init transformer registers it and returns the
                // id that the reference expression uses to read its value.
                if (ref.size() >= 2 && ref.get(0) == '$') {
                    GridMongoByteBuffer refPath = ref.sub(1, ref.size() - 1);

                    int id = init.add(refPath, 0, ctx);

                    tfr.add(curPath, sc.fieldNameBytes(),
                        GridMongoTransformerFactory.expression(GridMongoExpression.referenceExpression(id, refPath)));
                }
                else
                    throw new GridMongoParserException("Field references must start with '$': " + sc.fieldName());
            }
            else if (type == GridMongoValue.TYPE_BOOLEAN || GridMongoUtil.isNumber(type)) { // Field exclusion/inclusion.
                // A true or nonzero value includes the field at the current path. False or zero is
                // allowed only for _id at the top level.
                boolean include = GridMongoUtil.toBool(sc);

                if (include) {
                    if (expr)
                        throw new GridMongoParserException("Fields inclusion is not allowed inside of $expressions.");

                    prj.add(curPath, 0, sc.fieldNameBytes());
                }
                else {
                    // Excluding a nested field, or any top-level field other than _id, is
                    // rejected.
                    if (!curPath.isEmpty() || !sc.fieldNameEquals(GridMongoUtil._ID))
                        throw new GridMongoParserException("Only _id field can be excluded.");

                    excludeId = true;
                }
            }
            else
                throw new GridMongoParserException("Invalid field type for projection expression: " + sc.fieldName());
        }

        // The implicit _id is added once, at the top level of a real projection, and never inside
        // nested sub-projections or document literals.
        if (!expr && !excludeId && curPath.isEmpty())
            prj.add(curPath, 0, GridMongoUtil._ID);
    }

    /**
     * @param sc Scanner.
     * @param initTfr Initializing transformer.
     * @param ctx Parsing context.
     * @return Projection.
     * @throws GridException If parse failed.
     */
    private static GridMongoExpression parseProjectExpression(GridMongoDocumentScanner sc,
        GridMongoOperandInitTransformer initTfr, GridMongoParsingContext ctx) throws GridException {
        // The scanner sits on the operator field, and operand parsing descends into its value, so
        // the finally block returns the scanner to the field.
        int pos = sc.position();

        try {
            if (sc.fieldNameEquals(ADD)) {
                // An operand count of -1 accepts any number of operands, including none; fixed
                // counts are enforced by parseOperandsArray.
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, -1);

                return GridMongoExpression.add(U.toArray(vals, new GridMongoExpression[vals.size()]));
            }
            else if (sc.fieldNameEquals(DIVIDE)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 2);

                return GridMongoExpression.divide(vals.get(0), vals.get(1));
            }
            else if (sc.fieldNameEquals(MOD)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 2);

                return GridMongoExpression.mod(vals.get(0), vals.get(1));
            }
            else if (sc.fieldNameEquals(MULTIPLY)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, -1);

                return GridMongoExpression.multiply(U.toArray(vals, new GridMongoExpression[vals.size()]));
            }
            else if (sc.fieldNameEquals(SUBTRACT)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 2);

                return GridMongoExpression.subtract(vals.get(0), vals.get(1));
            }
            else if (sc.fieldNameEquals(EQ)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 2);

                return GridMongoExpression.eq(vals.get(0), vals.get(1));
            }
            else if (sc.fieldNameEquals(GT)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 2);

                return GridMongoExpression.gt(vals.get(0), vals.get(1));
            }
            else if (sc.fieldNameEquals(GTE)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 2);

                return GridMongoExpression.gte(vals.get(0), vals.get(1));
            }
            else if (sc.fieldNameEquals(LT)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 2);

                return GridMongoExpression.lt(vals.get(0), vals.get(1));
            }
            else if (sc.fieldNameEquals(LTE)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 2);

                return GridMongoExpression.lte(vals.get(0), vals.get(1));
            }
            else if (sc.fieldNameEquals(NE)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 2);

                return GridMongoExpression.ne(vals.get(0), vals.get(1));
            }
            else if (sc.fieldNameEquals(CMP)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 2);

                return GridMongoExpression.cmp(vals.get(0), vals.get(1));
            }
            else if (sc.fieldNameEquals(AND)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, -1);

                return GridMongoExpression.and(U.toArray(vals, new GridMongoExpression[vals.size()]));
            }
            else if (sc.fieldNameEquals(OR)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, -1);

                return GridMongoExpression.or(U.toArray(vals, new GridMongoExpression[vals.size()]));
            }
            else if (sc.fieldNameEquals(NOT))
                return GridMongoExpression.not(parseExpressionOperand(sc, initTfr, ctx));
            else if (sc.fieldNameEquals(COND)) {
                // $cond takes exactly three operands, passed on as an array.
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 3);

                return GridMongoExpression.conditional(U.toArray(vals, new GridMongoExpression[vals.size()]));
            }
            else if (sc.fieldNameEquals(IF_NULL)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 2);

                return GridMongoExpression.ifNull(vals.get(0), vals.get(1));
            }
            else if (sc.fieldNameEquals(DAY_OF_YEAR))
                return GridMongoExpression.dayOfYear(parseExpressionOperand(sc, initTfr, ctx));
            else if (sc.fieldNameEquals(DAY_OF_MONTH))
                return GridMongoExpression.dayOfMonth(parseExpressionOperand(sc, initTfr, ctx));
            else if (sc.fieldNameEquals(DAY_OF_WEEK))
                return GridMongoExpression.dayOfWeek(parseExpressionOperand(sc, initTfr, ctx));
            else if (sc.fieldNameEquals(YEAR))
                return GridMongoExpression.year(parseExpressionOperand(sc, initTfr, ctx));
            else if (sc.fieldNameEquals(MONTH))
                return GridMongoExpression.month(parseExpressionOperand(sc, initTfr, ctx));
            else if (sc.fieldNameEquals(WEEK))
                return GridMongoExpression.week(parseExpressionOperand(sc, initTfr, ctx));
            else if (sc.fieldNameEquals(HOUR))
                return GridMongoExpression.hour(parseExpressionOperand(sc, initTfr, ctx));
            else if (sc.fieldNameEquals(MINUTE))
                return GridMongoExpression.minute(parseExpressionOperand(sc, initTfr, ctx));
            else if (sc.fieldNameEquals(SECOND))
                return GridMongoExpression.second(parseExpressionOperand(sc, initTfr, ctx));
            else if (sc.fieldNameEquals(MILLISECOND))
                return GridMongoExpression.millisecond(parseExpressionOperand(sc, initTfr, ctx));
            else if (sc.fieldNameEquals(CONCAT)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, -1);

                return GridMongoExpression.concat(U.toArray(vals, new GridMongoExpression[vals.size()]));
            }
            else if (sc.fieldNameEquals(STRCASECMP)) {
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, 2);

                return GridMongoExpression.strcasecmp(vals.get(0), vals.get(1));
            }
            else if (sc.fieldNameEquals(SUBSTR)) {
                // $substr accepts any operand count here.
                List<GridMongoExpression> vals = parseOperandsArray(sc, initTfr, ctx, -1);

                return GridMongoExpression.substr(U.toArray(vals, new GridMongoExpression[vals.size()]));
            }
            else if (sc.fieldNameEquals(TO_LOWER))
                return GridMongoExpression.toLower(parseExpressionOperand(sc, initTfr, ctx));
            else if (sc.fieldNameEquals(TO_UPPER))
                return GridMongoExpression.toUpper(parseExpressionOperand(sc, initTfr, ctx));
            else
                throw new GridMongoParserException("Invalid projection operator: " + sc.fieldName());
        }
        finally {
            sc.position(pos, false);
        }
    }

    /**
     * @param sc Scanner.
     * @param init Init transformer.
     * @param ctx Parsing context.
     * @param operandsNum Operands number ({@code -1} if any).
     * @return Operands.
     * @throws GridException If parse failed.
     */
    private static List<GridMongoExpression> parseOperandsArray(GridMongoDocumentScanner sc,
        GridMongoOperandInitTransformer init, GridMongoParsingContext ctx, int operandsNum) throws GridException {
        // The operator's value must be an array. With a fixed count, fewer elements fail at the
        // missing one, and more elements fail at the extra next(). $divide with [a, b, c] reads
        // two operands, finds c, and is rejected. The default capacity of 10 only sizes the list.
        GridMongoByteBuffer operandName = sc.fieldNameBytes();

        if (sc.type() != GridMongoValue.TYPE_ARRAY)
            throw new GridMongoParserException("Array is expected for " + GridMongoUtil.string(operandName.toArray()));

        // There is no restore here; parseProjectExpression's finally block returns the scanner to
        // the operator field.
        sc.down();

        List<GridMongoExpression> operands = new ArrayList<>(operandsNum > 0 ? operandsNum : 10);

        if (operandsNum < 0) {
            while (sc.next())
                operands.add(parseExpressionOperand(sc, init, ctx));
        }
        else {
            for (int i = 0; i < operandsNum; i++) {
                if (!sc.next())
                    throw new GridMongoParserException(GridMongoUtil.string(operandName.toArray()) + " requires " +
                        operandsNum + " operands.");

                operands.add(parseExpressionOperand(sc, init, ctx));
            }

            if (sc.next())
                throw new GridMongoParserException(GridMongoUtil.string(operandName.toArray()) + " requires " +
                    operandsNum + " operands.");
        }

        return operands;
    }

    /**
     * @param sc Scanner.
     * @param initTfr Init transformer.
     * @param ctx Parsing context.
     * @return Operand.
     * @throws GridException If parse failed.
     */
    private static GridMongoExpression parseExpressionOperand(GridMongoDocumentScanner sc,
        GridMongoOperandInitTransformer initTfr, GridMongoParsingContext ctx) throws GridException {
        // Turns one operand into an expression. A string starting with '$' references a field, and
        // a document whose first key is an operator is a nested expression. Any other document is
        // a literal built like a nested projection, and every other value is a constant.
        byte type = sc.type();

        if (type == GridMongoValue.TYPE_STRING) {
            GridMongoByteBuffer val = sc.valueBytes();

            // A non-empty string starting with '$' is a reference. Its path, without the '$', is
            // registered with the init transformer to obtain an id.
            if (val.size() > 0 && val.get(0) == '$') {
                GridMongoByteBuffer refPath = val.sub(1, val.size() - 1);

                int id = initTfr.add(refPath, 0, ctx);

                return GridMongoExpression.referenceExpression(id, refPath);
            }
            else
                return GridMongoExpression.constantExpression(GridMongoValueAdapter.copyUncompressed(sc));
        }
        else if (type == GridMongoValue.TYPE_DOCUMENT) {
            int pos = sc.position();

            try {
                sc.down();

                int pos0 = sc.position();

                if (sc.next() && sc.isFieldName$())
                    return parseProjectExpression(sc, initTfr, ctx);
                else {
                    // Rewinds to the start of the literal document so its first field is walked
                    // too.
                    sc.position(pos0, true);

                    GridMongoTreeTransformer tfr = new GridMongoTreeTransformer();

                    // Passing a null projection with expr true makes field inclusion fail and
                    // keeps the implicit _id out of the literal.
                    parseAggregateProjection(sc, ctx, new ArrayList<GridMongoByteBuffer>(), initTfr, null, tfr, true);

                    return GridMongoExpression.documentExpression(tfr);
                }
            }
            finally {
                sc.position(pos, false);
            }
        }

        return GridMongoExpression.constantExpression(GridMongoValueAdapter.copyUncompressed(sc));
    }

    /**
     * @param sc Scanner.
     * @param pctx Parsing context.
     * @param qryFltr Query filter.
     * @return Projection transformers or {@code null} if source document should be returned as is.
     * @throws GridException If parsing failed.
     */
    public static GridMongoTransformer[] parseProjectionTransformers(GridMongoDocumentScanner sc,
        GridMongoParsingContext pctx, GridMongoFilter qryFltr) throws GridException {
        // Each field of the selector is an operator document ($slice or $elemMatch), a positional
        // 'arr.$' field, or a plain include/exclude flag. Operator and positional fields go into
        // one tree keyed by field and count as included. Including and excluding cannot be mixed,
        // except when _id is the only exclusion or the number of includes equals the operator
        // tree's size.
        List<GridMongoByteBuffer> includePaths = null;
        GridMongoTreeTransformer operatorsTree = null;
        List<GridMongoByteBuffer> excludePaths = null;
        boolean excludeId = false;
        // Set by any $elemMatch projection. It forces the inclusion-projection branch at the end,
        // even when every included path carries an operator.
        boolean keepOnlyIncluded = false; // "fields: {_id: 0, intArr: {$elemMatch: {$gt: 1}}}" returns doucments which have one elememnt.

        while (sc.next()) {
            GridMongoByteBuffer fieldName = sc.fieldNameBytes();

            boolean operator = false;

            if (sc.type() == GridMongoValue.TYPE_DOCUMENT) {
                // Possible operator.
                int pos = sc.position();

                // The field's value is entered to see whether its first key is an operator, and
                // the position is restored afterwards either way.
                sc.down();

                // Every key of an operator document must be $slice or $elemMatch; any other key
                // fails the whole projection.
                if (sc.next() && sc.isFieldName$()) {
                    operator = true;

                    do {
                        if (sc.fieldNameEquals(SLICE)) {
                            GridMongoTransformer tfr = parseSliceProjection(sc);

                            if (operatorsTree == null)
                                operatorsTree = new GridMongoTreeTransformer();

                            operatorsTree.add(fieldName, tfr);
                        }
                        else if (sc.fieldNameEquals(ELEM_MATCH)) {
                            keepOnlyIncluded = true;

                            GridMongoTransformer tfr = parseElemMatchProjection(sc);

                            if (operatorsTree == null)
                                operatorsTree = new GridMongoTreeTransformer();

                            operatorsTree.add(fieldName, tfr);
                        }
                        else
                            throw new GridMongoParserException("Unsupported projection operator: " + sc.fieldName());
                    }
                    while (sc.next());
                }

                sc.position(pos, false);
            }

            // A positional field such as "arr.$" needs a truthy value and an array condition in
            // the query. The query must be a tree filter with a condition for "arr" whose type is
            // in the supported set, and the projection$ transformer is built from that condition.
            int operatorPos = findPositional$Operator(fieldName);

            if (operatorPos != -1) {
                // Records the positional use in the parsing context with the fail-on-second flag
                // set.
                pctx.found$Operator(true);

                if (!GridMongoUtil.toBool(sc))
                    throw new GridMongoParserException("Can not exclude array elements with '.$' operator.");

                // For "arr.$" the operator is at index 3, so the first three bytes give "arr".
                GridMongoByteBuffer arrName = fieldName.sub(0, operatorPos);

                GridMongoFilter fltr = qryFltr != null && qryFltr.type() == GridMongoFilter.TREE ?
                    ((GridMongoTreeFilter)qryFltr).getChildByPath(arrName, 0) :
                    null;

                if (fltr == null)
                    throw new GridMongoParserException("Can not apply positional operator " +
                        "without corresponding query field.");

                if (!$_OPERATOR_SUPPORTED_FLTRS.contains(fltr.type()))
                    throw new GridMongoParserException("Positional operator can not be used with this query.");

                if (operatorsTree == null)
                    operatorsTree = new GridMongoTreeTransformer();

                operatorsTree.add(arrName, GridMongoTransformerFactory.projection$(fltr));

                operator = true;
            }

            // Operator and positional fields are never exclusions, whatever their value.
            boolean excludeField = !operator && !GridMongoUtil.toBool(sc);

            // Excluding _id is tracked separately, both to permit it beside inclusions and to stop
            // _id from being added to the inclusion list.
            if (excludeField && sc.fieldNameEquals(GridMongoUtil._ID))
                excludeId = true;

            if (excludeField) {
                if (excludePaths == null)
                    excludePaths = new ArrayList<>();

                excludePaths.add(fieldName);
            }
            else {
                if (includePaths == null)
                    includePaths = new ArrayList<>();

                includePaths.add(fieldName);
            }

            // Checked after each field. {_id: 0, a: 1} passes because the one exclusion is _id,
            // while {a: 1, b: 0} fails. {b: 0, a: {$slice: 2}} passes when the operator tree's
            // size equals the single include.
            if ((includePaths != null && excludePaths != null) &&
                (operatorsTree == null || includePaths.size() != operatorsTree.size()) && // Not all included paths contain operator. "fields: {doc: 1, a: {$slice: 2}}".
                !(excludePaths.size() == 1 && excludeId)) // "fields: {_id: 0, veryBig: 1}"
                throw new GridMongoParserException("Can not mix including and excluding fields.");
        }

        // No fields means the document is returned as is. When every included path carries an
        // operator and no $elemMatch is present, only the operator tree runs, preceded by an
        // exclusion projection if there are exclusions. Otherwise an inclusion projection, with
        // _id added unless excluded, runs before any operator tree. With exclusions alone, only
        // the exclusion projection is returned.
        if (includePaths == null && excludePaths == null)
            return null;
        // "fields: {_id: 0, intArr: {$elemMatch: {$gt: 1}}}" returns doucments which have one elememnt.
        else if (!keepOnlyIncluded && operatorsTree != null && includePaths.size() == operatorsTree.size()) {
            // All paths contain operators.
            if (excludePaths != null)
                return new GridMongoTransformer[]{
                    GridMongoTransformerFactory.projection(false, excludePaths),
                    operatorsTree
                };

            return new GridMongoTransformer[]{operatorsTree};
        }
        else if (includePaths != null) {
            // A non-null operator tree implies a non-null inclusion list, because every operator
            // field was added to it.
            if (!excludeId)
                includePaths.add(GridMongoUtil._ID);

            if (operatorsTree != null)
                return new GridMongoTransformer[]{
                    GridMongoTransformerFactory.projection(true, includePaths),
                    operatorsTree
                };

            return new GridMongoTransformer[]{
                GridMongoTransformerFactory.projection(true, includePaths)
            };
        }
        else
            return new GridMongoTransformer[] {GridMongoTransformerFactory.projection(false, excludePaths)};
    }

    /**
     * @param sc Scanner.
     * @return Elem match projection transformer.
     * @throws GridException If failed.
     */
    private static GridMongoTransformer parseElemMatchProjection(GridMongoDocumentScanner sc) throws GridException {
        // The $elemMatch value is parsed as a full query with its own root and wrapped in an
        // elemMatch projection transformer.
        if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
            throw new GridMongoParserException("Document is required for $elemMatch.");

        int pos = sc.position();

        try {
            sc.down();

            GridMongoFilter fltr = parseFilter(sc);

            return GridMongoTransformerFactory.elemMatchProjection(fltr);
        }
        finally {
            sc.position(pos, false);
        }
    }

    /**
     * @param sc Scanner.
     * @return Slice transformer.
     * @throws GridException If parse failed.
     */
    private static GridMongoTransformer parseSliceProjection(GridMongoDocumentScanner sc) throws GridException {
        // Has two forms. The array [skip, limit] needs exactly two numbers and a positive limit,
        // and a negative skip counts from the end: [-3, 2] gives sliceLast(3, 2), and [5, 10]
        // gives sliceFirst(5, 10).
        if (sc.type() == GridMongoValue.TYPE_ARRAY) { // Skip & limit.
            int pos = sc.position();

            try {
                sc.down();

                if (!sc.next())
                    throw new GridMongoParserException("Empty array for $slice.");

                if (!GridMongoUtil.isNumber(sc.type()))
                    throw new GridMongoParserException("Number expected for $slice skip.");

                int skip = GridMongoUtil.numberValueAsInt(sc);

                if (!sc.next())
                    throw new GridMongoParserException("Wrong $slice array size.");

                if (!GridMongoUtil.isNumber(sc.type()))
                    throw new GridMongoParserException("Number expected for $slice limit.");

                int limit = GridMongoUtil.numberValueAsInt(sc);

                // A zero or negative limit inside the array form is rejected, unlike the
                // single-number form where 0 means an empty slice.
                if (limit <= 0)
                    throw new GridMongoParserException("$slice limit must be positive.");

                if (sc.next())
                    throw new GridMongoParserException("Wrong $slice array size.");

                return skip < 0 ? GridMongoTransformerFactory.sliceLast(-skip, limit) :
                    GridMongoTransformerFactory.sliceFirst(skip, limit);
            }
            finally {
                sc.position(pos, false);
            }
        }
        else {
            // A single number n gives an empty slice for 0, sliceFirst(0, n) for positive n, and
            // sliceLast(-n, Integer.MAX_VALUE) for negative n, so -2 gives sliceLast(2,
            // MAX_VALUE).
            if (!GridMongoUtil.isNumber(sc.type()))
                throw new GridMongoParserException("Number or [skip, limit] array expected for $slice.");

            int limit = GridMongoUtil.numberValueAsInt(sc);

            if (limit == 0)
                return GridMongoTransformerFactory.sliceEmpty();

            return limit < 0 ? GridMongoTransformerFactory.sliceLast(-limit, Integer.MAX_VALUE) :
                GridMongoTransformerFactory.sliceFirst(0, limit);
        }
    }

    /**
     * @param sc Scanner.
     * @param pctx Parsing context.
     * @param tree Transformers tree.
     * @param col Additional transformers.
     * @param qryFltr Query filter.
     * @throws GridException If parse failed.
     */
    private void parseTransformer(GridMongoDocumentScanner sc,
        GridMongoParsingContext pctx, GridMongoTreeTransformer tree,
        ArrayList<GridMongoTransformer> col, GridMongoFilter qryFltr) throws GridException {
        // Handles one update operator and every field in its document. The scanner sits on the
        // operator field and is returned there in the finally block. Most field updates go through
        // handleArrayUpdate$, which resolves positional paths before adding them to the shared
        // tree.
        int pos = sc.position();

        try {
            // Created only when $rename is seen; it collects the unsets that must run before the
            // main tree.
            GridMongoTreeTransformer preTree = null;

            if (sc.fieldNameEquals(SET)) {
                // down() fails for values the scanner cannot enter, so $set, $setOnInsert, $unset
                // and $rename also accept arrays, while the other operators check for a document
                // explicitly.
                if (!sc.down())
                    throw new GridMongoParserException("Document or array expected.");

                while (sc.next()) {
                    // $set keeps the value's type and raw bytes rather than a decoded copy.
                    GridMongoTransformer tfr = GridMongoTransformerFactory.set(sc.type(),
                        sc.valueRawBytes());

                    handleArrayUpdate$(pctx, true, sc.fieldNameBytes(), tfr, tree, qryFltr);
                }
            }
            else if (sc.fieldNameEquals(SET_ON_INSERT)) {
                if (!sc.down())
                    throw new GridMongoParserException("Document or array expected.");

                // $setOnInsert adds straight to the tree, so a '.$' in its field name is not
                // treated as positional.
                while (sc.next())
                    tree.add(sc.fieldNameBytes(), GridMongoTransformerFactory.setOnInsert(sc.type(),
                        sc.valueRawBytes()));
            }
            else if (sc.fieldNameEquals(UNSET)) {
                if (!sc.down())
                    throw new GridMongoParserException("Document or array expected.");

                // The $unset value is ignored. A positional $unset is turned into setting null by
                // handleArrayUpdate$.
                while (sc.next())
                    handleArrayUpdate$(pctx, true, sc.fieldNameBytes(), GridMongoTransformerFactory.unset(), tree, qryFltr);
            }
            else if (sc.fieldNameEquals(INC)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Document expected.");

                sc.down();

                while (sc.next()) {
                    // $inc requires a numeric amount for every field.
                    if (!GridMongoUtil.isNumber(sc.type()))
                        throw new GridMongoParserException("Number expected.");

                    handleArrayUpdate$(pctx, true, sc.fieldNameBytes(),
                        GridMongoTransformerFactory.inc(GridMongoValueAdapter.copyUncompressed(sc)), tree, qryFltr);
                }
            }
            else if (sc.fieldNameEquals(PULL)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Document expected.");

                sc.down();

                while (sc.next()) {
                    // A $pull condition is parsed like a query field condition, so both plain
                    // values and operator documents work.
                    GridMongoFilter fltr = parseFieldFilter(sc);

                    handleArrayUpdate$(pctx, true, sc.fieldNameBytes(), GridMongoTransformerFactory.pull(fltr),
                        tree, qryFltr);
                }
            }
            else if (sc.fieldNameEquals(PULL_ALL)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Document expected.");

                sc.down();

                while (sc.next()) {
                    // Each array element becomes one field condition, and an empty array adds no
                    // transformer.
                    if (sc.type() != GridMongoValue.TYPE_ARRAY)
                        throw new GridMongoParserException("Array expected for $pullAll.");

                    GridMongoByteBuffer fieldName = sc.fieldNameBytes();

                    List<GridMongoFilter> fltrs = new ArrayList<>();

                    int pos0 = sc.position();

                    try {
                        sc.down();

                        while (sc.next())
                            fltrs.add(parseFieldFilter(sc));
                    }
                    finally {
                        sc.position(pos0, false);
                    }

                    if (!fltrs.isEmpty())
                        handleArrayUpdate$(pctx, true, fieldName, GridMongoTransformerFactory.pull(fltrs), tree, qryFltr);
                }
            }
            else if (sc.fieldNameEquals(RENAME)) {
                // For each pair old: "new", the new name must be a non-empty string different from
                // the old one, and neither name may contain a positional '.$'.
                if (!sc.down())
                    throw new GridMongoParserException("Document or array expected.");

                while (sc.next()) {
                    if (sc.type() != GridMongoValue.TYPE_STRING)
                        throw new GridMongoParserException("String is expected.");

                    GridMongoByteBuffer newName = sc.valueBytes();

                    if (newName.size() == 0)
                        throw new GridMongoParserException("New name can not be empty.");

                    if (findPositional$Operator(newName) != -1)
                        throw new GridMongoParserException("Positional update operator is not supported " +
                            "with $rename.");

                    GridMongoByteBuffer oldName = sc.fieldNameBytes();

                    if (oldName.equals(newName))
                        throw new GridMongoParserException("New name must differ from existing name.");

                    if (findPositional$Operator(oldName) != -1)
                        throw new GridMongoParserException("Positional update operator is not supported " +
                            "with $rename.");

                    // The id is shared by renameUnset under the old name and renameSet under the
                    // new one, pairing the two halves of one rename.
                    int id = pctx.nextId();

                    // Must unset first.
                    if (preTree == null)
                        preTree = new GridMongoTreeTransformer();

                    preTree.add(oldName, GridMongoTransformerFactory.renameUnset(id));

                    tree.add(newName, GridMongoTransformerFactory.renameSet(id));
                }
            }
            else if (sc.fieldNameEquals(POP)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Document expected.");

                sc.down();

                while (sc.next()) {
                    GridMongoTransformer tfr;

                    // Only a negative number pops the first element. Positive numbers, zero and
                    // non-numeric values pop the last, so -1 gives popFirst and 1 gives popLast.
                    if (GridMongoUtil.isNumber(sc.type()) && GridMongoUtil.numberValueAsLong(sc) < 0L) // First.
                        tfr = GridMongoTransformerFactory.popFirst();
                    else // Last.
                        tfr = GridMongoTransformerFactory.popLast();

                    handleArrayUpdate$(pctx, true, sc.fieldNameBytes(), tfr, tree, qryFltr);
                }
            }
            else if (sc.fieldNameEquals(PUSH)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Document expected.");

                sc.down();

                // The transformer list is passed because $push with $each can add its own sort and
                // slice trees to it.
                while (sc.next())
                    parsePushTransformer(pctx, tree, col, sc, qryFltr);
            }
            else if (sc.fieldNameEquals(ADD_TO_SET)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Document expected.");

                sc.down();

                while (sc.next())
                    parseAddToSetTransformer(pctx, tree, sc, qryFltr);
            }
            else if (sc.fieldNameEquals(PUSH_ALL)) {
                if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                    throw new GridMongoParserException("Document expected.");

                sc.down();

                while (sc.next()) {
                    if (sc.type() != GridMongoValue.TYPE_ARRAY)
                        throw new GridMongoParserException("Array expected for $pushAll.");

                    // $pushAll copies each element as a raw value, and an empty array adds no
                    // transformer.
                    ArrayList<GridMongoRawValue> vals = new ArrayList<>();

                    GridMongoByteBuffer fieldName = sc.fieldNameBytes();

                    int pos0 = sc.position();

                    try {
                        sc.down();

                        while (sc.next())
                            vals.add(GridMongoRawValueAdapter.copy(sc));

                        if (!vals.isEmpty())
                            handleArrayUpdate$(pctx, true, fieldName, GridMongoTransformerFactory.push(vals),
                                tree, qryFltr);
                    }
                    finally {
                        sc.position(pos0, false);
                    }
                }
            }
            else
                throw new GridMongoParserException("Unknown operator: " + sc.fieldName());

            // All $rename unsets of this operator share one pre-tree. It is inserted at the front
            // of the list, so the old fields are cleared before any other tree runs.
            if (preTree != null)
                col.add(0, preTree);
        }
        finally {
            sc.position(pos, false);
        }
    }

    /**
     * @param pctx Parsing context.
     * @param tree Tree transformer.
     * @param sc Scanner.
     * @param qryFltr Query filter.
     * @throws GridException If update does not support positional operator.
     */
    private static void parseAddToSetTransformer(GridMongoParsingContext pctx, GridMongoTreeTransformer tree,
        GridMongoDocumentScanner sc, GridMongoFilter qryFltr) throws GridException {
        // A document whose first key is $each adds each array element as a separate value.
        // Anything else, including a document with a different first key, is added as one value.
        GridMongoByteBuffer fieldName = sc.fieldNameBytes();

        if (sc.type() == GridMongoValue.TYPE_DOCUMENT) {
            // Possible 'each' statement.
            int pos0 = sc.position();

            try {
                sc.down();

                if (sc.next() && sc.fieldNameEquals(EACH)) {
                    if (sc.type() != GridMongoValue.TYPE_ARRAY)
                        throw new GridMongoParserException("Array expected for $each.");

                    // A TreeSet orders the values by the adapters' comparison, so duplicates
                    // within $each collapse to one. An empty $each adds nothing.
                    Set<GridMongoValueAdapter> adapters = new TreeSet<>();

                    sc.down();

                    while (sc.next())
                        adapters.add(GridMongoValueAdapter.copyUncompressed(sc));

                    if (!adapters.isEmpty())
                        handleArrayUpdate$(pctx, true, fieldName, GridMongoTransformerFactory.addToSet(adapters),
                            tree, qryFltr);

                    // Returns from inside try, so the finally block still restores the scanner to
                    // the field.
                    return;
                }
            }
            finally {
                sc.position(pos0, false);
            }
        }

        handleArrayUpdate$(pctx, true, fieldName,
            GridMongoTransformerFactory.addToSet(GridMongoValueAdapter.copyUncompressed(sc)), tree, qryFltr);
    }

    /**
     * @param pctx Parsing context.
     * @param tree Tree transformer.
     * @param col Transformers collection.
     * @param sc Scanner.
     * @param qryFltr Query filter.
     * @throws GridException If update does not support positional operator.
     */
    private static void parsePushTransformer(GridMongoParsingContext pctx, GridMongoTreeTransformer tree,
        ArrayList<GridMongoTransformer> col, GridMongoDocumentScanner sc, GridMongoFilter qryFltr)
        throws GridException {
        // A plain value, or a document whose first key is not $each, is pushed as one element.
        // With $each the remaining keys are modifiers: $slice must be zero or negative, $sort
        // takes 1 or -1 per element field, and $sort requires $slice.
        GridMongoByteBuffer fieldName = sc.fieldNameBytes();

        if (sc.type() == GridMongoValue.TYPE_DOCUMENT) {
            // Possible 'each' statement.
            int pos = sc.position();

            try {
                sc.down();

                if (sc.next() && sc.fieldNameEquals(EACH)) {
                    if (sc.type() != GridMongoValue.TYPE_ARRAY)
                        throw new GridMongoParserException("Array expected for $each.");

                    // Fill values.
                    ArrayList<GridMongoRawValue> vals = new ArrayList<>();

                    // The position of the $each field, restored afterwards so the modifier loop
                    // below reads its siblings.
                    int pos0 = sc.position();

                    try {
                        sc.down();

                        while (sc.next())
                            vals.add(GridMongoRawValueAdapter.copy(sc));
                    }
                    finally {
                        sc.position(pos0, false);
                    }

                    GridMongoTransformer sliceTfr = null;

                    Map<GridMongoByteBuffer, Boolean> orderBy = null;

                    // Parse modifiers.
                    while (sc.next()) {
                        if (sc.fieldNameEquals(SLICE)) {
                            if (!GridMongoUtil.isNumber(sc.type()))
                                throw new GridMongoParserException("Number expected for $slice.");

                            int slice = GridMongoUtil.numberValueAsInt(sc);

                            // $slice: 0 registers only an empty slice for the field and returns at
                            // once, and the $each values are not pushed.
                            if (slice > 0)
                                throw new GridMongoParserException("$slice value must be negative or zero.");

                            if (slice == 0) {
                                handleArrayUpdate$(pctx, true, fieldName, GridMongoTransformerFactory.sliceEmpty(),
                                    tree, qryFltr);

                                return;
                            }

                            // A negative slice -n keeps the last n elements, so -3 gives
                            // sliceLast(3, 3).
                            sliceTfr = GridMongoTransformerFactory.sliceLast(-slice, -slice);
                        }
                        else if (sc.fieldNameEquals(SORT)) {
                            if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
                                throw new GridMongoParserException("$sort parameter of $push must be document.");

                            pos0 = sc.position();

                            try {
                                sc.down();

                                while (sc.next()) {
                                    if (!GridMongoUtil.isNumber(sc.type()))
                                        throw new GridMongoParserException("$sort values must be either 1 or -1.");

                                    int order = GridMongoUtil.numberValueAsInt(sc);

                                    if (orderBy == null)
                                        orderBy = new LinkedHashMap<>();

                                    // 1 maps to ascending (false) and -1 to descending (true); any
                                    // other number is rejected.
                                    if (order == 1)
                                        orderBy.put(sc.fieldNameBytes(), false);
                                    else if (order == -1)
                                        orderBy.put(sc.fieldNameBytes(), true);
                                    else
                                        throw new GridMongoParserException("$sort values must be either 1 or -1.");
                                }
                            }
                            finally {
                                sc.position(pos0, false);
                            }
                        }
                        else
                            throw new GridMongoParserException("Unknown $push modifier: " + sc.fieldName());
                    }

                    // Checked after all modifiers, so the order of $sort and $slice keys in the
                    // document does not matter.
                    if (orderBy != null && sliceTfr == null)
                        throw new GridMongoParserException("Can not use $sort without $slice.");

                    // The positional use is recorded once here with fail-on-second set. The push,
                    // sort and slice calls below pass false, so this field's three trees do not
                    // count as repeated updates.
                    if (findPositional$Operator(fieldName) > 0)
                        pctx.found$Operator(true);

                    // The push goes into the main tree, which is added to the list now so it
                    // precedes the sort and slice trees; parseUpdate then leaves it in place. For
                    // {a: {$each: [3, 1], $sort: {x: 1}, $slice: -2}} the list gets the main tree,
                    // the sort tree and the slice tree, in that order.
                    if (!vals.isEmpty()) {
                        handleArrayUpdate$(pctx, false, fieldName, GridMongoTransformerFactory.push(vals), tree, qryFltr);

                        if (!col.contains(tree))
                            col.add(tree);
                    }

                    if (orderBy != null) {
                        GridMongoByteBuffer[] sortFields = new GridMongoByteBuffer[orderBy.size()];
                        boolean[] order = new boolean[orderBy.size()];

                        int cntr = 0;

                        for (Map.Entry<GridMongoByteBuffer, Boolean> sortParam : orderBy.entrySet()) {
                            sortFields[cntr] = sortParam.getKey();
                            order[cntr++] = sortParam.getValue();
                        }

                        // Sort and slice each get a separate tree appended after the main tree, so
                        // they run after the values are pushed.
                        GridMongoTreeTransformer sort = new GridMongoTreeTransformer();

                        GridMongoSortOrder sortOrder = new GridMongoSortOrder(sortFields, order);

                        handleArrayUpdate$(pctx, false, fieldName, GridMongoTransformerFactory.sortArray(sortOrder), sort, qryFltr);

                        col.add(sort);
                    }

                    if (sliceTfr != null) {
                        GridMongoTreeTransformer slice = new GridMongoTreeTransformer();

                        handleArrayUpdate$(pctx, false, fieldName, sliceTfr, slice, qryFltr);

                        col.add(slice);
                    }

                    return;
                }
            }
            finally {
                sc.position(pos, false);
            }
        }

        // Copied as a raw value, so the pushed element keeps its type and bytes.
        GridMongoTransformer tfr = GridMongoTransformerFactory.push(GridMongoRawValueAdapter.copy(sc));

        handleArrayUpdate$(pctx, true, fieldName, tfr, tree, qryFltr);
    }

    /**
     * @param pctx Parsing context.
     * @param failOnSecond Exception will be thrown in case of 2 or more similar updates if {@code true}.
     * @param fieldName Field name.
     * @param tfr Transformer.
     * @param tree Transformer tree.
     * @param qryFltr Query filter.
     * @throws GridMongoParserException If update does not support positional operator.
     */
    private static void handleArrayUpdate$(GridMongoParsingContext pctx, boolean failOnSecond,
        GridMongoByteBuffer fieldName, GridMongoTransformer tfr, GridMongoTreeTransformer tree,
        GridMongoFilter qryFltr) throws GridException {
        // Handle positional operator.
        int operatorPos = findPositional$Operator(fieldName);

        // A positional operator at index 0 is not counted here, so only 'name.$...' paths with a
        // non-empty array name are rewritten. The transformer is then applied to the matched
        // element of that array.
        if (operatorPos > 0) {
            pctx.found$Operator(failOnSecond);

            // For "a.$.b" the operator sits at index 1, so the array name is "a".
            GridMongoByteBuffer arrName = fieldName.sub(0, operatorPos);

            // Only a tree filter (TREE) can give a condition for a single path. Any other query
            // shape leaves fltr null and the positional update is rejected below.
            GridMongoFilter fltr = qryFltr != null && qryFltr.type() == GridMongoFilter.TREE ?
                ((GridMongoTreeFilter)qryFltr).getChildByPath(arrName, 0) :
                null;

            if (fltr == null)
                throw new GridMongoParserException("Can not apply positional operator " +
                    "without corresponding query field.");

            // The condition for the array must be one of the filter kinds in the supported set.
            if (!$_OPERATOR_SUPPORTED_FLTRS.contains(fltr.type()))
                throw new GridMongoParserException("Positional operator can not be used with this query.");

            // Unset of an array element replaces it with null.
            if (tfr.type() == GridMongoTransformer.UNSET)
                tfr = GridMongoTransformerFactory.set(GridMongoValue.TYPE_NULL, GridMongoUtil.EMPTY_BUF);

            // When ".$" ends the name, the transformer applies to the matched element itself.
            // Otherwise ".<field>" must follow: for "a.$.b" (size 5, operator at 1) byte 3 is '.',
            // and sub(4, 1) gives "b". "a.$." yields an empty name and is rejected.
            if (operatorPos != fieldName.size() - 2) {
                if (fieldName.get(operatorPos + 2) != '.')
                    throw new GridMongoParserException("Expected '.<fieldName>' after positional operator.");

                GridMongoByteBuffer subDocFieldName = fieldName.sub(operatorPos + 3,
                    fieldName.size() - operatorPos - 3);

                if (subDocFieldName.size() == 0)
                    throw new GridMongoParserException("Expected '.<fieldName>' after positional operator.");

                GridMongoTreeTransformer treeTfr = new GridMongoTreeTransformer();

                // The inner field name goes into its own tree, so the transformer reaches a field
                // inside the matched element.
                treeTfr.add(subDocFieldName, tfr);

                tfr = treeTfr;
            }

            // The transformer, wrapped in a tree or not, is attached under the array name inside
            // an arrayUpdate$ transformer.
            tree.add(arrName, GridMongoTransformerFactory.arrayUpdate$(tfr));
        }
        else
            tree.add(fieldName, tfr);
    }

    /**
     * @param col Collection metadata.
     * @param req Request.
     * @return Delete command.
     * @throws GridException In case of error.
     */
    public GridMongoDeleteCommand parseDelete(GridMongoCollectionMetadata col,
        GridMongoDeleteRequest req) throws GridException {
        // A null selector gives a null filter, and singleRemove is passed through unchanged.
        GridMongoFilter fltr = parseFilter(req.selector());

        return new GridMongoDeleteCommand(col.id(), col.name(), fltr, req.singleRemove());
    }

    /**
     * @param col Collection metadata.
     * @param req Request.
     * @return Insert command.
     */
    public GridMongoInsertCommand parseInsert(GridMongoCollectionMetadata col, GridMongoInsertRequest req) {
        // Documents are wrapped as byte buffers, not parsed, and they keep their order.
        Collection<byte[]> docs0 = req.documents();

        ArrayList<GridMongoByteBuffer> docs = new ArrayList<>(docs0.size());

        for (byte[] bytes : docs0)
            docs.add(GridMongoByteBuffer.wrap(bytes));

        return new GridMongoInsertCommand(col.id(), col.name(), docs, req.continueOnError());
    }

    /**
     * @param fieldName Field name.
     * @return Index of '.$' operator or {@code -1}.
     */
    public static int findPositional$Operator(GridMongoByteBuffer fieldName) {
        // Finds the first ".$" that ends the name or is followed by '.'. "a.$" and "a.$.c" give 1,
        // "a.$b" gives -1, and a '$' without a preceding dot is never found.
        int size = fieldName.size();

        for (int i = 0; i < size - 1; i++) {
            if (fieldName.get(i) == '.' && fieldName.get(i + 1) == '$')
                if (i == size - 2 || fieldName.get(i + 2) == '.') // 'fieldName.$' or 'fieldName.$.inner'.
                    return i;
        }

        return -1;
    }

    /**
     * Find point or field end.
     *
     * @param buff Raw byte array.
     * @param off Absolute offset in raw byte array.
     * @return Point or field end.
     */
    public static int findFieldNameEnd(GridMongoByteBuffer buff, int off) {
        // Returns the index of the next '.' at or after off, or the size when none remains. For
        // "ab.c", starting at 0 gives 2 and starting at 3 gives 4.
        int size = buff.size();

        for (int i = off; i < size; i++) {
            if (buff.get(i) == '.')
                return i;
        }

        return size;
    }

    /**
     * @param buff Buffer.
     * @param val Value to find.
     * @param fromIdx From index.
     * @return Index or {@code -1} if not found.
     */
    public static int indexOf(GridMongoByteBuffer buff, byte val, int fromIdx) {
        // A linear scan from fromIdx; a start at or past the size returns -1.
        int size = buff.size();

        for (int i = fromIdx; i < size; i++) {
            if (buff.get(i) == val)
                return i;
        }

        return -1;
    }

    /**
     * @param sc Scanner.
     * @return Filter.
     * @throws GridException If parsing failed.
     */
    private static GridMongoFilter parseRegexFilter(GridMongoDocumentScanner sc)
        throws GridException {
        // $options is paired only when it is the very next field after $regex; otherwise the
        // scanner is moved back so the caller's loop sees that field. An $options placed before
        // $regex reaches the operator dispatch on its own and is rejected there.
        if (sc.type() != GridMongoValue.TYPE_STRING)
            throw new GridMongoParserException("$regex must be string.");

        GridMongoByteBuffer regex = sc.valueBytes();

        GridMongoByteBuffer options = GridMongoUtil.EMPTY_BUF;

        // Saved before peeking, so a field that is not $options can be handed back.
        int pos = sc.position();

        if (sc.next() && sc.fieldNameEquals(OPTIONS)) {
            if (sc.type() != GridMongoValue.TYPE_STRING)
                throw new GridMongoParserException("$options must be string.");

            options = sc.valueBytes();
        }
        else
            sc.position(pos, false);

        return GridMongoFilterFactory.regex(regex, options);
    }

    /**
     * @param sc Scanner.
     * @return Filter.
     * @throws GridException If parsing failed.
     */
    private static GridMongoFilter parseNotFilter(GridMongoDocumentScanner sc) throws GridException {
        // A regex value is negated directly. A document is parsed as an operator set for the same
        // field: several operators give an AND that is negated as a whole, and a single operator
        // is negated when the tree holds exactly that one entry. A document without any operator
        // is rejected as invalid use.
        byte type = sc.type();

        if (type == GridMongoValue.TYPE_REGEXP)
            return GridMongoFilterFactory.not(GridMongoFilterFactory.regex(sc));

        if (type != GridMongoValue.TYPE_DOCUMENT)
            throw new GridMongoParserException("Document is required for $not.");

        int pos = sc.position();

        sc.down();

        GridMongoTreeFilter tree = new GridMongoTreeFilter();

        parseFilter(null, tree, sc);

        sc.position(pos, false);

        GridMongoFilter fltr = tree.currentFilter();

        if (fltr == null)
            throw new GridMongoParserException("Invalid use of $not.");

        if (fltr.type() == GridMongoFilter.AND) {
            GridMongoCompoundFilter compound = (GridMongoCompoundFilter)fltr;

            return GridMongoFilterFactory.not(compound);
        }

        if (tree.size() != 1)
            throw new GridMongoParserException("Invalid use of $not.");

        return GridMongoFilterFactory.not(fltr);
    }

    /**
     * @param val Raw value.
     * @return Filter.
     * @throws GridException If parsing failed.
     */
    private static GridMongoFilter parseSizeFilter(GridMongoValue val) throws GridException {
        byte type = val.type();

        if (!GridMongoUtil.isNumber(type))
            throw new GridMongoParserException("Number is required for $size");

        int size = GridMongoUtil.numberValueAsInt(val);

        // A negative size can never match, so it becomes an always-false filter.
        if (size < 0)
            return GridMongoFilterFactory.ALWAYS_FALSE;

        // Fractional double size never matches.
        if (type == GridMongoValue.TYPE_DOUBLE && size != val.valueDouble())
            return GridMongoFilterFactory.ALWAYS_FALSE;

        return GridMongoFilterFactory.size(size);
    }

    /**
     * @param sc Scanner.
     * @return Filter.
     * @throws GridException If parsing failed.
     */
    private static GridMongoFilter parseElemMatchFilter(GridMongoDocumentScanner sc) throws GridException {
        // The $elemMatch value is parsed as a full query with its own root, so logical operators
        // and nested field paths work inside it.
        if (sc.type() != GridMongoValue.TYPE_DOCUMENT)
            throw new GridMongoParserException("Document is required for $elemMatch.");

        int pos = sc.position();

        sc.down();

        GridMongoFilter fltr = parseFilter(sc);

        sc.position(pos, false);

        return GridMongoFilterFactory.elemMatch(fltr);
    }

    /**
     * @param sc Scanner.
     * @return Filter.
     * @throws GridException If parsing failed.
     */
    private static GridMongoFilter parseModFilter(GridMongoDocumentScanner sc) throws GridException {
        // Requires exactly [divisor, remainder], both numeric and converted to int, with a nonzero
        // divisor. [4, 1] yields mod(4, 1), and a third element is rejected.
        if (sc.type() != GridMongoValue.TYPE_ARRAY)
            throw new GridMongoParserException("Array is expected for $mod");

        int pos = sc.position();

        sc.down();

        if (!sc.next())
            throw new GridMongoParserException("Divisor is not specified for $mod");

        if(!GridMongoUtil.isNumber(sc.type()))
            throw new GridMongoParserException("Divisor is not a number");

        int divisors = GridMongoUtil.numberValueAsInt(sc);

        if (divisors == 0)
            throw new GridMongoParserException("Divisor can not be 0");

        if(!sc.next())
            throw new GridMongoParserException("Reminder is not specified for $mod");

        if(!GridMongoUtil.isNumber(sc.type()))
            throw new GridMongoParserException("Reminder is not a number");

        int reminder = GridMongoUtil.numberValueAsInt(sc);

        if(sc.next())
            throw new GridMongoParserException("Extra argument for $mod");

        // Restored only on success; any failure above throws, and the caller's parse is abandoned.
        sc.position(pos, false);

        return GridMongoFilterFactory.mod(divisors, reminder);
    }

    /**
     * @param sc Scanner.
     * @return Filter.
     * @throws GridException In case of error.
     */
    private static GridMongoFilter parseNeFilter(GridMongoDocumentScanner sc) throws GridException {
        // Regexes are rejected, and MinKey or MaxKey makes $ne always true. Documents and arrays
        // become a negated exact match, and any other value becomes a ne filter.
        byte type = sc.type();

        if (type == GridMongoValue.TYPE_REGEXP)
            throw new GridMongoParserException("Can not use regular expression with $ne operator.");

        if (type == GridMongoValue.TYPE_MAX_KEY || type == GridMongoValue.TYPE_MIN_KEY) // Max key or min key.
            return GridMongoFilterFactory.ALWAYS_TRUE;

        if (type == GridMongoValue.TYPE_DOCUMENT || type == GridMongoValue.TYPE_ARRAY)
            return GridMongoFilterFactory.not(createDocEqual(sc, false));

        return GridMongoFilterFactory.ne(GridMongoValueAdapter.copyUncompressed(sc));
    }

    /**
     * @param sc Scanner.
     * @param allFilter All filter flag.
     * @return Created filter.
     */
    private static GridMongoFilter createDocEqual(GridMongoDocumentScanner sc, boolean allFilter) {
        // The all flag picks the variant used for $all elements; both take a copy of the current
        // value.
        return allFilter ? GridMongoFilterFactory.docEqualAllFilter(GridMongoValueAdapter.copyUncompressed(sc)) :
            GridMongoFilterFactory.docEqual(GridMongoValueAdapter.copyUncompressed(sc));
    }

    /**
     * @param pipe Pipeline.
     * @return Aggregate.
     */
    @Nullable private static GridMongoAggregate pipe(GridMongoAggregate... pipe) {
        // Drops null stages, lets the optimiser rework the rest in place, and returns the sole
        // remaining stage itself, a pipeline of several, or null when none were given. pipe(null,
        // skipLimit, null) returns skipLimit unless the optimiser changes it.
        List<GridMongoAggregate> aggregates = new ArrayList<>(pipe.length);

        for (GridMongoAggregate aggr: pipe) {
            if (aggr != null)
                aggregates.add(aggr);
        }

        if (!aggregates.isEmpty()) {
            GridMongoOptimizeManager.optimizePipe(aggregates);

            if (aggregates.size() == 1)
                return aggregates.get(0);

            return new GridMongoPipelineAggregate(U.toArray(aggregates, new GridMongoAggregate[aggregates.size()]));
        }

        return null;
    }

}
