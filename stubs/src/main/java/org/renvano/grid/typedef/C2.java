/*
 * Stand-in for the grid kernel's C2 (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.typedef;

import org.renvano.grid.lang.GridClosure2;

/** Short name of {@link GridClosure2}. */
public abstract class C2<E1, E2, R> extends GridClosure2<E1, E2, R> {
}
