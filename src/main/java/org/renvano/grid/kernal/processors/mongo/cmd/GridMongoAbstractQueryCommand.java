package org.renvano.grid.kernal.processors.mongo.cmd;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilterFactory;
import org.jetbrains.annotations.Nullable;

/**
 * Base for commands that select documents by an optional filter and post-process them by an
 * optional aggregate. Neither constructor here sets type, so each subclass must assign it.
 */
public abstract class GridMongoAbstractQueryCommand extends GridMongoCollectionCommand {
    /** Filter. */
    private GridMongoFilter fltr;

    /** Aggregate. */
    private GridMongoAggregate aggr;

    /** Explain. */
    private boolean explain;

    /**
     * Empty constructor needed for {@link Externalizable}.
     */
    protected GridMongoAbstractQueryCommand() {
        // No-op.
    }

    /**
     * Constructor.
     *
     * @param name Name.
     * @param fltr Filter.
     * @param aggr Aggregate.
     * @param explain Explain.
     */
    protected GridMongoAbstractQueryCommand(
        byte[] name,
        @Nullable GridMongoFilter fltr,
        @Nullable GridMongoAggregate aggr,
        boolean explain
    ) {
        // Only the name is set here; colId keeps its default of 0 until collectionId(long) is
        // called.
        this.name = name;
        this.fltr = fltr;
        this.aggr = aggr;
        this.explain = explain;
    }

    /**
     * @return {@code true} For single item queries (find and modify).
     */
    public abstract boolean single();

    /**
     * @return {@code true} If command must be executed on single node.
     */
    public abstract boolean ensureSingleNode();

    /**
     * Create new query command with provided aggregate.
     *
     * @param nextAggr Next aggregate.
     * @return Next command.
     */
    public abstract GridMongoAbstractQueryCommand createCommand(GridMongoAggregate nextAggr);

    /**
     * Execute query.
     *
     * @param ctx Mongodb context.
     * @return Cursor.
     * @throws GridException If failed.
     */
    public abstract GridMongoCursor<GridMongoDocument> execute(GridMongoContext ctx) throws GridException;

    /**
     * @return Filter.
     */
    @Nullable public GridMongoFilter filter() {
        return fltr;
    }

    /**
     * @return Aggregate.
     */
    @Nullable public GridMongoAggregate aggregate() {
        return aggr;
    }

    /**
     * @param fltr Filter.
     */
    public void filter(GridMongoFilter fltr) {
        this.fltr = fltr;
    }

    /**
     * @param aggr Aggregate.
     */
    public void aggregate(GridMongoAggregate aggr) {
        this.aggr = aggr;
    }

    /**
     * @return Explain.
     */
    public boolean explain() {
        return explain;
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // Each optional part is preceded by a presence flag. The order, filter then aggregate,
        // must match writeExternal exactly.
        if (in.readBoolean())
            fltr = GridMongoFilterFactory.readFrom(in);

        if (in.readBoolean())
            aggr = GridMongoAggregate.readFrom(in);
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        // A false flag stands for a null field, so a null filter or aggregate is read back as
        // null.
        out.writeBoolean(fltr != null);

        if (fltr != null)
            fltr.writeTo(out);

        out.writeBoolean(aggr != null);

        if (aggr != null)
            aggr.writeTo(out);
    }
}
