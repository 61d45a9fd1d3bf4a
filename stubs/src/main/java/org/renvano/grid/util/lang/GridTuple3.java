/* Stand-in for the grid kernel's three-value tuple (kernel API). */
package org.renvano.grid.util.lang;

public class GridTuple3<V1, V2, V3> implements java.io.Serializable {
    private V1 v1;
    private V2 v2;
    private V3 v3;

    public GridTuple3(V1 v1, V2 v2, V3 v3) { this.v1 = v1; this.v2 = v2; this.v3 = v3; }

    public V1 get1() { return v1; }
    public V2 get2() { return v2; }
    public V3 get3() { return v3; }
    public void set1(V1 v1) { this.v1 = v1; }
    public void set2(V2 v2) { this.v2 = v2; }
    public void set3(V3 v3) { this.v3 = v3; }
}
