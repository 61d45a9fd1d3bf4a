// Stand-in for the JIDE grids ColumnDraggableSupport (not served by Maven Central): a table model that says which
// columns may be dragged to another place; SortableTable honours it.
package com.jidesoft.grid;

public interface ColumnDraggableSupport {
    boolean isColumnDraggable(int col);
}
