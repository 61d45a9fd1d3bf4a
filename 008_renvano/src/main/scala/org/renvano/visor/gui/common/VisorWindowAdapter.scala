/*
 * Gives empty defaults for every window, window-state and focus callback, so main windows override
 * only what they need. The one non-empty handler repaints the window each time it is activated.
 */
package org.renvano.visor.gui.common

import java.awt.event.{WindowEvent, WindowFocusListener, WindowListener, WindowStateListener}

import org.renvano.grid.util.scala.impl

/**
 * Adapter for Visor main windows.
 */
trait VisorWindowAdapter extends WindowListener with WindowStateListener with WindowFocusListener {
    @impl def windowOpened(evt: WindowEvent) {}

    @impl def windowClosing(evt: WindowEvent) {}

    @impl def windowClosed(evt: WindowEvent) {}

    @impl def windowIconified(evt: WindowEvent) {}

    @impl def windowDeiconified(evt: WindowEvent) {}

    @impl def windowDeactivated(evt: WindowEvent) {}

    /**
     * State changes such as iconifying or maximizing trigger nothing here.
     */
    @impl def windowStateChanged(evt: WindowEvent) {}

    @impl def windowGainedFocus(evt: WindowEvent) {}

    @impl def windowLostFocus(evt: WindowEvent) {}

    @impl def windowActivated(evt: WindowEvent) {
        // Repaint window by-demand.
        evt.getWindow.repaint()
    }
}
