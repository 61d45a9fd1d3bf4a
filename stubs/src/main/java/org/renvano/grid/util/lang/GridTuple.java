/* Stand-in for the grid kernel's one-value holder (kernel API). */
package org.renvano.grid.util.lang;

public class GridTuple<V> {
    private V val;

    public GridTuple() { }
    public GridTuple(V val) { this.val = val; }

    public V get() { return val; }
    public void set(V val) { this.val = val; }
}
