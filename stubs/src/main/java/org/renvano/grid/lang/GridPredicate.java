/* Stand-in for the grid kernel's one-argument predicate. */
package org.renvano.grid.lang;

public abstract class GridPredicate<E> {
    public abstract boolean apply(E e);
}
