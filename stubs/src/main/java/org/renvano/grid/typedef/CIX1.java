/*
 * Stand-in for the grid kernel's CIX1 (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.typedef;

import org.renvano.grid.lang.GridInClosureX;

/** Short name of {@link GridInClosureX}. */
public abstract class CIX1<E> extends GridInClosureX<E> {
}
