/* Stand-in for the grid kernel's two-argument predicate (kernel API). */
package org.renvano.grid.lang;

public abstract class GridBiPredicate<E1, E2> {
    public abstract boolean apply(E1 e1, E2 e2);
}
