/* Stand-in for the grid kernel's pair of values. */
package org.renvano.grid.lang;

import java.io.Serializable;
import java.util.Map;
import org.renvano.grid.util.typedef.F;

public class GridBiTuple<V1, V2> implements Map.Entry<V1, V2>, Serializable {
    private V1 v1;

    private V2 v2;

    public GridBiTuple() {
        // No-op.
    }

    public GridBiTuple(V1 v1, V2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    public V1 get1() {
        return v1;
    }

    public V2 get2() {
        return v2;
    }

    public void set1(V1 v1) {
        this.v1 = v1;
    }

    public void set2(V2 v2) {
        this.v2 = v2;
    }

    public void set(V1 v1, V2 v2) {
        this.v1 = v1;
        this.v2 = v2;
    }

    @Override public V1 getKey() {
        return v1;
    }

    @Override public V2 getValue() {
        return v2;
    }

    @Override public V2 setValue(V2 val) {
        V2 old = v2;

        v2 = val;

        return old;
    }

    @Override public boolean equals(Object o) {
        if (!(o instanceof GridBiTuple))
            return false;

        GridBiTuple<?, ?> t = (GridBiTuple<?, ?>)o;

        return F.eq(v1, t.v1) && F.eq(v2, t.v2);
    }

    @Override public int hashCode() {
        return 31 * (v1 == null ? 0 : v1.hashCode()) + (v2 == null ? 0 : v2.hashCode());
    }

    @Override public String toString() {
        return "GridBiTuple [v1=" + v1 + ", v2=" + v2 + ']';
    }
}
