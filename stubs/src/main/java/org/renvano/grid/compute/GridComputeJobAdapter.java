/* Stand-in for the grid kernel's compute job base with an optional argument. */
package org.renvano.grid.compute;

public abstract class GridComputeJobAdapter implements GridComputeJob {
    private Object arg;

    private volatile boolean cancelled;

    protected GridComputeJobAdapter() {
        // No-op.
    }

    protected GridComputeJobAdapter(Object arg) {
        this.arg = arg;
    }

    /**
     * Ignores idx; the kernel's adapter returns the idx-th of its arguments.
     */
    public <T> T argument(int idx) {
        return (T)arg;
    }

    public void setArguments(Object... args) {
        arg = args == null || args.length == 0 ? null : args[0];
    }

    protected boolean isCancelled() {
        return cancelled;
    }

    @Override public void cancel() {
        cancelled = true;
    }
}
