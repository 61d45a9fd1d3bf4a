package org.renvano.grid.kernal.processors.mongo.command;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

/**
 * Query command.
 */
public class GridMongoQueryCommand extends GridMongoAbstractQueryCommand {
    /**
     * Default constructor for Externalizable.
     */
    public GridMongoQueryCommand() {
        type = CMD_QUERY;
    }

    /**
     * @param fltr Optional filter.
     * @param name Collection name.
     * @param aggr Optional aggregate.
     */
    public GridMongoQueryCommand(byte[] name, @Nullable GridMongoFilter fltr, @Nullable GridMongoAggregate aggr) {
        // Plain queries carry no explain flag and no hint.
        this(name, fltr, aggr, false, null);
    }

    /**
     * @param name Collection name.
     * @param fltr Optional filter.
     * @param aggr Optional aggregate.
     * @param explain Explain flag.
     * @param hint Optional query hint.
     */
    public GridMongoQueryCommand(byte[] name, @Nullable GridMongoFilter fltr,
        @Nullable GridMongoAggregate aggr, boolean explain, @Nullable GridMongoQueryHint hint) {
        super(name, fltr, aggr, explain, hint);

        type = CMD_QUERY;
    }

    /** {@inheritDoc} */
    @Override public boolean single() {
        // Any number of documents may be returned.
        return false;
    }

    /** {@inheritDoc} */
    @Override public boolean ensureSingleNode() {
        // The command need not run on a single data node.
        return false;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAbstractQueryCommand createCommand(GridMongoAggregate rmtAggr) {
        // The copy keeps this command's filter and hint, always has explain false, and uses
        // rmtAggr in place of this command's aggregate.
        return new GridMongoQueryCommand(name, filter(), rmtAggr, false, hint());
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> execute(GridMongoContext ctx)
        throws GridException {
        return ctx.exec().query(this);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoQueryCommand.class, this, super.toString());
    }
}
