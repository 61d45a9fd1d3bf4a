package org.renvano.visor.gui.dialogs.restartnodes

import org.renvano.visor.gui.common.VisorActionDialog

import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.VisorGuiUtils._

/**
 * "Restart node" dialog.
 */
private final class VisorRestartNodesDialog(nids: Seq[UUID], win: Window) extends VisorActionDialog(
    win,
    new VisorRestartNodesTableModel(nids),
    <html><b>Closes</b> Restart Nodes Dialog</html>: String,
    "node_restart",
    "Restart Nodes",
    "Nodes: {" + nids.size + ":b}"
) {
    // No-op.
}

/**
 * Companion object.
 */
object VisorRestartNodesDialog {
    /**
     * Opens restart dialog for given nodes.
     *
     * @param nids Node ids to restart.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], win: Window) {
        new VisorRestartNodesDialog(nids, win).centerShow()
    }
}
