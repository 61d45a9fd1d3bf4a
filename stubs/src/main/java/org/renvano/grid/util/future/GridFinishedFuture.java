/* Stand-in for the grid kernel's future that is done from the start. */
package org.renvano.grid.util.future;

public class GridFinishedFuture<R> extends GridFutureAdapter<R> {
    public GridFinishedFuture() {
        onDone((R)null);
    }

    public GridFinishedFuture(R res) {
        onDone(res);
    }

    public GridFinishedFuture(Throwable err) {
        onDone(err);
    }

    public GridFinishedFuture(org.renvano.grid.kernal.GridKernalContext ctx) {
        onDone((R)null);
    }

    public GridFinishedFuture(org.renvano.grid.kernal.GridKernalContext ctx, R res) {
        onDone(res);
    }

    public GridFinishedFuture(org.renvano.grid.kernal.GridKernalContext ctx, Throwable err) {
        onDone(err);
    }
}
