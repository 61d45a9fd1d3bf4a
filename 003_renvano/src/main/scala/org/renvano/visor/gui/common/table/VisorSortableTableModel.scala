/*
 * Wraps a table model in JIDE's sortable model and lets callers replace the ordering of individual
 * columns. For a column, compare uses that column's registered comparator first and falls back to
 * the default comparison.
 */
package org.renvano.visor.gui.common.table

import java.util.Comparator

import javax.swing.table.TableModel

import collection.mutable

/**
 * Extended sortable table model allowing to register external comparators.
 *
 * @param model Delegating table model.
 */
class VisorSortableTableModel(model: TableModel) extends com.jidesoft.grid.SortableTableModel(model) {
    /**
     * The map is keyed by column index, and registering the same column again replaces its
     * comparator.
     */
    private[this] val comparators = mutable.Map.empty[Int, Comparator[_]]

    def registerColumnComparator(col: Int, comparator: Comparator[_]) {
        comparators.put(col, comparator)
    }

    override def compare(o1: Any, o2: Any, col: Int): Int = {
        comparators.get(col) match {
            // The comparator is cast to Comparator[Any], so it must accept the column's value
            // type, or sorting fails at runtime with a ClassCastException.
            case Some(comparator) => comparator.asInstanceOf[Comparator[Any]].compare(o1, o2)
            case None => super.compare(o1, o2, col)
        }
    }
}
