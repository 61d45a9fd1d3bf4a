/*
 * Hosts a VisorDockableTab in a non-modal, resizable dialog of its own, outside the main frame.
 * positionShow packs the dialog and places it offset from the main frame by 20 pixels per undocked
 * tab, so successive windows cascade. Closing the window does not dispose it; the close request is
 * handed to the tab's onWindowClosed.
 */
package org.renvano.visor.gui.tabs

import scala.collection.JavaConversions._

import java.awt.event.WindowEvent
import javax.swing.JDialog

import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.common.VisorWindowAdapter
import org.renvano.visor.gui.images.VisorImages

/**
 * Glue class to link visor tab and window.
 *
 * @param name Name of the window.
 * @param tab Visor tab shown in this window.
 */
final private[tabs] class VisorFloatingTab(name: String, tab: VisorDockableTab) extends JDialog(null: java.awt.Frame, name)
    with VisorWindowAdapter {
    setIconImages(seqAsJavaList[java.awt.Image](List(VisorImages.image32("ggcube"),
        VisorImages.image24("ggcube"), VisorImages.image16("ggcube"))))

    // Do not close window on its close.
    setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE)

    // The dialog is its own window listener through VisorWindowAdapter, which is how windowClosing
    // below gets called.
    addWindowListener(this)
    setModal(false)
    setResizable(true)

    /**
     * Position and show window.
     */
    def positionShow() {
        val cnt = VisorGuiManager.frame.undockedCount

        // Set the dialog size (triggers layout).
        pack()

        // Cascade position relative to the main frame by number of undocked tabs.
        val loc = VisorGuiManager.frame.getLocationOnScreen

        // With three undocked tabs the dialog opens 60 pixels right of and below the frame's
        // corner.
        setLocation(loc.x + cnt * 20, loc.y + cnt * 20)

        setVisible(true)
    }

    /**
     * @param e Event.
     */
    override def windowClosing(e: WindowEvent) {
        // Since the default close operation does nothing, this callback alone decides what closing
        // the window does.
        tab.onWindowClosed()
    }
}
