package org.renvano.visor.gui.tabs.compute

/**
 * Tasks sessions selection listener.
 */
trait VisorTasksSessionsSelectionListener {
    /**
     * Tasks sessions selection change callback.
     *
     * @param e Tasks selection change event.
     */
    def onTasksSessionsSelectionChange(e: VisorTasksSessionsSelectionEvent)
}
