/*
 * Stand-in for the grid kernel's GridInClosureX (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.lang;

import org.renvano.grid.GridException;
import org.renvano.grid.GridRuntimeException;

/** Closure of one argument with no result that may throw a grid exception. */
public abstract class GridInClosureX<E> extends GridInClosure<E> {
    @Override public void apply(E e) {
        try {
            applyx(e);
        }
        catch (GridException ex) {
            throw new GridRuntimeException(ex);
        }
    }

    public abstract void applyx(E e) throws GridException;
}
