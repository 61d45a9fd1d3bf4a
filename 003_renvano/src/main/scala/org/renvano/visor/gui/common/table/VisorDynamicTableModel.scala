package org.renvano.visor.gui.common.table

/**
 * Standard dynamic table model.
 */
trait VisorDynamicTableModel {
    /**
     * Null until a listener is set; volatile so other threads see the assignment.
     */
    @volatile var dynamicListener: VisorDynamicTableModelListener = null

    /**
     * Remove listeners.
     */
    def removeListeners()
}
