/* Stand-in for the grid client's future: done once with a result or an error. */
package org.renvano.client.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.renvano.client.GridClientException;
import org.renvano.client.GridClientFuture;
import org.renvano.client.GridClientFutureListener;

/**
 * A one-count latch marks completion: the first onDone stores the result or error and later calls
 * are ignored; get waits on the latch and rethrows a stored error; listeners run from onDone, or
 * at once if the future is already done.
 */
public class GridClientFutureAdapter<R> implements GridClientFuture<R> {
    private final CountDownLatch done = new CountDownLatch(1);

    private final List<GridClientFutureListener<R>> lsnrs = new ArrayList<>();

    private volatile R res;

    private volatile GridClientException err;

    public void onDone(R res, GridClientException err) {
        List<GridClientFutureListener<R>> tmp;

        synchronized (lsnrs) {
            if (done.getCount() == 0)
                return;

            this.res = res;
            this.err = err;

            done.countDown();

            tmp = new ArrayList<>(lsnrs);
        }

        for (GridClientFutureListener<R> l : tmp)
            l.onDone(this);
    }

    @Override public R get() throws GridClientException {
        try {
            done.await();
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new GridClientException("Interrupted while waiting for the result.", e);
        }

        return result();
    }

    @Override public R get(long timeout, TimeUnit unit) throws GridClientException {
        try {
            if (!done.await(timeout, unit))
                throw new GridClientException("Timeout while waiting for the result: " + timeout + ' ' + unit);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();

            throw new GridClientException("Interrupted while waiting for the result.", e);
        }

        return result();
    }

    private R result() throws GridClientException {
        if (err != null)
            throw err;

        return res;
    }

    @Override public boolean isDone() {
        return done.getCount() == 0;
    }

    @Override public void listenAsync(GridClientFutureListener<R>... ls) {
        synchronized (lsnrs) {
            if (!isDone()) {
                lsnrs.addAll(Arrays.asList(ls));

                return;
            }
        }

        for (GridClientFutureListener<R> l : ls)
            l.onDone(this);
    }
}
