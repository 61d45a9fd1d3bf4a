// Stand-in for the JIDE grids ValueConverter (not served by Maven Central): turns a cell value into what is copied
// or exported.
package com.jidesoft.grid;

import javax.swing.JTable;

public interface ValueConverter {
    Object convert(JTable tbl, Object data, int row, int col);
}
