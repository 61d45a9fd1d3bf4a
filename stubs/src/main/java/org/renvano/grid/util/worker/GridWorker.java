/* Stand-in for the grid kernel's worker: a named, cancellable runnable body. */
package org.renvano.grid.util.worker;

import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.logger.GridLogger;
import org.jetbrains.annotations.Nullable;

public abstract class GridWorker implements Runnable {
    private final GridLogger log;

    private final String gridName;

    private final String name;

    private volatile Thread runner;

    private volatile boolean isCancelled;

    private volatile boolean finished;

    protected GridWorker(@Nullable String gridName, String name, GridLogger log) {
        this.gridName = gridName;
        this.name = name;
        this.log = log;
    }

    @Override public final void run() {
        runner = Thread.currentThread();

        try {
            if (!isCancelled)
                body();
        }
        catch (InterruptedException | GridInterruptedException e) {
            if (log != null && log.isDebugEnabled())
                log.debug("Caught interrupted exception: " + e);
        }
        catch (Throwable e) {
            if (log != null)
                log.error("Runtime error caught during grid runnable execution: " + this, e);
        }
        finally {
            synchronized (this) {
                finished = true;

                notifyAll();
            }

            runner = null;
        }
    }

    /** The work. */
    protected abstract void body() throws InterruptedException, GridInterruptedException;

    /** Cancels the worker and interrupts its thread. */
    public void cancel() {
        isCancelled = true;

        Thread t = runner;

        if (t != null)
            t.interrupt();
    }

    /** Waits for the worker to end. */
    public void join() throws InterruptedException {
        synchronized (this) {
            while (runner != null && !finished)
                wait();
        }
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public boolean isDone() {
        return finished;
    }

    @Nullable public Thread runner() {
        return runner;
    }

    public String name() {
        return name;
    }

    public String gridName() {
        return gridName;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + " [name=" + name + ", gridName=" + gridName + ']';
    }
}
