/*
 * Stand-in for the grid kernel's GridFinishedFutureEx (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.util.future;

/** Future that is done at creation, needing no kernel context. */
public class GridFinishedFutureEx<R> extends GridFutureAdapter<R> {
    public GridFinishedFutureEx() {
        onDone();
    }

    public GridFinishedFutureEx(R res) {
        onDone(res);
    }

    public GridFinishedFutureEx(Throwable err) {
        onDone(err);
    }

    /** @return Whether the future finished with an error. */
    public boolean failed() {
        return isFailed();
    }
}
