// Stand-in for the JIDE grids ToolTipSupport (not served by Maven Central): a table model that gives each column
// header a tool tip; SortableTable shows it.
package com.jidesoft.grid;

public interface ToolTipSupport {
    String getToolTipText(int col);
}
