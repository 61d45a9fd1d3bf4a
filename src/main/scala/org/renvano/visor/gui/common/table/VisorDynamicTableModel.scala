/*
 * Table model mixin holding one volatile listener slot for row-count changes, plus listener
 * cleanup.
 */
package org.renvano.visor.gui.common.table

/**
 * Table model that needs to track number of rows change events.
 */
trait VisorDynamicTableModel {
    @volatile var dynamicListener: VisorDynamicTableModelListener = null

    /**
     * Remove listeners.
     */
    def removeListeners()
}
