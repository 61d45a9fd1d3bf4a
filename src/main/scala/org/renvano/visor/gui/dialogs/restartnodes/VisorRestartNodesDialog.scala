package org.renvano.visor.gui.dialogs.restartnodes

import java.awt._
import java.util.UUID

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorActionDialog

/**
 * Restart nodes dialog.
 */
final private class VisorRestartNodesDialog(nids: Seq[UUID], win: Window) extends VisorActionDialog(
    win,
    new VisorRestartNodesTableModel(nids),
    xmlElementToString(<html><b>Closes</b> Restart Nodes Dialog</html>), "node_restart", "Restart Nodes",
    "Nodes: {" + nids.size + ":b}"
)

object VisorRestartNodesDialog extends Serializable {
    def openFor(nids: Seq[UUID], win: Window)  {
        new VisorRestartNodesDialog(nids, win).centerShow()
    }
}
