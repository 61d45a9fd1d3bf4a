/*
 * Stand-in for the grid kernel's CI3 (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.typedef;

import org.renvano.grid.lang.GridInClosure3;

/** Short name of {@link GridInClosure3}. */
public abstract class CI3<E1, E2, E3> extends GridInClosure3<E1, E2, E3> {
}
