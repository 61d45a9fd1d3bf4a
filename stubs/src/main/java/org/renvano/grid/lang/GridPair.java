/*
 * Stand-in for the grid kernel's GridPair (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.lang;

/** Pair of values of one type. */
public class GridPair<T> extends GridTuple2<T, T> {
    public GridPair() {
    }

    public GridPair(T t1, T t2) {
        super(t1, t2);
    }
}
