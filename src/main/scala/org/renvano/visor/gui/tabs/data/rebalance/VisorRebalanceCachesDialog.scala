package org.renvano.visor.gui.tabs.data.rebalance

import org.renvano.visor.gui.common.VisorActionDialog

import java.awt.Window
import java.util.UUID

/**
 * Dialog to show rebalance caches dialog.
 *
 * @param nids Node IDs where caches are configured.
 * @param names Names of caches to rebalance.
 * @param win Parent window.
 */
final private class VisorRebalanceCachesDialog(nids: Seq[UUID], names: Seq[String], win: Window)
    extends VisorActionDialog(
        win, new VisorRebalanceCachesTableModel(nids, names), <html>
            <b>Closes</b> Rebalance Caches Dialog
        </html>,
        "data_progress", "Rebalance Caches",
        s"Cache Names: {${names.length}:b}   Nodes: {${nids.size}:b}", "No Caches To Rebalance", true) {
    // No-op.
}

/**
 * Launcher object.
 */
object VisorRebalanceCachesDialog {
    def openFor(nids: Seq[UUID], names: Seq[String], win: Window) {
        new VisorRebalanceCachesDialog(nids, names, win).centerShow()
    }
}
