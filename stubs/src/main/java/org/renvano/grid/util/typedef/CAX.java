/*
 * Stand-in for the grid kernel's closure shorthand CAX: a runnable whose body may throw a grid
 * exception.
 */
package org.renvano.grid.util.typedef;

import org.renvano.grid.GridException;
import org.renvano.grid.GridRuntimeException;

/**
 * Runnable closure that may throw {@link GridException}.
 */
public abstract class CAX implements Runnable {
    /** Closure body. */
    public abstract void applyx() throws GridException;

    @Override public void run() {
        try {
            applyx();
        }
        catch (GridException e) {
            throw new GridRuntimeException(e);
        }
    }
}
