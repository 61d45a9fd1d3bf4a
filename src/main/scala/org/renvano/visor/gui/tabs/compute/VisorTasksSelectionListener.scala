package org.renvano.visor.gui.tabs.compute

/**
 * Listener for tasks selection change.
 */
trait VisorTasksSelectionListener {
    /**
     * Task selection change callback.
     *
     * @param e Tasks selection change event.
     */
    def onTasksSelectionChange(e: VisorTasksSelectionEvent)
}
