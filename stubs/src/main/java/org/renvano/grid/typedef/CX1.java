/*
 * Stand-in for the grid kernel's CX1 (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.typedef;

import org.renvano.grid.lang.GridClosureX;

/** Short name of {@link GridClosureX}. */
public abstract class CX1<E, R> extends GridClosureX<E, R> {
}
