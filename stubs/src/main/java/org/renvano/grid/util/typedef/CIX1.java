/* Stand-in for the grid kernel's typedef of a one-argument closure that may throw GridException (kernel API). */
package org.renvano.grid.util.typedef;

import org.renvano.grid.GridException;
import org.renvano.grid.lang.GridInClosure;

public abstract class CIX1<E> extends GridInClosure<E> {
    public abstract void applyx(E e) throws GridException;

    @Override public void apply(E e) {
        try {
            applyx(e);
        }
        catch (GridException ex) {
            throw new RuntimeException(ex);
        }
    }
}
