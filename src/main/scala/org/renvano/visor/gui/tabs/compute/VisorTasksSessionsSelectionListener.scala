package org.renvano.visor.gui.tabs.compute

/**
 * `Swing` event listener for [[VisorTasksSessionsSelector]] selection events.
 */
trait VisorTasksSessionsSelectionListener {
    /**
     * Task sessions selection callback.
     *
     * @param e Task sessions selection event.
     */
    def onTasksSessionsSelectionChange(e: VisorTasksSessionsSelectionEvent)
}
