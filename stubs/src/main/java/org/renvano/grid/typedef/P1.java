/*
 * Stand-in for the grid kernel's P1 (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.typedef;

import org.renvano.grid.lang.GridPredicate;

/** Short name of {@link GridPredicate}. */
public abstract class P1<E> extends GridPredicate<E> {
}
