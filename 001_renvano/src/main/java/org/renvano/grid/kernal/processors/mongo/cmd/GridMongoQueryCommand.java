/*
 * Carries a query against a collection named by bytes, with an optional filter and an optional
 * aggregate, and serializes it with Externalizable. After the parent's fields, each optional part
 * is written as a presence flag, followed by its own encoding only when present: filter first,
 * then aggregate. readExternal reads them back in the same order and leaves an absent part null.
 */
package org.renvano.grid.kernal.processors.mongo.cmd;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilterFactory;
import org.renvano.grid.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

public class GridMongoQueryCommand extends GridMongoCollectionCommand {
    /** Filter. */
    private GridMongoFilter fltr;

    /** Aggregate. */
    private GridMongoAggregate aggr;

    /**
     * Required by {@link java.io.Externalizable}.
     */
    public GridMongoQueryCommand() {
        // Set here so that instances built through Externalizable also carry the query type.
        type = CMD_QUERY;
    }

    /**
     * Constructor.
     *
     * @param name Collection name.
     * @param filter Filter.
     * @param aggr Aggregate command.
     */
    public GridMongoQueryCommand(byte[] name, @Nullable GridMongoFilter filter, @Nullable GridMongoAggregate aggr) {
        // This constructor sets only the collection name, not the collection id.
        this();

        this.name = name;
        this.fltr = filter;
        this.aggr = aggr;
    }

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

    /** {@inheritDoc} */
    @Override public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        super.readExternal(in);

        // A false flag leaves the field at its default null, which filter() then returns.
        if (in.readBoolean())
            fltr = GridMongoFilterFactory.readFrom(in);

        if (in.readBoolean())
            aggr = GridMongoAggregate.readFrom(in);
    }

    /** {@inheritDoc} */
    @Override public void writeExternal(ObjectOutput out) throws IOException {
        super.writeExternal(out);

        // The flag must come before the payload so the reader knows whether to call
        // GridMongoFilterFactory.readFrom; without it every later byte would be read at the wrong
        // place.
        out.writeBoolean(fltr != null);

        if (fltr != null)
            fltr.writeTo(out);

        out.writeBoolean(aggr != null);

        if (aggr != null)
            aggr.writeTo(out);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoQueryCommand.class, this, super.toString());
    }
}
