/*
 * Holds the table whose sorted row order the models consult.
 */
package org.renvano.visor.gui.common.table

/**
  * Trait for sortable table models.
  */
trait VisorSortableTableModel {
    @volatile var sortableTable: VisorTable = null
}
