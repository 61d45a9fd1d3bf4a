/* Stand-in for the grid kernel's exception for a task that ran past its timeout. */
package org.renvano.grid.compute;

import org.renvano.grid.GridException;

public class GridComputeTaskTimeoutException extends GridException {
    public GridComputeTaskTimeoutException(String msg) {
        super(msg);
    }
}
