/* Stand-in for the grid kernel's exception for a node that left or is absent. */
package org.renvano.grid;

public class GridTopologyException extends GridException {
    public GridTopologyException(String msg) {
        super(msg);
    }

    public GridTopologyException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
