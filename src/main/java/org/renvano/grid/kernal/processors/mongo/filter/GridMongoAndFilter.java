/*
 * Matches a document only when every sub filter matches, testing them in order and stopping at the
 * first that fails; the filter starts empty and is filled through add, or is rebuilt from
 * serialized sub filters.
 */
package org.renvano.grid.kernal.processors.mongo.filter;

import java.io.DataInput;
import java.io.IOException;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.jetbrains.annotations.Nullable;

/**
 * A filter that unites other filters by "and" logic.
 */
public class GridMongoAndFilter extends GridMongoCompoundFilter {
    /** */
    public GridMongoAndFilter(byte type) {
        super(type);
    }

    /**
     * @param type Filter type.
     * @param in Input.
     */
    public GridMongoAndFilter(byte type, DataInput in) throws IOException {
        // readFilters reads a count and then that many filters.
        super(type, readFilters(in));
    }

    /** {@inheritDoc} */
    @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner scanner,
        boolean arrElementQry) throws GridException {

        // Only the first fltrsCnt slots hold filters, since add grows the array ahead of use.
        for (int i = 0; i < fltrsCnt; i++) {
            if (!fltrs[i].apply(ctx, scanner, arrElementQry))
                return false;
        }

        // With no sub filters the loop never runs, so an empty "and" matches.
        return true;
    }
}
