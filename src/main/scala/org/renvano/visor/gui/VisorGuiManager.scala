/*
 * Holds the single main frame and opens it; both open methods assert they run on the Swing event
 * thread, so the null check and frame creation happen on that one thread.
 */
package org.renvano.visor.gui

import java.awt.EventQueue

import VisorGuiUtils._

/**
 * Manages a singleton instance of visor GUI frame.
 */
object VisorGuiManager {
    /**
     * Main frame instance, created lazily on first open.
     */
    @volatile var frame: VisorGuiFrame = null

    /**
     * Initializes GUI and opens main frame.
     */
    def main(args: Array[String]) {
        VisorGui.init()

        eventQueue(openMainFrame())
    }

    /**
     * Open dashboard page on GUI.
     */
    def openDashboard() {
        assert(EventQueue.isDispatchThread)

        openMainFrame()

        frame.openDashboardTab()
    }

    /**
     * Open main frame on GUI.
     */
    def openMainFrame() {
        assert(EventQueue.isDispatchThread)

        if (frame == null) {
            // Initialization also runs here because callers such as the dashboard path may reach
            // this without going through main.
            VisorGui.init()

            frame = new VisorGuiFrame()
        }

        if (!frame.isVisible)
            frame.centerShow()
    }
}
