/*
 * Empty implementations of every window, window-state and window-focus callback, so a class mixing
 * this in overrides only the events it needs; activation alone has a default action, repainting
 * the window.
 */
package org.renvano.visor.gui.common

import java.awt.event.{WindowEvent, WindowFocusListener, WindowStateListener, WindowListener}
import org.renvano.grid.util.scala.impl

/**
 * Visor window input listener adapter.
 *
 */
trait VisorWindowAdapter extends WindowListener with WindowStateListener with WindowFocusListener {
    @impl def windowOpened(evt: WindowEvent) {}
    @impl def windowClosing(evt: WindowEvent) {}
    @impl def windowClosed(evt: WindowEvent) {}
    @impl def windowIconified(evt: WindowEvent) {}
    @impl def windowDeiconified(evt: WindowEvent) {}
    @impl def windowDeactivated(evt: WindowEvent) {}

    /**
     * One instance can be registered as all three listener kinds.
     */
    @impl def windowStateChanged(evt: WindowEvent) {}
    @impl def windowGainedFocus(evt: WindowEvent) {}
    @impl def windowLostFocus(evt: WindowEvent) {}

    @impl def windowActivated(evt: WindowEvent) {
        // Repaint the window when it becomes active.
        evt.getWindow.repaint()
    }
}
