/*
 * Stand-in for the grid kernel's GridRichProcessor (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.kernal.processors.rich;

import org.renvano.grid.GridNode;
import org.renvano.grid.GridRichNode;
import org.renvano.grid.kernal.GridKernalContext;

/** Gives nodes their rich (projection) form. */
public class GridRichProcessor {
    private final GridKernalContext ctx;

    public GridRichProcessor(GridKernalContext ctx) {
        this.ctx = ctx;
    }

    /** @return Rich form of the node. */
    public GridRichNode rich(GridNode node) {
        if (node instanceof GridRichNode)
            return (GridRichNode)node;

        return ctx.discovery().node(node.id());
    }
}
