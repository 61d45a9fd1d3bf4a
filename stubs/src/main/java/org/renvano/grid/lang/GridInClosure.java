/* Stand-in for the grid kernel's one-argument closure without result. */
package org.renvano.grid.lang;

public abstract class GridInClosure<E> {
    public abstract void apply(E e);
}
