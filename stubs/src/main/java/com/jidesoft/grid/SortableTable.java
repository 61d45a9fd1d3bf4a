// Stand-in for the JIDE grids SortableTable (not served by Maven Central): a JTable over a SortableTableModel made
// from the model it is given; a click on a column header sorts by that column (ascending, descending, unsorted;
// with Ctrl or Cmd held, after the columns already sorted), and the header shows the model's column tool tips.
package com.jidesoft.grid;

import javax.swing.JTable;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

public class SortableTable extends JTable {
    private TableModel actual;

    /** Set once JTable's own constructor is done: the model it sets up meanwhile is not wrapped. */
    private boolean ready;

    public SortableTable(TableModel mdl) {
        super();

        ready = true;

        setModel(mdl);

        getTableHeader().addMouseListener(new MouseAdapter() {
            @Override public void mouseClicked(MouseEvent e) {
                if (e.getButton() != MouseEvent.BUTTON1 || e.getClickCount() != 1)
                    return;

                int viewCol = columnAtPoint(e.getPoint());

                if (viewCol >= 0)
                    getSortableTableModel().toggleSortOrder(convertColumnIndexToModel(viewCol),
                        e.isControlDown() || e.isMetaDown());
            }
        });
    }

    @Override public void setModel(TableModel mdl) {
        if (!ready || mdl instanceof SortableTableModel)
            super.setModel(mdl);
        else {
            actual = mdl;

            super.setModel(createSortableTableModel(mdl));
        }
    }

    /** Makes the sorting view of the given model. */
    protected SortableTableModel createSortableTableModel(TableModel mdl) {
        return new SortableTableModel(mdl);
    }

    public SortableTableModel getSortableTableModel() {
        return (SortableTableModel)getModel();
    }

    @Override protected JTableHeader createDefaultTableHeader() {
        return new JTableHeader(columnModel) {
            @Override public String getToolTipText(MouseEvent e) {
                int col = columnAtPoint(e.getPoint());

                if (col >= 0 && actual instanceof ToolTipSupport)
                    return ((ToolTipSupport)actual).getToolTipText(convertColumnIndexToModel(col));

                return super.getToolTipText(e);
            }
        };
    }

    @Override public void moveColumn(int col, int target) {
        if (actual instanceof ColumnDraggableSupport) {
            ColumnDraggableSupport s = (ColumnDraggableSupport)actual;

            if (!s.isColumnDraggable(convertColumnIndexToModel(col)) ||
                !s.isColumnDraggable(convertColumnIndexToModel(target)))
                return;
        }

        super.moveColumn(col, target);
    }

    /** @return Row of the wrapped model shown at this table row. */
    public int getActualRowAt(int row) {
        return getModel() instanceof SortableTableModel ? getSortableTableModel().getActualRowAt(row) : row;
    }

    /** @return Table row that shows this row of the wrapped model. */
    public int getSortedRowAt(int actualRow) {
        return getModel() instanceof SortableTableModel ? getSortableTableModel().getVisualRowAt(actualRow) :
            actualRow;
    }

    public void scrollRowToVisible(int row) {
        if (row >= 0 && row < getRowCount()) {
            Rectangle r = getCellRect(row, 0, true);

            scrollRectToVisible(r);
        }
    }

    public void setUseLnfDefaultSortIcon(boolean b) { /* The header shows no sort icon. */ }

    public void setLoadSelectionOnTableDataChanged(boolean b) { /* Callers keep their selection themselves. */ }
}
