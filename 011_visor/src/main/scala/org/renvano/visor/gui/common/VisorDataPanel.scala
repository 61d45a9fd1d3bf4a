package org.renvano.visor.gui.common

/**
 * Basic interface for all Visor GUI data panels.
 */
abstract class VisorDataPanel extends VisorPanel with VisorAsyncRefresh {
    /**
     * Subclasses supply the refresh logic; updatePanelAsync passes it to refreshAsync.
     */
    protected def updatePanel(): Unit

    /**
     * Refresh content of this panel using working thread.
     */
    def updatePanelAsync() {
        refreshAsync(updatePanel())
    }
}
