/*
 * Stand-in for the grid kernel's CI1 (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.typedef;

import org.renvano.grid.lang.GridInClosure;

/** Short name of {@link GridInClosure}. */
public abstract class CI1<E> extends GridInClosure<E> {
}
