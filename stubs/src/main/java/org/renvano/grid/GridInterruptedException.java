/* Stand-in for the grid kernel's exception for an interrupted wait. */
package org.renvano.grid;

public class GridInterruptedException extends GridException {
    public GridInterruptedException(String msg) {
        super(msg);
    }

    public GridInterruptedException(InterruptedException cause) {
        this(cause.getMessage(), cause);
    }

    public GridInterruptedException(String msg, InterruptedException cause) {
        super(msg, cause);
    }
}
