/* Stand-in: the older name of the grid kernel's functional utilities (util.lang.GridFunc). */
package org.renvano.grid.lang;

public class GridFunc extends org.renvano.grid.util.lang.GridFunc {
    private GridFunc() {
        // No-op.
    }
}
