package org.renvano.visor.gui.tabs

import java.awt._
import java.awt.event._

import javax.swing._

import org.renvano.visor.gui.VisorGuiManager
import org.renvano.visor.gui.common.VisorWindowAdapter
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.pref.VisorPreferencesTabType.VisorPreferencesTabType

import scala.collection.JavaConversions._

/**
 * ****************************************************************************************
 * A floating window for detached dockable tabs.
 * ****************************************************************************************
 */
class VisorFloatingTab(
    name: String,
    tab: VisorDockableTab) extends JDialog(null.asInstanceOf[Frame], name) with VisorWindowAdapter {
    // Set window icon.
    setIconImages(VisorImages.GG_CUBE_IMAGES)

    // The close button does not hide or dispose the dialog. windowClosing hands the decision to
    // the tab.
    setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE)
    addWindowListener(this)
    setModal(false)
    setResizable(true)

    /**
     * Gets preferences type.
     */
    def preferencesType(): VisorPreferencesTabType = tab.prefType

    /**
     * Places the window next to the main frame, shifted by the number of undocked tabs, and shows it.
     */
    def positionShow() {
        pack()

        val loc = VisorGuiManager.frame.getLocationOnScreen

        val cnt = VisorGuiManager.frame.undockedCount

        // Each undocked tab shifts the window 20 px. With 2 undocked, it opens 40 px right of and
        // below the frame's corner.
        setLocation(loc.x + cnt * 20, loc.y + cnt * 20)

        setVisible(true)

    }

    /**
     * Call when window is closing.
     *
     * @param e event.
     */
    override def windowClosing(e: WindowEvent) {
        tab.onWindowClosed()
    }
}
