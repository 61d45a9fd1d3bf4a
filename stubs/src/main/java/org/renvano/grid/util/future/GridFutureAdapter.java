/* Stand-in for the grid kernel's future that is completed by onDone. */
package org.renvano.grid.util.future;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.renvano.grid.GridException;
import org.renvano.grid.GridFuture;
import org.renvano.grid.GridInterruptedException;
import org.renvano.grid.lang.GridInClosure;
import org.renvano.grid.util.GridFutureTimeoutException;

public class GridFutureAdapter<R> implements GridFuture<R> {
    private final CountDownLatch done = new CountDownLatch(1);

    private volatile R res;

    private volatile Throwable err;

    private volatile boolean cancelled;

    private final List<GridInClosure<? super GridFuture<R>>> lsnrs = new ArrayList<>();

    public GridFutureAdapter() {
        // No-op.
    }

    /** @param ctx Kernal context (not needed by the stand-in). */
    public GridFutureAdapter(org.renvano.grid.kernal.GridKernalContext ctx) {
        // No-op.
    }

    /** Completes without a result. */
    public boolean onDone() {
        return onDone(null, null);
    }

    /** Completes with a result. */
    public boolean onDone(R res) {
        return onDone(res, null);
    }

    /** Completes with an error. */
    public boolean onDone(Throwable err) {
        return onDone(null, err);
    }

    public boolean onDone(R res, Throwable err) {
        List<GridInClosure<? super GridFuture<R>>> tmp;

        synchronized (lsnrs) {
            if (done.getCount() == 0)
                return false;

            this.res = res;
            this.err = err;

            done.countDown();

            tmp = new ArrayList<>(lsnrs);

            lsnrs.clear();
        }

        for (GridInClosure<? super GridFuture<R>> l : tmp)
            l.apply(this);

        return true;
    }

    /** Marks the future cancelled. */
    public boolean onCancelled() {
        cancelled = true;

        return onDone(null, new GridException("Future was cancelled: " + this));
    }

    @Override public R get() throws GridException {
        try {
            done.await();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new GridInterruptedException(e);
        }

        return result();
    }

    @Override public R get(long timeout) throws GridException {
        return get(timeout, TimeUnit.MILLISECONDS);
    }

    @Override public R get(long timeout, TimeUnit unit) throws GridException {
        try {
            if (!done.await(timeout, unit))
                throw new GridFutureTimeoutException("Timeout was reached before computation completed: " + timeout);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new GridInterruptedException(e);
        }

        return result();
    }

    private R result() throws GridException {
        Throwable e = err;

        if (e == null)
            return res;

        if (e instanceof GridException)
            throw (GridException)e;

        if (e instanceof RuntimeException)
            throw (RuntimeException)e;

        if (e instanceof Error)
            throw (Error)e;

        throw new GridException(e);
    }

    @Override public boolean cancel() throws GridException {
        return onCancelled();
    }

    @Override public boolean isDone() {
        return done.getCount() == 0;
    }

    /**
     * @return Error this future completed with, or {@code null}.
     */
    public Throwable error() {
        return err;
    }

    /**
     * @return {@code True} if this future completed with an error.
     */
    public boolean isFailed() {
        return isDone() && err != null;
    }

    @Override public boolean isCancelled() {
        return cancelled;
    }

    @Override public void listenAsync(GridInClosure<? super GridFuture<R>> lsnr) {
        synchronized (lsnrs) {
            if (!isDone()) {
                lsnrs.add(lsnr);

                return;
            }
        }

        lsnr.apply(this);
    }

    @Override public <T> GridFuture<T> chain(final org.renvano.grid.lang.GridClosure<? super GridFuture<R>, T> doneCb) {
        final GridFutureAdapter<T> res = new GridFutureAdapter<>();

        listenAsync(new GridInClosure<GridFuture<R>>() {
            @Override public void apply(GridFuture<R> f) {
                try {
                    res.onDone(doneCb.apply(f));
                }
                catch (org.renvano.grid.GridRuntimeException e) {
                    res.onDone(e.getCause() instanceof GridException ? e.getCause() : e);
                }
                catch (RuntimeException | Error e) {
                    res.onDone(e);
                }
            }
        });

        return res;
    }

    @Override public void stopListenAsync(GridInClosure<? super GridFuture<R>>... lsnr) {
        synchronized (lsnrs) {
            if (lsnr == null || lsnr.length == 0)
                lsnrs.clear();
            else
                lsnrs.removeAll(Arrays.asList(lsnr));
        }
    }
}
