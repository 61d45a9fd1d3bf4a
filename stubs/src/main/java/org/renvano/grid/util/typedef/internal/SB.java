/* Stand-in: the short name of the grid kernel's string builder (GridStringBuilder). */
package org.renvano.grid.util.typedef.internal;

import org.renvano.grid.util.GridStringBuilder;

public class SB extends GridStringBuilder {
    public SB() {
        // No-op.
    }

    public SB(int cap) {
        super(cap);
    }

    public SB(String str) {
        super(str);
    }
}
