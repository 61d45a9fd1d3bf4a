/*
 * Stand-in for the grid kernel's shorthand T3 of a tuple of three values.
 */
package org.renvano.grid.util.typedef;

import org.renvano.grid.util.lang.GridTuple3;

/**
 * Tuple of three values.
 */
public class T3<V1, V2, V3> extends GridTuple3<V1, V2, V3> {
    public T3(V1 v1, V2 v2, V3 v3) {
        super(v1, v2, v3);
    }
}
