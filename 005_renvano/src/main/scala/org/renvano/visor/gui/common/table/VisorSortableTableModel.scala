/*
 * Adds per-column comparators to a JIDE SortableTableModel that wraps another table model. In
 * compare, a comparator registered for the column index is used first, and columns without one
 * fall back to the inherited comparison.
 */
package org.renvano.visor.gui.common.table

import java.util.Comparator
import javax.swing.table.TableModel

import com.jidesoft.grid.SortableTableModel

import scala.collection.mutable

/**
 * Sortable table model which could use custom comparators for values in columns.
 */
class VisorSortableTableModel(model: TableModel) extends SortableTableModel(model) {
    /** Registered column comparators. */
    private[this] val comparators = mutable.Map.empty[Int, Comparator[_]]

    /**
     * Register comparator for a column.
     *
     * @param col Column index to register comparator.
     * @param comparator Comparator to register.
     */
    def registerColumnComparator(col: Int, comparator: Comparator[_]) {
        // Registering again for the same column replaces the earlier comparator.
        comparators.put(col, comparator)
    }

    /**
     * Overridden method to compare values.
     *
     * First it tries to use registered comparators and if not found uses default comparison.
     *
     * @param o1 First value to compare.
     * @param o2 Second value to compare.
     * @param col Column index to compare.
     * @return Negative integer, zero, or a positive integer as the first argument
     *         is less than, equal to, or greater than the second.
     */
    override def compare(o1: Any, o2: Any, col: Int): Int = {
        comparators.get(col) match {
            case Some(comparator) ⇒
                // The comparator is cast to accept Object, so it must handle the column's actual
                // value types, or its compare throws ClassCastException.
                comparator.asInstanceOf[Comparator[Object]].compare(o1.asInstanceOf[Object], o2.asInstanceOf[Object])

            case None ⇒
                super.compare(o1, o2, col)
        }
    }
}
