/*
 * Stand-in for the grid kernel's CO (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.typedef;

import org.renvano.grid.lang.GridOutClosure;

/** Short name of {@link GridOutClosure}. */
public abstract class CO<R> extends GridOutClosure<R> {
}
