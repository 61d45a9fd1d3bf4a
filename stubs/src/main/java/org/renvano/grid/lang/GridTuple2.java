/*
 * Stand-in for the grid kernel's GridTuple2: the older name of the pair of values GridBiTuple.
 */
package org.renvano.grid.lang;

public class GridTuple2<V1, V2> extends GridBiTuple<V1, V2> {
    public GridTuple2() {
        // No-op.
    }

    public GridTuple2(V1 v1, V2 v2) {
        super(v1, v2);
    }
}
