package org.renvano.visor.gui.tabs.ggfs

/**
 * GGFS selection change listener.
 */
trait VisorGgfsSelectionListener {
    /**
     * Notification of GGFS selection change.
     *
     * @param evt Selection event.
     */
    def onChange(evt: VisorGgfsSelectionEvent)
}
