/*
 * Stand-in for the grid kernel's GridClosure2 (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.lang;

/** Closure of two arguments. */
public abstract class GridClosure2<E1, E2, R> {
    public abstract R apply(E1 e1, E2 e2);
}
