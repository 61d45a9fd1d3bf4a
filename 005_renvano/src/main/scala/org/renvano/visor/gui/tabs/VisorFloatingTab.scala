/*
 * A non-modal, resizable dialog that holds an undocked tab. When shown, it is offset from the main
 * frame by 20 pixels for each tab already undocked. A close request does not close the window
 * itself; it is passed to the tab's onWindowClosed.
 */
package org.renvano.visor.gui.tabs

import javax.swing.JDialog
import java.awt.event.WindowEvent

import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.common.VisorWindowAdapter
import org.renvano.visor.gui.images.VisorImages

import collection._
import JavaConversions._

/**
 * Dialog that holds an undocked tab.
 */
private[tabs] final class VisorFloatingTab(
    name: String,
    tab: VisorDockableTab
) extends JDialog(null: java.awt.Frame, name) with VisorWindowAdapter {
    setIconImages(List(
        VisorImages.imageDxD("ggcube", 64),
        VisorImages.imageDxD("ggcube", 48),
        VisorImages.image32("ggcube"),
        VisorImages.image24("ggcube"),
        VisorImages.image16("ggcube")
    ))

    // The window ignores close requests on its own, so windowClosing leaves the handling to the
    // tab.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE)

    // Process window close event.
    addWindowListener(this)

    setModal(false)
    setResizable(true)

    /**
     * Positions and shows the window.
     */
    def positionShow() {
        val cnt = VisorGuiManager.frame.undockedCount()

        pack()

        val loc = VisorGuiManager.frame.getLocationOnScreen

        // With 2 tabs already undocked, the dialog opens 40 pixels right of and below the frame's
        // corner.
        setLocation(loc.x + cnt * 20, loc.y + cnt * 20)

        setVisible(true)
    }

    /**
     * @param e `WindowEvent`.
     */
    override def windowClosing(e: WindowEvent) {
        tab.onWindowClosed()
    }
}
