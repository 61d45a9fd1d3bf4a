/*
 * Stand-in for the grid kernel's GridFutureAdapterEx (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.util.future;

/** Future completed by {@code onDone} that needs no kernel context. */
public class GridFutureAdapterEx<R> extends GridFutureAdapter<R> {
    public GridFutureAdapterEx() {
    }
}
