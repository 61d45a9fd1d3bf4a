/* Stand-in for the grid kernel's future. */
package org.renvano.grid;

import java.util.concurrent.TimeUnit;
import org.renvano.grid.lang.GridInClosure;

public interface GridFuture<R> {
    /** Waits for the result. */
    public R get() throws GridException;

    /** Waits at most the given milliseconds. */
    public R get(long timeout) throws GridException;

    public R get(long timeout, TimeUnit unit) throws GridException;

    public boolean cancel() throws GridException;

    public boolean isDone();

    public boolean isCancelled();

    /** Calls the listener once the future is done (at once when it already is). */
    public void listenAsync(GridInClosure<? super GridFuture<R>> lsnr);

    /**
     * @param doneCb Closure applied to this future once it is done.
     * @return Future of the closure's result.
     */
    public <T> GridFuture<T> chain(org.renvano.grid.lang.GridClosure<? super GridFuture<R>, T> doneCb);

    /** Removes listeners. */
    public void stopListenAsync(GridInClosure<? super GridFuture<R>>... lsnr);
}
