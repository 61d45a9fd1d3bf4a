/*
 * Gives every window, window-state and window-focus callback an empty body, except
 * windowActivated, which repaints the window that became active. A mixer overrides only the
 * callbacks it needs and can register one instance for all three listener types.
 */
package org.renvano.visor.gui.common

import java.awt.event._

import org.renvano.grid.util.scala.impl

/**
 * Simple mixin to combine all window listeners with default empty implementation.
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
     * Repaints the activated window.
     *
     * @param evt Event.
     */
    @impl def windowActivated(evt: WindowEvent) { evt.getWindow.repaint() }
}
