package org.renvano.visor.gui.tabs

import java.awt.event._

import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.common.VisorWindowAdapter
import VisorGuiManager._
import org.renvano.visor.gui.images.VisorImages
import java.awt.Frame
import javax.swing.{JDialog, WindowConstants}
import scala.collection.JavaConversions._

/**
 * Undocked tab.
 */
private[tabs] final class VisorFloatingTab(name: String, tab: VisorDockableTab)
    extends JDialog((null: Frame), name) with VisorWindowAdapter {
    /** */
    setIconImages(Seq(VisorImages.imageDxD("ggcube", 64), VisorImages.imageDxD("ggcube", 48),
        VisorImages.image32("ggcube"), VisorImages.image24("ggcube"), VisorImages.image16("ggcube")))

    /** */
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
    // The default close operation does nothing, so closing reaches the tab only through
    // windowClosing below.
    addWindowListener(this)
    setModal(false)
    setResizable(true)

    /**
     * Pack and shows this dialog.
     */
    def positionShow() {
        pack()

        val loc = frame.getLocationOnScreen

        // Cascades undocked windows: with cnt 3, the dialog opens 60 pixels right of and below the
        // main frame's corner.
        val cnt = frame.undockedCount

        // Set window in offset down right corner.
        setLocation(loc.x + cnt * 20, loc.y + cnt * 20)

        setVisible(true)
    }

    /**
     * This event occurs when floating window is manually closed.
     *
     * @param e Window event.
     */
    override def windowClosing(e: WindowEvent) {
        tab.onWindowClosed()
    }
}
