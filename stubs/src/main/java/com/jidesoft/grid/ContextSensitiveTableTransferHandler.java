// Stand-in for the JIDE grids ContextSensitiveTableTransferHandler (not served by Maven Central): copies the
// selected cells of a JTable as tab-separated text, each cell turned into text by convertElementToString.
package com.jidesoft.grid;

import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.TransferHandler;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

public class ContextSensitiveTableTransferHandler extends TransferHandler {
    @Override public int getSourceActions(JComponent c) {
        return COPY;
    }

    @Override protected Transferable createTransferable(JComponent c) {
        JTable tbl = (JTable)c;
        StringBuilder sb = new StringBuilder();

        for (int row : tbl.getSelectedRows()) {
            for (int col = 0; col < tbl.getColumnCount(); col++) {
                if (col > 0)
                    sb.append('\t');

                sb.append(convertElementToString(tbl, row, col, tbl.getValueAt(row, col)));
            }

            sb.append('\n');
        }

        return new StringSelection(sb.toString());
    }

    protected String convertElementToString(JTable tbl, int row, int col, Object data) {
        return data == null ? "" : data.toString();
    }
}
