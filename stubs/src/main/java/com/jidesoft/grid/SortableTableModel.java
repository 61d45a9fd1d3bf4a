// Stand-in for the JIDE grids SortableTableModel (not served by Maven Central): a view of another table model whose
// rows are sorted by the columns chosen (ascending or descending, several at once), mapping each visual row to the
// row of the wrapped model and back. It re-sorts when the wrapped model changes.
package com.jidesoft.grid;

import javax.swing.JMenuItem;
import javax.swing.event.EventListenerList;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;
import java.util.*;

public class SortableTableModel extends AbstractTableModel implements TableModelListener {
    private final TableModel mdl;
    private final List<SortItem> sorting = new ArrayList<>();
    private final Set<Integer> unsortable = new HashSet<>();
    private final EventListenerList sortLsnrs = new EventListenerList();

    /** Visual row to actual row, and back. */
    private int[] idx = new int[0];
    private int[] rev = new int[0];

    public SortableTableModel(TableModel mdl) {
        this.mdl = mdl;

        mdl.addTableModelListener(this);

        reallocateIndexes();
    }

    public TableModel getActualModel() {
        return mdl;
    }

    @Override public int getRowCount() {
        return mdl.getRowCount();
    }

    @Override public int getColumnCount() {
        return mdl.getColumnCount();
    }

    @Override public String getColumnName(int col) {
        return mdl.getColumnName(col);
    }

    @Override public Class<?> getColumnClass(int col) {
        return mdl.getColumnClass(col);
    }

    @Override public boolean isCellEditable(int row, int col) {
        return mdl.isCellEditable(getActualRowAt(row), col);
    }

    @Override public Object getValueAt(int row, int col) {
        return mdl.getValueAt(getActualRowAt(row), col);
    }

    @Override public void setValueAt(Object v, int row, int col) {
        mdl.setValueAt(v, getActualRowAt(row), col);
    }

    /** @return Row of the wrapped model shown at this visual row. */
    public int getActualRowAt(int row) {
        return row >= 0 && row < idx.length ? idx[row] : row;
    }

    /** @return Visual row that shows this row of the wrapped model. */
    public int getVisualRowAt(int actualRow) {
        return actualRow >= 0 && actualRow < rev.length ? rev[actualRow] : actualRow;
    }

    public boolean isColumnSortable(int col) {
        return !unsortable.contains(col);
    }

    public void setColumnSortable(int col, boolean sortable) {
        if (sortable)
            unsortable.remove(col);
        else
            unsortable.add(col);
    }

    public boolean isColumnSorted(int col) {
        return item(col) != null;
    }

    public boolean isColumnAscending(int col) {
        SortItem it = item(col);

        return it == null || it.isAscending();
    }

    public List<SortItem> getSortingColumns() {
        return new ArrayList<>(sorting);
    }

    /** Sorts by one column only, ascending. */
    public void sortColumn(int col) {
        sortColumn(col, false, true);
    }

    /** Sorts by one column only. */
    public void sortColumn(int col, boolean ascending) {
        sortColumn(col, false, ascending);
    }

    /** Sorts by this column, after the ones already sorted when {@code multi}. */
    public void sortColumn(int col, boolean multi, boolean ascending) {
        if (!isColumnSortable(col))
            return;

        if (!multi)
            sorting.clear();
        else
            sorting.remove(item(col));

        sorting.add(new SortItem(col, ascending));

        resort();
    }

    /** A click on a column header: unsorted to ascending, to descending, and back to unsorted. */
    public void toggleSortOrder(int col, boolean multi) {
        SortItem it = item(col);

        if (it == null)
            sortColumn(col, multi, true);
        else if (it.isAscending())
            sortColumn(col, multi, false);
        else
            unsortColumn(col);
    }

    public void unsortColumn(int col) {
        sorting.remove(item(col));

        resort();
    }

    public void unsort() {
        sorting.clear();

        resort();
    }

    public void addSortListener(SortListener l) {
        sortLsnrs.add(SortListener.class, l);
    }

    public void removeSortListener(SortListener l) {
        sortLsnrs.remove(SortListener.class, l);
    }

    /** @return The menu items of a column header's popup: sort ascending, sort descending, unsort. */
    public JMenuItem[] getPopupMenuItems(final int col) {
        JMenuItem asc = new JMenuItem("Sort Ascending");
        JMenuItem desc = new JMenuItem("Sort Descending");
        JMenuItem none = new JMenuItem("Unsort");

        asc.addActionListener(e -> sortColumn(col, true));
        desc.addActionListener(e -> sortColumn(col, false));
        none.addActionListener(e -> unsortColumn(col));

        none.setEnabled(isColumnSorted(col));

        return new JMenuItem[] {asc, desc, none};
    }

    /**
     * Compares two values of a column: nulls first, then comparable values by their order, others by their text.
     */
    @SuppressWarnings("unchecked")
    protected int compare(Object o1, Object o2, int col) {
        if (o1 == o2)
            return 0;

        if (o1 == null)
            return -1;

        if (o2 == null)
            return 1;

        if (o1 instanceof Comparable && o1.getClass().isInstance(o2))
            return ((Comparable<Object>)o1).compareTo(o2);

        return o1.toString().compareTo(o2.toString());
    }

    /** Rebuilds the row mapping from the wrapped model's current rows. */
    protected void reallocateIndexes() {
        int n = mdl.getRowCount();

        Integer[] rows = new Integer[n];

        for (int i = 0; i < n; i++)
            rows[i] = i;

        if (!sorting.isEmpty())
            Arrays.sort(rows, (a, b) -> {
                for (SortItem it : sorting) {
                    int c = compare(mdl.getValueAt(a, it.getColumn()), mdl.getValueAt(b, it.getColumn()),
                        it.getColumn());

                    if (c != 0)
                        return it.isAscending() ? c : -c;
                }

                return Integer.compare(a, b);
            });

        int[] newIdx = new int[n], newRev = new int[n];

        for (int i = 0; i < n; i++) {
            newIdx[i] = rows[i];
            newRev[rows[i]] = i;
        }

        idx = newIdx;
        rev = newRev;
    }

    @Override public void tableChanged(TableModelEvent e) {
        reallocateIndexes();

        if (e.getFirstRow() == TableModelEvent.HEADER_ROW)
            fireTableStructureChanged();
        else
            fireTableDataChanged();
    }

    private void resort() {
        SortEvent evt = new SortEvent(this);

        for (SortListener l : sortLsnrs.getListeners(SortListener.class))
            l.sortChanging(evt);

        reallocateIndexes();

        fireTableDataChanged();

        for (SortListener l : sortLsnrs.getListeners(SortListener.class))
            l.sortChanged(evt);
    }

    private SortItem item(int col) {
        for (SortItem it : sorting)
            if (it.getColumn() == col)
                return it;

        return null;
    }
}
