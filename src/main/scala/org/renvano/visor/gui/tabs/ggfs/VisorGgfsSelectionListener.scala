package org.renvano.visor.gui.tabs.ggfs

/**
 * Interface for GGFS selection listeners.
 */
trait VisorGgfsSelectionListener {
    /**
     * Called when GGFS selection is changed.
     */
    def onGgfsSelectionChange(e: VisorGgfsSelectionEvent)
}
