package org.renvano.grid.kernal.processors.mongo.command;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoProjectionAggregate;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoSortAggregate;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Find and delete command.
 */
public class GridMongoFindAndDeleteCommand extends GridMongoAbstractQueryCommand {
    /**
     * Sort that picks which matching document is deleted; may be null.
     */
    private GridMongoSortAggregate sort;

    /**
     * Default constructor for Externalizable.
     */
    public GridMongoFindAndDeleteCommand() {
        type = CMD_FIND_AND_DELETE;
    }

    /**
     * @param fltr Optional filter.
     * @param name Collection name.
     * @param prj Optional projection.
     * @param sort Optional sort to apply for choosing a document to delete.
     */
    public GridMongoFindAndDeleteCommand(byte[] name,
        @Nullable GridMongoFilter fltr,
        @Nullable GridMongoProjectionAggregate prj,
        @Nullable GridMongoSortAggregate sort) {

        // Explain is always false here and no hint is passed, so initCommand adds no bound filters
        // for this command.
        super(name, fltr, prj, false, null);

        type = CMD_FIND_AND_DELETE;

        this.sort = sort;
    }

    /**
     * @return Optional sort to apply for choosing a document to delete.
     */
    @Nullable public GridMongoSortAggregate sort() {
        return sort;
    }

    /** {@inheritDoc} */
    @Override public boolean single() {
        // At most one document is ever returned or deleted.
        return true;
    }

     /** {@inheritDoc} */
    @Override public boolean ensureSingleNode() {
        // The whole command has to run on a single data node.
        return true;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAbstractQueryCommand createCommand(GridMongoAggregate rmtAggr) {
        // Only null or an AGG_PROJECTION aggregate is accepted, because it is cast to
        // GridMongoProjectionAggregate below.
        assert rmtAggr == null || rmtAggr.type() == GridMongoAggregate.AGG_PROJECTION;

        // The copy keeps this command's filter and sort and uses rmtAggr as its projection.
        return new GridMongoFindAndDeleteCommand(name, filter(), (GridMongoProjectionAggregate)rmtAggr, sort);
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> execute(GridMongoContext ctx)
        throws GridException {
        return ctx.exec().findAndDelete(this);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // The sort follows the parent fields, behind its own presence flag.
        if (in.readBoolean())
            sort = (GridMongoSortAggregate)GridMongoAggregate.readFrom(in);
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        out.writeBoolean(sort != null);

        if (sort != null)
            sort.writeTo(out);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoFindAndDeleteCommand.class, this, super.toString());
    }
}
