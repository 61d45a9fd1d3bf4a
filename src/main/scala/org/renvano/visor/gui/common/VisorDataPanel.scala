/*
 * A panel whose data reload, supplied by subclasses in updatePanel, runs through refreshAsync
 * inherited from VisorAsyncRefresh.
 */
package org.renvano.visor.gui.common

/**
 * Abstract panel that could be updated with data.
 */
abstract class VisorDataPanel extends VisorPanel with VisorAsyncRefresh {
    /**
     * Updates this panel with actual data from `Visor`.
     */
    protected def updatePanel()

    /**
     * Updates this panel with actual data from `Visor` asynchronously.
     */
    def updatePanelAsync() {
        refreshAsync(updatePanel())
    }
}
