/* Stand-in for the grid kernel's compute facade: runs tasks on a projection's nodes through the task processor. */
package org.renvano.grid.kernal;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;
import org.renvano.grid.GridException;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridProjection;
import org.renvano.grid.compute.GridCompute;
import org.renvano.grid.compute.GridComputeTask;
import org.renvano.grid.compute.GridComputeTaskFuture;
import org.renvano.grid.util.future.GridFinishedFuture;
import org.jetbrains.annotations.Nullable;

public class GridComputeImpl implements GridCompute {
    private final GridProjectionImpl prj;

    private final long timeout;

    private final String taskName;

    GridComputeImpl(GridProjectionImpl prj, long timeout, @Nullable String taskName) {
        this.prj = prj;
        this.timeout = timeout;
        this.taskName = taskName;
    }

    @Override public GridProjection projection() {
        return prj;
    }

    @Override public <T, R> GridComputeTaskFuture<R> execute(GridComputeTask<T, R> task, @Nullable T arg) {
        List<GridNode> nodes = new ArrayList<GridNode>(prj.nodes());

        return prj.grid.context().task().execute(task, arg, nodes,
            taskName != null ? taskName : task.getClass().getName(), timeout);
    }

    @Override public <T, R> GridComputeTaskFuture<R> execute(Class<? extends GridComputeTask<T, R>> taskCls,
        @Nullable T arg) {
        try {
            Constructor<? extends GridComputeTask<T, R>> c = taskCls.getDeclaredConstructor();

            c.setAccessible(true);

            return execute(c.newInstance(), arg);
        }
        catch (ReflectiveOperationException | RuntimeException e) {
            return new FailedFuture<>(new GridException("Failed to create task instance: " + taskCls, e));
        }
    }

    @Override public <T, R> GridComputeTaskFuture<R> execute(String taskName, @Nullable T arg) {
        try {
            ClassLoader ldr = Thread.currentThread().getContextClassLoader();

            Class<? extends GridComputeTask<T, R>> cls =
                (Class<? extends GridComputeTask<T, R>>)Class.forName(taskName, true, ldr);

            return execute(cls, arg);
        }
        catch (ClassNotFoundException e) {
            return new FailedFuture<>(new GridException("Unknown task name or failed to auto-deploy task " +
                "(was task (re|un)deployed?): " + taskName, e));
        }
    }

    @Override public GridCompute withTimeout(long timeout) {
        return new GridComputeImpl(prj, timeout, taskName);
    }

    @Override public GridCompute withName(String taskName) {
        return new GridComputeImpl(prj, timeout, taskName);
    }

    @Override public void cancelTask(org.renvano.grid.GridUuid sesId) throws GridException {
        prj.grid.context().task().cancel(sesId);
    }

    @Override public GridCompute withNoFailover() {
        // This stub returns the same compute and sets nothing for the next task, unlike the
        // kernel, where withNoFailover makes the next task run without failover.
        return this;
    }

    /** Future of a task that could not start. */
    private static class FailedFuture<R> extends GridFinishedFuture<R> implements GridComputeTaskFuture<R> {
        private FailedFuture(Throwable err) {
            super(err);
        }

        @Override public org.renvano.grid.GridUuid getTaskSessionId() {
            return null;
        }
    }
}
