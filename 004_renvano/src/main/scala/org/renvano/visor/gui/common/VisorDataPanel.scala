package org.renvano.visor.gui.common

/**
 * Adapter for data panels with async refresh support.
 */
abstract class VisorDataPanel extends VisorPanel with VisorAsyncRefresh {
    /**
     * Update panel synchronously.
     */
    protected def updatePanel()

    /**
     * Update panel asynchronously.
     */
    def updatePanelAsync() {
        // updatePanel is handed to refreshAsync rather than run here.
        refreshAsync(updatePanel)
    }
}
