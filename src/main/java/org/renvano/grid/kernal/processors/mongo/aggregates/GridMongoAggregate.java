package org.renvano.grid.kernal.processors.mongo.aggregates;

import java.io.DataInput;
import java.io.IOException;
import java.io.ObjectOutput;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.GridMongoSortOrder;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoByteBuffer;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilterFactory;
import org.jetbrains.annotations.Nullable;

/**
 * Aggregate stage.
 */
public abstract class GridMongoAggregate {
    /** Aggregation pipeline. */
    public static final byte AGG_PIPELINE = 1;

    /** SkipLimit. */
    public static final byte AGG_SKIP_LIMIT = 3;

    /** Sort. */
    public static final byte AGG_SORT = 4;

    /** Distinct. */
    public static final byte AGG_DISTINCT = 5;

    /** Projection. */
    public static final byte AGG_PROJECTION = 6;

    /** Count. */
    public static final byte AGG_COUNT = 7;

    /** Elem match. */
    public static final byte AGG_ELEM_MATCH = 8;

    /** Single result. */
    public static final byte AGG_CMD_RESULT = 9;

    /** Count command reducer. */
    public static final byte AGG_COUNT_REDUCER = 10;

    /** Distinct command reducer. */
    public static final byte AGG_DISTINCT_REDUCER = 11;

    /** Unwind. */
    public static final byte AGG_UNWIND = 12;

    /** Group. */
    public static final byte AGG_GROUP = 13;

    /** Group reducer. */
    public static final byte AGG_GROUP_REDUCER = 14;

    /** Sort reducer. */
    public static final byte AGG_SORT_REDUCER = 15;

    /** MapReduce. */
    public static final byte AGG_MAPREDUCE = 16;

    /** Top N sort. */
    public static final byte AGG_TOP_N_SORT = 17;

    /** Type. */
    private final byte type;

    /**
     * Constructor.
     *
     * @param type Stage type.
     */
    protected GridMongoAggregate(byte type) {
        this.type = type;
    }

    /**
     * Stage type.
     *
     * @return Type.
     */
    public byte type() {
        return type;
    }

    /**
     * Gives stage that should be performed remotely.
     *
     * @return Remote stage, or {@code null}, if all stage should be performed locally.
     */
    public GridMongoAggregate remote() {
        // Null means no part of this stage is sent to remote nodes.
        return null;
    }

    /**
     * Gives stage that should be performed locally for reduce.
     *
     * @return Reduce stage or {@code null}, if all stage should be performed remotely.
     */
    public GridMongoAggregate local() {
        // By default the whole stage runs locally as its own reducer.
        return this;
    }

    /**
     * Gives {@link org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSortAware} which incoming order is changed.
     *
     * @return {@link org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSortAware} which incoming order is changed, {@code null} if
     *     incoming order is not changed.
     */
    @Nullable public GridMongoSortAware inSort() {
        return null;
    }

    /**
     * Gives sort produced by this command.
     *
     * @return Sort aggregate, or {@code null} if none.
     */
    @Nullable public GridMongoSortAggregate outSort() {
        return null;
    }

    /**
     * @return {@code True} if {@link #apply(GridMongoExecutionContext, GridMongoCursor)} method
     *      creates only compressed {@link GridMongoDocument}s (applicable for filters).
     */
    public abstract boolean createsCompressedDocuments();

    /**
     * Applies transformation represented by this aggregate operator to given
     * {@link org.renvano.grid.kernal.processors.mongo.GridMongoCursor}.
     *
     * @param ctx Execution context.
     * @param cursor Mongo cursor.
     * @return Cursor.
     * @throws org.renvano.grid.GridException In case of error.
     */
    public abstract GridMongoCursor<GridMongoDocument> apply(final GridMongoExecutionContext ctx,
        GridMongoCursor<GridMongoDocument> cursor) throws GridException;

    /**
     * Writes this instance to output.
     *
     * @param out Output.
     * @throws IOException in case of any error.
     */
    public void writeTo(ObjectOutput out) throws IOException {
        // Only the type byte is written here. Subclasses with state call this first and then
        // append their fields, because readFrom reads the type before dispatching.
        out.writeByte(type);
    }

    /**
     * Reads and creates instance of this class from input.
     *
     * @param in Reader.
     * @return Aggregate instance.
     * @throws IOException in case of any error.
     */
    public static GridMongoAggregate readFrom(DataInput in) throws IOException {
        // This must be the first byte written by writeTo.
        byte type = in.readByte();

        switch (type) {
            case AGG_PIPELINE:
                // Each case must consume exactly the bytes the matching writeTo produced, in the
                // same order, or every later read is misaligned.
                return GridMongoPipelineAggregate.readFrom(in);

            case AGG_SKIP_LIMIT:
                // The two ints are passed to the constructor in the order they are read. The
                // skip-limit stage must write them in that same order.
                return new GridMongoSkipLimitAggregate(in.readInt(), in.readInt());

            case AGG_SORT:
                return GridMongoSortAggregate.readFrom(in);

            case AGG_DISTINCT:
                return new GridMongoDistinctAggregate(GridMongoByteBuffer.readFrom(in));

            case AGG_PROJECTION:
                return GridMongoProjectionAggregate.readFrom(in);

            case AGG_COUNT:
                // Count stages carry nothing but the type byte.
                return new GridMongoCountAggregate();

            case AGG_ELEM_MATCH:
                return new GridMongoElemMatchAggregate(GridMongoFilterFactory.readFrom(in));

            case AGG_CMD_RESULT:
                return new GridMongoAggregateCommandResult();

            case AGG_COUNT_REDUCER:
                // Reducers carry no payload, so the shared reducer instance is returned instead of
                // a new object.
                return GridMongoCountAggregate.localReducer();

            case AGG_DISTINCT_REDUCER:
                return GridMongoDistinctAggregate.localReducer();

            case AGG_UNWIND:
                return GridMongoUnwindAggregate.readFrom(in);

            case AGG_GROUP:
                return GridMongoGroupAggregate.readFrom(in);

            case AGG_GROUP_REDUCER:
                // The group reducer still needs its group operators, so they follow the type byte.
                return GridMongoGroupAggregate.localReducer(GridMongoGroupAggregate.readGroupOperators(in));

            case AGG_MAPREDUCE:
                return GridMongoMapReduceAggregate.readFrom(in);

            case AGG_TOP_N_SORT:
                // The sort order is read first, then the int.
                return new GridMongoTopNSortAggregate(GridMongoSortOrder.readFrom(in), in.readInt());

            default:
                // An unrecognised type byte fails the read rather than yielding a partial stage.
                throw new IOException("Unknown type: " + type);
        }
    }
}
