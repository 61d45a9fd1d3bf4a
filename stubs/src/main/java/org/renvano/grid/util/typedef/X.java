/* Stand-in: the newer name of the grid kernel's exception and console utilities (typedef.X). */
package org.renvano.grid.util.typedef;

public class X extends org.renvano.grid.typedef.X {
    private X() {
        // No-op.
    }
}
