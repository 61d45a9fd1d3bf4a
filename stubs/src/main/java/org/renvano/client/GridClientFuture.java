/* Stand-in for the grid client's future. */
package org.renvano.client;

import java.util.concurrent.TimeUnit;

/**
 * Waits for, polls or listens for one result.
 */
public interface GridClientFuture<R> {
    public R get() throws GridClientException;

    public R get(long timeout, TimeUnit unit) throws GridClientException;

    public boolean isDone();

    public void listenAsync(GridClientFutureListener<R>... lsnrs);
}
