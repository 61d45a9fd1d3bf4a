/* Stand-in: the short name of the grid kernel's utility class (GridUtils). */
package org.renvano.grid.typedef.internal;

import org.renvano.grid.util.GridUtils;

public class U extends GridUtils {
    private U() {
        // No-op.
    }
}
