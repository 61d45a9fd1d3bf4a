/* Stand-in for the grid kernel's compute facade of a projection. */
package org.renvano.grid.compute;

import org.renvano.grid.GridException;
import org.renvano.grid.GridUuid;
import org.renvano.grid.GridProjection;
import org.jetbrains.annotations.Nullable;

public interface GridCompute {
    public GridProjection projection();

    /** Runs the task on the projection's nodes. */
    public <T, R> GridComputeTaskFuture<R> execute(GridComputeTask<T, R> task, @Nullable T arg);

    /** Runs a new instance of the task class. */
    public <T, R> GridComputeTaskFuture<R> execute(Class<? extends GridComputeTask<T, R>> taskCls, @Nullable T arg);

    /** Runs a new instance of the task class of this name. */
    public <T, R> GridComputeTaskFuture<R> execute(String taskName, @Nullable T arg);

    /** @return Compute facade whose next executions fail past the timeout (0 for none). */
    public GridCompute withTimeout(long timeout);

    /** @return Compute facade whose next executions have this task name. */
    public GridCompute withName(String taskName);

    public GridCompute withNoFailover();

    /**
     * Cancels a task that this node started.
     *
     * @param sesId Task session id.
     */
    public void cancelTask(GridUuid sesId) throws GridException;
}
