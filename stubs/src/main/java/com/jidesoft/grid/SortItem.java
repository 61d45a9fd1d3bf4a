// Stand-in for the JIDE grids SortItem (not served by Maven Central): one sorted column and its direction.
package com.jidesoft.grid;

public class SortItem {
    private final int col;
    private final boolean asc;

    public SortItem(int col, boolean asc) {
        this.col = col;
        this.asc = asc;
    }

    public int getColumn() {
        return col;
    }

    public boolean isAscending() {
        return asc;
    }
}
