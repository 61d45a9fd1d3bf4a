/*
 * Stand-in for the grid kernel's T2 (the kernel is not shipped with this project):
 * only the members the built classes call, as a plain in-process implementation.
 */
package org.renvano.grid.typedef;

import org.renvano.grid.lang.GridTuple2;

/** Short name of {@link GridTuple2}. */
public class T2<V1, V2> extends GridTuple2<V1, V2> {
    public T2() {
    }

    public T2(V1 v1, V2 v2) {
        super(v1, v2);
    }
}
