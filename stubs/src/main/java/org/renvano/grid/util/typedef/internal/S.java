/* Stand-in: the short name of the grid kernel's toString builder (GridToStringBuilder). */
package org.renvano.grid.util.typedef.internal;

import org.renvano.grid.util.tostring.GridToStringBuilder;

public class S extends GridToStringBuilder {
    private S() {
        // No-op.
    }
}
