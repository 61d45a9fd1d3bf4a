/* Stand-in for the grid kernel's compute task: map jobs to nodes, take results, reduce. */
package org.renvano.grid.compute;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import org.renvano.grid.GridException;
import org.renvano.grid.GridNode;
import org.jetbrains.annotations.Nullable;

public interface GridComputeTask<T, R> extends Serializable {
    public Map<? extends GridComputeJob, GridNode> map(List<GridNode> subgrid, @Nullable T arg) throws GridException;

    public GridComputeJobResultPolicy result(GridComputeJobResult res, List<GridComputeJobResult> rcvd)
        throws GridException;

    @Nullable public R reduce(List<GridComputeJobResult> results) throws GridException;
}
