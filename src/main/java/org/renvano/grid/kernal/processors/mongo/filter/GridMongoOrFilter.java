package org.renvano.grid.kernal.processors.mongo.filter;

import java.io.DataInput;
import java.io.IOException;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.jetbrains.annotations.Nullable;

/**
 * Filter that represents {@code $or} operator. Evaluates if at least one nested filter is satisfied.
 */
public class GridMongoOrFilter extends GridMongoCompoundFilter {
    /**
     * @param type Filter type.
     */
    public GridMongoOrFilter(byte type) {
        super(type);
    }

    /**
     * @param type Filter type.
     * @param in Data input to read nested filters from.
     * @throws IOException If failed.
     */
    public GridMongoOrFilter(byte type, DataInput in) throws IOException {
        super(type, readFilters(in));
    }

    /** {@inheritDoc} */
    @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc,
        boolean arrElementQry) throws GridException {
        // Stops at the first nested filter that matches, so later filters are not applied for this
        // call and any per-document state they keep is left as it was.
        for (int i = 0; i < fltrsCnt; i++)
            if (fltrs[i].apply(ctx, sc, arrElementQry))
                return true;

        // With no nested filters (fltrsCnt of zero) the result is false.
        return false;
    }
}
