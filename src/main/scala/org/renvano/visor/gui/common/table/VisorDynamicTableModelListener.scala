package org.renvano.visor.gui.common.table

/**
 * updated() clears the flag whatever `changed` is; volatile lets other threads see each change.
 */
trait VisorDynamicTableModelListener {
    /**
     * Whether or not this listener is updating the table model.
     * Value is set to `true` at the beginning of each update process and then to `false` at the end.
     */
    @volatile protected var isUpdating: Boolean = false

    /**
     * Updates start, so listener is updating.
     */
    def updating() { isUpdating = true }

    /**
     * Updates complete, so listener isn't updating now.
     *
     * @param changed If at least one model was changed.
     */
    def updated(changed: Boolean) { isUpdating = false }
}
