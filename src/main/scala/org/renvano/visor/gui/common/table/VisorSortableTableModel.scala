/*
 * Wraps a VisorTableModel in a JIDE sortable model so that each column can sort with its own
 * comparator.
 */
package org.renvano.visor.gui.common.table

import com.jidesoft.grid._

/**
 * This class overrides default sorting functionality of [[SortableTableModel]] by
 * allowing custom comparators per a column.
 *
 * @param mdl [[VisorTableModel]] instance to wrap.
 */
class VisorSortableTableModel(mdl: VisorTableModel) extends SortableTableModel(mdl) {
    assert(mdl != null)

    /**
     * Custom compare method that delegates to custom comparator.
     *
     * @param o1 Left value.
     * @param o2 Right value.
     * @param col Column to compare.
     */
    override def compare(o1: Any, o2: Any, col: Int): Int = {
        // The wrapped model is asked for each column's comparator on every comparison.
        mdl.columnComparator(col) match {
            case Some(comparator) => comparator.asInstanceOf[java.util.Comparator[Any]].compare(o1, o2)
            // Columns with no comparator keep the inherited ordering.
            case None => super.compare(o1, o2, col)
        }
    }

    /**
     * Prompts refresh of the sorting order.
     */
    def updateIndexes() {
        // Rebuilds the sorted row mapping after the wrapped data has changed.
        reallocateIndexes()
    }
}
