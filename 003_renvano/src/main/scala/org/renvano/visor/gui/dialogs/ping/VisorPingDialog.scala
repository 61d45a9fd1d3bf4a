package org.renvano.visor.gui.dialogs.ping

import org.renvano.visor.gui.common.VisorActionDialog

import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * "Ping node" dialog.
 */
private final class VisorPingDialog(nids: Seq[UUID], win: Window) extends VisorActionDialog(
    win,
    new VisorPingTableModel(nids),
    <html><b>Closes</b> Ping Nodes Dialog</html>: String,
    "hand_point",
    "Ping Nodes",
    "Nodes: {" + nids.size + ":b}"
) {
    // No-op.
}

/**
 * Companion object.
 */
object VisorPingDialog {
    /**
     * Opens ping dialog for given nodes.
     *
     * @param nids Node IDs to ping.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], win: Window) {
        new VisorPingDialog(nids, win).centerShow()
    }
}
