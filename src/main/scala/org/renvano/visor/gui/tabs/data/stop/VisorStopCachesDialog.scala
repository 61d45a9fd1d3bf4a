package org.renvano.visor.gui.tabs.data.stop

import org.renvano.visor.gui.common.VisorActionDialog

import java.awt.Window

/**
 * Dialog to show stop caches dialog.
 *
 * @param caches Caches to stop.
 * @param win Parent window.
 */
class VisorStopCachesDialog(caches: Seq[String], win: Window)
    extends VisorActionDialog(
        win, new VisorStopCachesTableModel(caches, win), <html>
            <b>Closes</b> Stop Caches Dialog
        </html>,
        "data_stop", "Stop Caches", s"Cache Names: {${caches.size}:b}", "No Caches To Stop") {
    override def icon = "bullet_square_glass_red"
}

/**
 * Launcher object.
 */
object VisorStopCachesDialog {
    def openFor(caches: Seq[String], win: Window) {
        new VisorStopCachesDialog(caches, win).centerShow()
    }
}
