/*
 * Stand-in for the grid kernel's task processor: runs a compute task for real. The task maps jobs to nodes of the
 * projection; each job runs in the thread pool of its node (a node of this JVM), with that node's grid injected;
 * the task sees each result and reduces them. Task and job events are recorded on the nodes involved.
 */
package org.renvano.grid.kernal.processors.task;

import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentHashMap;
import org.renvano.grid.kernal.GridNodeMetricsImpl;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.renvano.grid.GridEmptyProjectionException;
import org.renvano.grid.GridEventType;
import org.renvano.grid.GridException;
import org.renvano.grid.GridNode;
import org.renvano.grid.GridTopologyException;
import org.renvano.grid.GridUuid;
import org.renvano.grid.compute.GridComputeJob;
import org.renvano.grid.compute.GridComputeJobResult;
import org.renvano.grid.compute.GridComputeJobResultPolicy;
import org.renvano.grid.compute.GridComputeTask;
import org.renvano.grid.compute.GridComputeTaskFuture;
import org.renvano.grid.compute.GridComputeTaskTimeoutException;
import org.renvano.grid.events.GridJobEvent;
import org.renvano.grid.events.GridTaskEvent;
import org.renvano.grid.kernal.GridKernal;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.kernal.processors.GridProcessorAdapter;
import org.renvano.grid.resources.GridInstanceResource;
import org.renvano.grid.util.future.GridFutureAdapter;

public class GridTaskProcessor extends GridProcessorAdapter {
    public GridTaskProcessor(GridKernalContext ctx) {
        super(ctx);
    }

    /** Futures of the tasks this node started that still run, by session id. */
    private final ConcurrentMap<GridUuid, TaskFuture<?>> running = new ConcurrentHashMap<>();

    /**
     * Cancels a task that this node started: its future ends as cancelled; the task then cancels its jobs that
     * still run and fails.
     *
     * @param sesId Task session id.
     * @return Whether such a task was running.
     */
    public boolean cancel(GridUuid sesId) throws GridException {
        TaskFuture<?> fut = running.remove(sesId);

        return fut != null && fut.cancel();
    }

    /** Starts the task on the given nodes; the future ends with the reduced result. */
    public <T, R> GridComputeTaskFuture<R> execute(final GridComputeTask<T, R> task, final T arg,
        final List<GridNode> subgrid, final String taskName, final long timeout) {
        final TaskFuture<R> fut = new TaskFuture<>();

        running.put(fut.sesId, fut);

        ctx.executor().execute(new Runnable() {
            @Override public void run() {
                taskEvent(GridEventType.EVT_TASK_STARTED, taskName, task, fut.sesId, "Task started: " + taskName);

                try {
                    R res = GridTaskProcessor.this.run(task, arg, subgrid, taskName, fut, timeout);

                    taskEvent(GridEventType.EVT_TASK_FINISHED, taskName, task, fut.sesId, "Task finished: " + taskName);

                    ((GridNodeMetricsImpl)ctx.discovery().localNode().metrics()).onTaskFinished();

                    running.remove(fut.sesId);

                    fut.onDone(res);
                }
                catch (Throwable e) {
                    taskEvent(e instanceof GridComputeTaskTimeoutException ? GridEventType.EVT_TASK_TIMEDOUT :
                        GridEventType.EVT_TASK_FAILED, taskName, task, fut.sesId, "Task failed: " + taskName);

                    running.remove(fut.sesId);

                    fut.onDone(e);
                }
            }
        });

        return fut;
    }

