/*
 * Stand-in for the grid kernel's org.renvano.grid.lang.GridTuple3: the older name of the three-value tuple
 * org.renvano.grid.util.lang.GridTuple3.
 */
package org.renvano.grid.lang;

public class GridTuple3<V1, V2, V3> extends org.renvano.grid.util.lang.GridTuple3<V1, V2, V3> {
    public GridTuple3(V1 v1, V2 v2, V3 v3) {
        super(v1, v2, v3);
    }
}
