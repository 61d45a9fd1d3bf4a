package org.renvano.visor.gui.dialogs.ping

import java.awt._
import java.util.UUID

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorActionDialog

/**
 * Ping nodes dialog.
 */
final private class VisorPingDialog(nids: Seq[UUID], win: Window) extends VisorActionDialog(
    win,
    new VisorPingTableModel(nids),
    xmlElementToString(<html><b>Closes</b> Ping Nodes Dialog</html>), "hand_point", "Ping Nodes",
    "Nodes: {" + nids.size + ":b}"
)

object VisorPingDialog extends Serializable {
    def openFor(nids: Seq[UUID], win: Window)  {
        new VisorPingDialog(nids, win).centerShow()
    }
}
