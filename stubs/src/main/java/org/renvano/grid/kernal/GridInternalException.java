/*
 * Stand-in for the grid kernel's internal exception: a failure of the grid's own (system) work, such
 * as an expired query state.
 */
package org.renvano.grid.kernal;

import org.renvano.grid.GridException;

/**
 * Internal exception.
 */
public class GridInternalException extends GridException {
    public GridInternalException(String msg) {
        super(msg);
    }

    public GridInternalException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public GridInternalException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
