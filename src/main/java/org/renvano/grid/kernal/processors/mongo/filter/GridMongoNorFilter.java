/*
 * Matches only when none of its child filters match, passing each child the same scanner and
 * arrElementQry flag; the children and their count come from the compound base class.
 */
package org.renvano.grid.kernal.processors.mongo.filter;

import java.io.DataInput;
import java.io.IOException;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.jetbrains.annotations.Nullable;

public class GridMongoNorFilter extends GridMongoCompoundFilter {
    public GridMongoNorFilter() {
        super(NOR);
    }

    public GridMongoNorFilter(DataInput in) throws IOException {
        // GridMongoFilterFactory.readFrom calls this after reading the NOR tag byte, so the stream
        // starts at the children's data.
        super(NOR, readFilters(in));
    }

    /** {@inheritDoc} */
    @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner scanner, boolean arrElementQry)
        throws GridException {
        // Returns false at the first matching child. With no children the result is true.
        for (int i = 0; i < fltrsCnt; i++)
            if (fltrs[i].apply(ctx, scanner, arrElementQry))
                return false;

        return true;
    }
}
