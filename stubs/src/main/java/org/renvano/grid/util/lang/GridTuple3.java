/*
 * Stand-in for the grid kernel's tuple of three values.
 */
package org.renvano.grid.util.lang;

import java.io.Serializable;

/**
 * Tuple of three values.
 */
public class GridTuple3<V1, V2, V3> implements Serializable {
    private final V1 v1;

    private final V2 v2;

    private final V3 v3;

    public GridTuple3(V1 v1, V2 v2, V3 v3) {
        this.v1 = v1;
        this.v2 = v2;
        this.v3 = v3;
    }

    public V1 get1() {
        return v1;
    }

    public V2 get2() {
        return v2;
    }

    public V3 get3() {
        return v3;
    }

    @Override public String toString() {
        return "GridTuple3 [" + v1 + ", " + v2 + ", " + v3 + ']';
    }
}
