/*
 * Stand-in for the grid kernel's GridInClosure3 (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.lang;

/** Closure of three arguments with no result. */
public abstract class GridInClosure3<E1, E2, E3> {
    public abstract void apply(E1 e1, E2 e2, E3 e3);
}
