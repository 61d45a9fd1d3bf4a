/*
 * Supplies empty bodies for every window, state and focus callback, so a class mixing it in
 * overrides only the events it needs.
 */
package org.renvano.visor.gui.common

import org.apache.ignite.internal.util.scala.impl

import java.awt.event._

/**
 * Adapter for window listeners
 */
trait VisorWindowAdapter extends WindowListener with WindowStateListener with WindowFocusListener {
    @impl def windowOpened(evt: WindowEvent) {}
    @impl def windowClosing(evt: WindowEvent) {}
    @impl def windowClosed(evt: WindowEvent) {}
    @impl def windowIconified(evt: WindowEvent) {}
    @impl def windowDeiconified(evt: WindowEvent) {}
    @impl def windowDeactivated(evt: WindowEvent) {}
    @impl def windowStateChanged(evt: WindowEvent) {}
    @impl def windowGainedFocus(evt: WindowEvent) {}
    @impl def windowLostFocus(evt: WindowEvent) {}

    /**
     * The one default action is repainting on activation; an override that skips super loses it.
     */
    @impl def windowActivated(evt: WindowEvent) {
        evt.getWindow.repaint()
    }
}
