/*
 * Single-item query command that also carries an optional sort aggregate. The projection travels
 * in the parent's aggregate slot and explain is always false. single() and ensureSingleNode() both
 * report true, and execute dispatches to the executor's findAndDelete. createCommand rebuilds the
 * command with the same name, filter and sort but the given aggregate. Serialization appends the
 * sort after the parent's fields, behind a presence flag.
 */
package org.renvano.grid.kernal.processors.mongo.cmd;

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

public class GridMongoFindAndDeleteCommand extends GridMongoAbstractQueryCommand {
    /** Sort. */
    private GridMongoSortAggregate sort;

    /**
     * Empty constructor needed for {@link Externalizable}.
     */
    public GridMongoFindAndDeleteCommand() {
        type = CMD_FIND_AND_DELETE;
    }

    /**
     * Constructor.
     *
     * @param name Name.
     * @param fltr Filter.
     * @param prj Projection.
     * @param sort Sort.
     */
    public GridMongoFindAndDeleteCommand(byte[] name,
        @Nullable GridMongoFilter fltr,
        @Nullable GridMongoProjectionAggregate prj,
        @Nullable GridMongoSortAggregate sort) {
        super(name, fltr, prj, false);

        // Reassigned because the parent's full constructor does not chain to this class's no-arg
        // constructor; without it the type would stay 0.
        type = CMD_FIND_AND_DELETE;

        this.sort = sort;
    }

    /**
     * @return Sort.
     */
    @Nullable public GridMongoSortAggregate sort() {
        return sort;
    }

    /** {@inheritDoc} */
    @Override public boolean single() {
        return true;
    }

    /** {@inheritDoc} */
    @Override public boolean ensureSingleNode() {
        return true;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAbstractQueryCommand createCommand(GridMongoAggregate rmtAggr) {
        // Only a projection aggregate may be passed on.
        assert rmtAggr == null || rmtAggr.type() == 6;

        // The cast accepts null or a projection aggregate; any other aggregate fails here with
        // ClassCastException even when assertions are off. Collection ID and range IDs are not
        // copied into the new command.
        return new GridMongoFindAndDeleteCommand(name,
            filter(),
            (GridMongoProjectionAggregate)rmtAggr,
            sort);
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> execute(GridMongoContext ctx) throws GridException {
        return ctx.exec().findAndDelete(this);
    }

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // A true flag means a sort follows; it is read with the generic aggregate reader and then
        // cast, so the stream must hold a sort aggregate at this position.
        if (in.readBoolean())
            sort = (GridMongoSortAggregate)GridMongoAggregate.readFrom(in);
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        // The presence flag lets a null sort round-trip: false here leaves sort null on the
        // reading side.
        out.writeBoolean(sort != null);

        if (sort != null)
            sort.writeTo(out);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoFindAndDeleteCommand.class, this, super.toString());
    }
}
