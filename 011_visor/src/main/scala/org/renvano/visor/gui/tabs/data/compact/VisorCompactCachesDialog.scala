package org.renvano.visor.gui.tabs.data.compact

import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.common.VisorActionDialog

/**
 * Compact caches dialog.
 *
 * @param nids Nodes where compact will be executed.
 * @param names Selected cache names.
 * @param win Parent window.
 */
final private class VisorCompactCachesDialog(nids: Seq[UUID], names: Set[String], win: Window)
    extends VisorActionDialog(
        win,
        new VisorCompactCachesTableModel(nids, names),
        <html><b>Closes</b> Compact Caches Dialog</html>,
        "data_down",
        "Compact Caches",
        "Cache Names: {" + names.size + ":b}   Nodes: {" + nids.size + ":b}") {
}

/**
 * Companion object with centered show routine.
 */
object VisorCompactCachesDialog {
    /**
     * Creates dialog and shows it centered.
     *
     * @param nids Nodes where compact will be executed.
     * @param names Selected cache names.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], names: Set[String], win: Window) {
        new VisorCompactCachesDialog(nids, names, win).centerShow()
    }
}
