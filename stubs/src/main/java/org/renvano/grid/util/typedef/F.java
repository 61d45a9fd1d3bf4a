/* Stand-in: the short name of the grid kernel's functional utilities (util.lang.GridFunc). */
package org.renvano.grid.util.typedef;

import org.renvano.grid.util.lang.GridFunc;

public class F extends GridFunc {
    private F() {
        // No-op.
    }
}
