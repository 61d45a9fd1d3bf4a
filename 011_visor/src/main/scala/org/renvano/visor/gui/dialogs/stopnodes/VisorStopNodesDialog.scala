package org.renvano.visor.gui.dialogs.stopnodes

import org.renvano.visor.gui.common.VisorActionDialog
import java.awt.Window
import java.util.UUID

/**
 * Dialog for stopping the given nodes.
 */
final private class VisorStopNodesDialog(nids: Seq[UUID], win: Window) extends
    VisorActionDialog(win, new VisorStopNodesTableModel(nids), <html><b>Closes</b> Stop Nodes Dialog</html>,
        "node_stop", "Stop Nodes", s"Nodes: {${nids.size}:b}", "No Caches To Stop") {
    override def icon = "bullet_square_glass_red"
}

/**
 * Stop nodes dialog companion object.
 */
object VisorStopNodesDialog extends Serializable {
    /**
     * Opens dialog.
     *
     * @param nids Collection of selected node IDs.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], win: Window) {
        new VisorStopNodesDialog(nids, win) centerShow()
    }
}
