/* Stand-in for the grid kernel's exception for a projection without nodes. */
package org.renvano.grid;

public class GridEmptyProjectionException extends GridTopologyException {
    public GridEmptyProjectionException() {
        this("Projection has no nodes.");
    }

    public GridEmptyProjectionException(String msg) {
        super(msg);
    }
}
