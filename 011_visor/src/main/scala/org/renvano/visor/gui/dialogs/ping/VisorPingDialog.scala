package org.renvano.visor.gui.dialogs.ping

import org.renvano.visor.gui.common.VisorActionDialog

/**
 * Ping nodes dialog.
 */
class VisorPingDialog(nids: Seq[java.util.UUID], win: java.awt.Window) extends VisorActionDialog(
    win,
    new VisorPingTableModel(nids),
    <html><b>Closes</b> Ping Nodes Dialog</html>,
    "hand_point",
    "Ping Nodes",
    s"Nodes: {${nids.size}:b}",
    "No Nodes To Ping"
)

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
    def openFor(nids: Seq[java.util.UUID], win: java.awt.Window) {
        new VisorPingDialog(nids, win).centerShow()
    }
}
