// Stand-in for the JIDE grids TableUtils (not served by Maven Central): sizes a column to its widest content.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class TableUtils {
    /** Sets the column's preferred width to its widest cell (and header, when asked). */
    public static int autoResizeColumn(JTable tbl, int col, boolean hdr, boolean rows) {
        TableColumn tc = tbl.getColumnModel().getColumn(col);
        int w = 0;

        if (hdr) {
            TableCellRenderer r = tc.getHeaderRenderer() != null ? tc.getHeaderRenderer() :
                tbl.getTableHeader().getDefaultRenderer();

            w = r.getTableCellRendererComponent(tbl, tc.getHeaderValue(), false, false, -1, col)
                .getPreferredSize().width;
        }

        if (rows)
            for (int row = 0; row < tbl.getRowCount(); row++)
                w = Math.max(w, tbl.prepareRenderer(tbl.getCellRenderer(row, col), row, col).getPreferredSize().width);

        w += tbl.getIntercellSpacing().width + 4;

        tc.setPreferredWidth(w);

        return w;
    }
}
