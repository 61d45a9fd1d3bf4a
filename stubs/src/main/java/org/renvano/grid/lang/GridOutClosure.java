/* Stand-in for the grid kernel's closure without argument that returns a value. */
package org.renvano.grid.lang;

import java.util.concurrent.Callable;

public abstract class GridOutClosure<R> implements Callable<R> {
    public abstract R apply();

    /** {@inheritDoc} */
    @Override public R call() {
        return apply();
    }
}
