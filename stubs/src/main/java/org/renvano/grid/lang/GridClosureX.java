/*
 * Stand-in for the grid kernel's GridClosureX (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.lang;

import org.renvano.grid.GridException;
import org.renvano.grid.GridRuntimeException;

/** Closure of one argument that may throw a grid exception. */
public abstract class GridClosureX<E, R> extends GridClosure<E, R> {
    @Override public R apply(E e) {
        try {
            return applyx(e);
        }
        catch (GridException ex) {
            throw new GridRuntimeException(ex);
        }
    }

    public abstract R applyx(E e) throws GridException;
}
