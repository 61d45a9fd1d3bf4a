/*
 * A volatile flag that updating sets and updated clears, whatever the changed flag, marks an
 * update in progress.
 */
package org.renvano.visor.gui.common.table

trait VisorDynamicTableModelListener {
    /** Is at update state. */
    @volatile protected var isUpdating: Boolean = false

    /**
      * In updating.
      */
    def updating(): Unit = {
        isUpdating = true
    }

    /**
      * Updated.
      *
      * @param changed Changed flag.
      */
    def updated(changed: Boolean): Unit = {
        isUpdating = false
    }
}
