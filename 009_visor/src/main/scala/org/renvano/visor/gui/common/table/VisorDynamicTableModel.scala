package org.renvano.visor.gui.common.table

/**
  * Trait for dynamic table model.
  */
trait VisorDynamicTableModel {
    /** Table model listener. */
    @volatile var dynamicListener: VisorDynamicTableModelListener = null

    /**
      * Unsubscribe listener from table changes.
      */
    def removeListeners(): Unit
}
