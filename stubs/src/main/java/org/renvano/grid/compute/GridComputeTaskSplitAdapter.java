/* Stand-in for the grid kernel's compute task base that splits into jobs and spreads them over the nodes. */
package org.renvano.grid.compute;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.renvano.grid.GridEmptyProjectionException;
import org.renvano.grid.GridException;
import org.renvano.grid.GridNode;

public abstract class GridComputeTaskSplitAdapter<T, R> extends GridComputeTaskAdapter<T, R> {
    protected abstract Collection<? extends GridComputeJob> split(int gridSize, T arg) throws GridException;

    /** Gives the jobs to the nodes in turn. */
    @Override public Map<? extends GridComputeJob, GridNode> map(List<GridNode> subgrid, T arg) throws GridException {
        if (subgrid.isEmpty())
            throw new GridEmptyProjectionException("Subgrid is empty.");

        Map<GridComputeJob, GridNode> map = new HashMap<>();

        int i = 0;

        for (GridComputeJob job : split(subgrid.size(), arg))
            map.put(job, subgrid.get(i++ % subgrid.size()));

        return map;
    }
}
