/*
 * Stand-in for the grid kernel's GridOutClosureX (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.lang;

import org.renvano.grid.GridException;
import org.renvano.grid.GridRuntimeException;

/** Closure of no argument that may throw a grid exception. */
public abstract class GridOutClosureX<R> extends GridOutClosure<R> {
    @Override public R apply() {
        try {
            return applyx();
        }
        catch (GridException e) {
            throw new GridRuntimeException(e);
        }
    }

    public abstract R applyx() throws GridException;
}
