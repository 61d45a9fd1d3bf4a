/* Stand-in for the grid kernel's compute task base: a failed job fails the task, else all results are awaited. */
package org.renvano.grid.compute;

import java.util.List;
import org.renvano.grid.GridException;

public abstract class GridComputeTaskAdapter<T, R> implements GridComputeTask<T, R> {
    @Override public GridComputeJobResultPolicy result(GridComputeJobResult res, List<GridComputeJobResult> rcvd)
        throws GridException {
        GridException e = res.getException();

        if (e != null)
            throw new GridException("Remote job threw exception.", e);

        return GridComputeJobResultPolicy.WAIT;
    }
}
