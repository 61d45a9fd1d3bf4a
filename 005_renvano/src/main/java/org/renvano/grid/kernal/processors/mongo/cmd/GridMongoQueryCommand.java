/*
 * Multi-document query over a collection. It reports neither single-item semantics nor a
 * single-node requirement, and execute passes itself to the context executor's query method to get
 * a document cursor. createCommand yields a fresh query with the same name and filter, a replaced
 * aggregate and explain forced off.
 */
package org.renvano.grid.kernal.processors.mongo.cmd;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.GridMongoContext;
import org.renvano.grid.kernal.processors.mongo.GridMongoCursor;
import org.renvano.grid.kernal.processors.mongo.aggregates.GridMongoAggregate;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocument;
import org.renvano.grid.kernal.processors.mongo.filter.GridMongoFilter;
import org.renvano.grid.typedef.internal.S;
import org.jetbrains.annotations.Nullable;

public class GridMongoQueryCommand extends GridMongoAbstractQueryCommand {
    /**
     * Empty constructor needed for {@link Externalizable}.
     */
    public GridMongoQueryCommand() {
        type = CMD_QUERY;
    }

    /**
     * Constructor.
     *
     * @param name Name.
     * @param fltr Filter.
     * @param aggr Aggregate.
     * @param explain Explain.
     */
    public GridMongoQueryCommand(byte[] name,
        @Nullable GridMongoFilter fltr,
        @Nullable GridMongoAggregate aggr,
        boolean explain) {
        super(name, fltr, aggr, explain);

        // Set again after super(...) because the parent's full constructor neither assigns type
        // nor chains to the no-arg constructor, so type would otherwise stay 0.
        type = CMD_QUERY;
    }

    /** {@inheritDoc} */
    @Override public boolean single() {
        return false;
    }

    /** {@inheritDoc} */
    @Override public boolean ensureSingleNode() {
        return false;
    }

    /** {@inheritDoc} */
    @Override public GridMongoAbstractQueryCommand createCommand(GridMongoAggregate nextAggr) {
        // Only name, filter and the given aggregate carry over; the new command starts with colId
        // 0 and null range IDs until they are set.
        return new GridMongoQueryCommand(name, filter(), nextAggr, false);
    }

    /** {@inheritDoc} */
    @Override public GridMongoCursor<GridMongoDocument> execute(GridMongoContext ctx) throws GridException {
        return ctx.exec().query(this);
    }

    /** {@inheritDoc} */
    @Override public String toString() {
        return S.toString(GridMongoQueryCommand.class, this, super.toString());
    }
}
