/* Stand-in for the grid kernel's closure processor: runs closures in the node's thread pool (kernel API). */
package org.renvano.grid.kernal.processors.closure;

import org.renvano.grid.GridFuture;
import org.renvano.grid.kernal.GridKernalContext;
import org.renvano.grid.util.future.GridFutureAdapter;

public class GridClosureProcessor {
    private final GridKernalContext ctx;

    public GridClosureProcessor(GridKernalContext ctx) { this.ctx = ctx; }

    /** Runs the closure locally; its failure ends in the future, not in the caller. */
    public GridFuture<?> runLocalSafe(final Runnable r) {
        final GridFutureAdapter<Object> fut = new GridFutureAdapter<>();
        ctx.executor().execute(new Runnable() {
            @Override public void run() {
                try {
                    r.run();
                    fut.onDone((Object)null);
                }
                catch (RuntimeException | Error e) {
                    fut.onDone(e);
                }
            }
        });
        return fut;
    }

    // Mongo members.

    /** Runs the closure locally ({@code sys}: system pool; this node has one pool). */
    public GridFuture<?> runLocalSafe(Runnable r, boolean sys) {
        return runLocalSafe(r);
    }

    /** Calls the closure locally; its failure ends in the future, not in the caller. */
    public <R> GridFuture<R> callLocalSafe(final java.util.concurrent.Callable<R> c, boolean sys) {
        final GridFutureAdapter<R> fut = new GridFutureAdapter<>();

        ctx.executor().execute(new Runnable() {
            @Override public void run() {
                try {
                    fut.onDone(c.call());
                }
                catch (Throwable e) {
                    fut.onDone(e);
                }
            }
        });

        return fut;
    }
}
