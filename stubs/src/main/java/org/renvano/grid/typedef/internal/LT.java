/* Stand-in: the short name of the grid kernel's log throttle (GridLogThrottle). */
package org.renvano.grid.typedef.internal;

import org.renvano.grid.util.GridLogThrottle;

public class LT extends GridLogThrottle {
    private LT() {
        // No-op.
    }
}
