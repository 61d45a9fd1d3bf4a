/* Stand-in for the grid kernel's one-argument closure with a result. */
package org.renvano.grid.lang;

public abstract class GridClosure<E, R> {
    public abstract R apply(E e);
}
