/* Stand-in for the grid kernel's unchecked exception. */
package org.renvano.grid;

public class GridRuntimeException extends RuntimeException {
    public GridRuntimeException(String msg) {
        super(msg);
    }

    public GridRuntimeException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public GridRuntimeException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
