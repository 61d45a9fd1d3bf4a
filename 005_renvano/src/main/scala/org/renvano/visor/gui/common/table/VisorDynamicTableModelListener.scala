/*
 * Listener base whose updating and updated callbacks set and clear a volatile in-progress flag
 * that subclasses can read.
 */
package org.renvano.visor.gui.common.table

/**
 * Dynamic table listener.
 */
trait VisorDynamicTableModelListener {
    @volatile protected var isUpdating = false

    /**
     * Updating callback.
     */
    def updating() {
        isUpdating = true
    }

    /**
     * Update callback.
     */
    def updated(changed: Boolean) {
        isUpdating = false
    }
}
