/* Stand-in for the grid client's future listener. */
package org.renvano.client;

public interface GridClientFutureListener<R> {
    public void onDone(GridClientFuture<R> fut);
}
