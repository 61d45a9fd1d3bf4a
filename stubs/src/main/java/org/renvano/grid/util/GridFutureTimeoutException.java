/* Stand-in for the grid kernel's exception for a future wait that timed out. */
package org.renvano.grid.util;

import org.renvano.grid.GridException;

public class GridFutureTimeoutException extends GridException {
    public GridFutureTimeoutException(String msg) {
        super(msg);
    }
}