    private <T, R> R run(GridComputeTask<T, R> task, T arg, List<GridNode> subgrid, String taskName,
        TaskFuture<R> fut, long timeout) throws GridException {
        GridUuid sesId = fut.sesId;

        if (subgrid.isEmpty())
            throw new GridEmptyProjectionException("Topology projection is empty. Task: " + taskName);

        inject(task, ctx.grid());

        Map<? extends GridComputeJob, GridNode> map = task.map(Collections.unmodifiableList(subgrid), arg);

        if (map == null || map.isEmpty())
            return task.reduce(Collections.<GridComputeJobResult>emptyList());

        final List<JobResult> rcvd = Collections.synchronizedList(new ArrayList<JobResult>());
        final CountDownLatch done = new CountDownLatch(map.size());
        final List<JobResult> all = new ArrayList<>();

        for (Map.Entry<? extends GridComputeJob, GridNode> e : map.entrySet()) {
            final JobResult res = new JobResult(e.getKey(), e.getValue());

            all.add(res);

            final GridKernal target = ctx.discovery().kernal(res.node.id());

            if (target == null) {
                res.err = new GridTopologyException("Node has left grid: " + res.node.id());

                rcvd.add(res);
                done.countDown();

                continue;
            }

            target.context().executor().execute(new Runnable() {
                @Override public void run() {
                    GridKernalContext tctx = target.context();

                    jobEvent(tctx, GridEventType.EVT_JOB_STARTED, taskName, task, res.jobId, sesId, "Job started.");

                    GridNodeMetricsImpl m = (GridNodeMetricsImpl)target.localNode().metrics();

                    m.onJobStarted();

                    long start = System.currentTimeMillis();

                    try {
                        inject(res.job, target);

                        res.data = res.job.execute();

                        jobEvent(tctx, GridEventType.EVT_JOB_FINISHED, taskName, task, res.jobId, sesId, "Job finished.");
                    }
                    catch (GridException ex) {
                        res.err = ex;
                    }
                    catch (Throwable ex) {
                        res.err = new GridException("Job failed: " + ex, ex);
                    }

                    if (res.err != null)
                        jobEvent(tctx, GridEventType.EVT_JOB_FAILED, taskName, task, res.jobId, sesId, "Job failed: " + res.err);

                    m.onJobFinished(System.currentTimeMillis() - start, res.cancelled);

                    rcvd.add(res);
                    done.countDown();
                }
            });
        }

        long end = timeout > 0 ? System.currentTimeMillis() + timeout : Long.MAX_VALUE;

        List<GridComputeJobResult> seen = new ArrayList<>();

        try {
            while (seen.size() < all.size()) {
                long left = end - System.currentTimeMillis();

                if (left <= 0 || !done.await(Math.min(left, 50), TimeUnit.MILLISECONDS)) {
                    if (System.currentTimeMillis() >= end) {
                        for (JobResult r : all)
                            r.job.cancel();

                        throw new GridComputeTaskTimeoutException("Task timed out (check logs for error messages): " +
                            taskName);
                    }
                }

                List<JobResult> fresh = new ArrayList<>();

                synchronized (rcvd) {
                    if (fut.isCancelled()) {
                        for (JobResult r : all)
                            if (!rcvd.contains(r)) {
                                GridKernal target = ctx.discovery().kernal(r.node.id());

                                if (target != null)
                                    jobEvent(target.context(), GridEventType.EVT_JOB_CANCELLED, taskName, task,
                                        r.jobId, sesId, "Job cancelled.");

                                r.cancelled = true;

                                r.job.cancel();
                            }

                        throw new GridException("Task was cancelled: " + taskName);
                    }

                    for (JobResult r : rcvd)
                        if (!seen.contains(r))
                            fresh.add(r);
                }

                for (JobResult r : fresh) {
                    seen.add(r);

                    GridComputeJobResultPolicy plc = task.result(r, new ArrayList<>(seen));

                    if (plc == GridComputeJobResultPolicy.REDUCE) {
                        for (JobResult o : all)
                            if (!seen.contains(o))
                                o.job.cancel();

                        return task.reduce(seen);
                    }

                    if (plc == GridComputeJobResultPolicy.FAILOVER)
                        throw new GridException("Failover is not available (stand-in kernel) for job: " + r.job);
                }
            }
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new GridException("Task was interrupted: " + taskName, e);
        }

        return task.reduce(seen);
    }

    /** Sets the fields and methods marked with GridInstanceResource to the node's grid. */
    public static void inject(Object target, GridKernal grid) throws GridException {
        for (Class<?> c = target.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields())
                if (f.isAnnotationPresent(GridInstanceResource.class))
                    try {
                        f.setAccessible(true);
                        f.set(target, grid);
                    }
                    catch (IllegalAccessException | RuntimeException e) {
                        throw new GridException("Failed to inject resource into field: " + f, e);
                    }

            for (Method m : c.getDeclaredMethods())
                if (m.isAnnotationPresent(GridInstanceResource.class) && m.getParameterTypes().length == 1)
                    try {
                        m.setAccessible(true);
                        m.invoke(target, grid);
                    }
                    catch (ReflectiveOperationException | RuntimeException e) {
                        throw new GridException("Failed to inject resource with method: " + m, e);
                    }
        }
    }

    private void taskEvent(int type, String taskName, Object task, GridUuid sesId, String msg) {
        if (ctx.event().isRecordable(type))
            ctx.event().record(new GridTaskEvent(ctx.discovery().localNode(), msg, type, sesId, taskName,
                task.getClass().getName(), task.getClass().isAnnotationPresent(GridInternal.class)));
    }

    private static void jobEvent(GridKernalContext ctx, int type, String taskName, Object task, GridUuid jobId,
        GridUuid sesId, String msg) {
        if (ctx.event().isRecordable(type))
            ctx.event().record(new GridJobEvent(ctx.discovery().localNode(), msg, type, sesId, taskName,
                task.getClass().getName(), jobId));
    }

    /** Result of one job. */
    private static class JobResult implements GridComputeJobResult {
        private final GridComputeJob job;

        private final GridNode node;

        private volatile Object data;

        private volatile GridException err;

        /** Whether the task cancelled the job. */
        private volatile boolean cancelled;

        /** Job id. */
        private final GridUuid jobId = GridUuid.randomUuid();

        private JobResult(GridComputeJob job, GridNode node) {
            this.job = job;
            this.node = node;
        }

        @Override public <T> T getData() {
            return (T)data;
        }

        @Override public GridException getException() {
            return err;
        }

        @Override public <J extends GridComputeJob> J getJob() {
            return (J)job;
        }

        @Override public GridNode getNode() {
            return node;
        }

        @Override public boolean isCancelled() {
            return cancelled;
        }

        @Override public String toString() {
            return "JobResult [node=" + node.id() + ", data=" + data + ", err=" + err + ']';
        }
    }

    /** Task future. */
    private static class TaskFuture<R> extends GridFutureAdapter<R> implements GridComputeTaskFuture<R> {
        private final GridUuid sesId = GridUuid.randomUuid();

        @Override public GridUuid getTaskSessionId() {
            return sesId;
        }
    }
}
