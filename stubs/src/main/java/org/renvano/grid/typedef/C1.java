/*
 * Stand-in for the grid kernel's C1 (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.typedef;

import org.renvano.grid.lang.GridClosure;

/** Short name of {@link GridClosure}. */
public abstract class C1<E, R> extends GridClosure<E, R> {
}
