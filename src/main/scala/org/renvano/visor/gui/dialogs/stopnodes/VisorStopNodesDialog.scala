package org.renvano.visor.gui.dialogs.stopnodes

import java.awt._
import java.util.UUID

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorActionDialog

/**
 * Stop nodes dialog.
 */
final private class VisorStopNodesDialog(nids: Seq[UUID], win: Window) extends VisorActionDialog(
    win,
    new VisorStopNodesTableModel(nids),
    xmlElementToString(<html><b>Closes</b> Stop Nodes Dialog</html>), "node_stop", "Stop Nodes",
    "Nodes: {" + nids.size + ":b}"
)

object VisorStopNodesDialog extends Serializable {
    def openFor(nids: Seq[UUID], win: Window)  {
        new VisorStopNodesDialog(nids, win).centerShow()
    }
}
