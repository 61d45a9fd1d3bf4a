package org.renvano.grid.kernal.processors.mongo.filter;

import org.renvano.grid.GridException;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoDocumentScanner;
import org.renvano.grid.kernal.processors.mongo.doc.GridMongoValue;
import org.renvano.grid.kernal.processors.mongo.execute.GridMongoExecutionContext;
import org.jetbrains.annotations.Nullable;

/**
 * Implemented special logic for traverse list elements in the document by filter.
 */
public abstract class GridMongoArrayTraverseFilter extends GridMongoFilter {
    /** */
    protected GridMongoArrayTraverseFilter(byte type) {
        super(type);
    }

    /** {@inheritDoc} */
    @Override public boolean apply(GridMongoExecutionContext ctx, @Nullable GridMongoDocumentScanner sc,
            boolean arrElementQry) throws GridException {
        if (sc == null)
            return applyFieldNotFound(ctx);

        // An array field is matched element by element unless this is already an element query;
        // the first matching element wins.
        if (!arrElementQry && sc.type() == GridMongoValue.TYPE_ARRAY) { // Traverse the array.

            int pos = sc.position();

            try {
                sc.down();

                while (true) {
                    // An empty array, or one with no matching element, yields false.
                    if (!sc.next())
                        return false;

                    if (apply(ctx, sc)) {
                        // The stored offset is relative to the array's position, not to the
                        // document start.
                        ctx.matchElementOffset(sc.position() - pos);

                        return true;
                    }
                }
            }
            finally {
                // Runs on every exit, including exceptions, so the caller's scanner is back at the
                // array field and not inside it.
                sc.position(pos, false);
            }
        }
        else
            return apply(ctx, sc);
    }

    /**
     * @param ctx Execution context.
     * @param sc Document scanner.
     * @return Filter apply result.
     */
    protected abstract boolean apply(GridMongoExecutionContext ctx, GridMongoDocumentScanner sc) throws GridException;


    /**
     * Called when field is not found.
     * @param ctx Execution context.
     * @return Filter apply result.
     */
    protected abstract boolean applyFieldNotFound(GridMongoExecutionContext ctx);
}
