/*
 * Runs a script-based map-reduce as an aggregate, delegating the map phase and the reduce phase to
 * the context's scripting service. An optional sort runs before mapping, and the reduce phase
 * carries an optional finalize function and output settings. A full instance splits into a
 * map-only remote copy and a reduce-only local copy. `apply` runs whichever phases have functions
 * set, map before reduce. `writeTo` and `readFrom` handle every field in one fixed order.
 */
package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectOutput;
import java.util.Map;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoMapReduceAction;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.typedef.internal.U;
import org.jetbrains.annotations.Nullable;

/**
 * MapReduce aggregate.
 */
public class GridMongoMapReduceAggregate extends GridMongoAggregate {
    /** */
    private final String map;

    /** */
    private final String reduce;

    /** */
    private final String finalize;

    /** */
    private final Map<String, String> scope;

    /** */
    private final int limit;

    /** */
    private final GridMongoSortAggregate sort;

    /** */
    private final boolean inline;

    /** */
    private final GridMongoByteBuffer outDb;

    /** */
    private final GridMongoByteBuffer outCol;

    /** */
    private final byte[] outFullColName;

    /** */
    private final GridMongoMapReduceAction outAct;

    /**
     * @param map Map function.
     * @param reduce Reduce function.
     * @param finalize Finalize function.
     * @param scope Variables scope.
     * @param limit Docs limit.
     * @param sort Sort aggregate.
     * @param inline Inline.
     * @param outDb Output DB name.
     * @param outCol Output collecion.
     * @param outFullColName Output full collection name.
     * @param outAct Out action.
     */
    public GridMongoMapReduceAggregate(@Nullable String map,
        @Nullable String reduce,
        @Nullable String finalize,
        @Nullable Map<String, String> scope,
        int limit,
        @Nullable GridMongoSortAggregate sort,
        boolean inline,
        @Nullable GridMongoByteBuffer outDb,
        @Nullable GridMongoByteBuffer outCol,
        @Nullable byte[] outFullColName,
        @Nullable GridMongoMapReduceAction outAct) {
        super(AGG_MAPREDUCE);

        // At least one phase must be present, otherwise `apply` would return the input cursor
        // unchanged.
        assert map != null || reduce != null;

        this.map = map;
        this.reduce = reduce;
        this.finalize = finalize;
        this.scope = scope;
        this.limit = limit;
        this.sort = sort;
        this.inline = inline;
        this.outDb = outDb;
        this.outCol = outCol;
        this.outFullColName = outFullColName;
        this.outAct = outAct;
    }

    /**
     * @param map Map.
     * @param scope Scope.
     * @param limit Limit.
     * @param sort Sort.
     */
    public GridMongoMapReduceAggregate(String map, @Nullable Map<String, String> scope, int limit,
        @Nullable GridMongoSortAggregate sort) {
        // Map-only form: reduce, finalize and all output settings are null, so `apply` skips the
        // reduce phase.
        this(map, null, null, scope, limit, sort, false, null, null, null, null);
    }

    /**
     * @param reduce Reduce function.
     * @param finalize Finalize function.
     * @param scope Scope.
     * @param inline Inline.
     * @param outDb Out DB.
     * @param outCol Output collection.
     * @param outFullColName Output collection name, fully qualified.
     * @param outAct Out action.
     */
    public GridMongoMapReduceAggregate(String reduce,
        @Nullable String finalize,
        @Nullable Map<String, String> scope,
        boolean inline,
        @Nullable GridMongoByteBuffer outDb,
        @Nullable GridMongoByteBuffer outCol,
        @Nullable byte[] outFullColName,
        @Nullable GridMongoMapReduceAction outAct) {
        // Reduce-only form: map is null, so `limit` (set to -1 here) and `sort` are never used by
        // `apply`.
        this(null, reduce, finalize, scope, -1, null, inline, outDb, outCol, outFullColName, outAct);
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate remote() {
        // Unlike the group and pipeline aggregates, this builds a new instance on every call,
        // carrying only what the map phase needs.
        return new GridMongoMapReduceAggregate(map, scope, limit, sort);
    }

    /** {@inheritDoc} */
    @Override public GridMongoAggregate local() {
        // The local copy keeps only the reduce-side settings: finalize, scope, inline flag and
        // output targets.
        return new GridMongoMapReduceAggregate(reduce, finalize, scope, inline, outDb, outCol, outFullColName, outAct);
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> apply(GridMongoExecutionContext ctx,
        GridMongoCursor<GridMongoDocument> cursor) throws GridException {
        if (map != null) {
            // Sorting comes first, so `mapCursor` receives the documents in sorted order together
            // with `limit`.
            if (sort != null)
                cursor = sort.apply(ctx, cursor);

            cursor = ctx.mongoContext().scripting().mapCursor(map, cursor, scope, limit, ctx);
        }

        // When both phases are set, reduce consumes the cursor produced by the map phase rather
        // than the original input.
        if (reduce != null)
            cursor = ctx.mongoContext().scripting()
                .reduceCursor(reduce, finalize, cursor, scope, inline, outDb, outCol, outFullColName, outAct, ctx);

        return cursor;
    }

    /** {@inheritDoc} */
    @Override public boolean createsCompressedDocuments() {
        return false;
    }

    /** {@inheritDoc} */
    @Override public void writeTo(ObjectOutput out) throws IOException {
        super.writeTo(out);

        // Strings, the scope map, the byte array and the enum go through the `U` helpers. `sort`,
        // `outDb` and `outCol` each get an explicit presence flag. The sequence must match
        // `readFrom` exactly.
        U.writeString(out, map);
        U.writeString(out, reduce);
        U.writeString(out, finalize);
        U.writeStringMap(out, scope);
        out.writeInt(limit);

        out.writeBoolean(sort != null);

        if (sort != null)
            sort.writeTo(out);

        out.writeBoolean(inline);

        out.writeBoolean(outDb != null);

        if (outDb != null)
            outDb.writeTo(out);

        out.writeBoolean(outCol != null);

        if (outCol != null)
            outCol.writeTo(out);

        U.writeByteArray(out,outFullColName);

        U.writeEnum(out, outAct);
    }

    /**
     * @param in Input data.
     * @return Aggregat.
     * @throws IOException If failed.
     */
    public static GridMongoMapReduceAggregate readFrom(DataInput in) throws IOException {
        // Reads back in exactly the order `writeTo` writes. Going through the full constructor
        // means its map-or-reduce assertion also applies to deserialized instances.
        String map = U.readString(in);
        String reduce = U.readString(in);
        String finalize = U.readString(in);
        Map<String, String> scope = U.readStringMap(in);
        int limit = in.readInt();
        GridMongoSortAggregate sort = in.readBoolean() ? GridMongoSortAggregate.readFrom(in) : null;
        boolean inline = in.readBoolean();
        GridMongoByteBuffer outDb = in.readBoolean() ? GridMongoByteBuffer.readFrom(in) : null;
        GridMongoByteBuffer outCol = in.readBoolean() ? GridMongoByteBuffer.readFrom(in) : null;
        byte[] outFullColName = U.readByteArray(in);
        GridMongoMapReduceAction outAct = U.readEnum(in, GridMongoMapReduceAction.class);

        return new GridMongoMapReduceAggregate(map, reduce, finalize, scope, limit, sort, inline, outDb, outCol,
            outFullColName, outAct);
    }
}
