package org.renvano.visor.gui.tabs.ggfs

import java.awt.Window
import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorNode, VisorGgfs}
import org.renvano.visor.gui.VisorGuiUtils

/**
 * Reset GGFS metrics dialog.
 */
class VisorGgfsResetMetricsDialog(
    nodes: Seq[VisorNode],
    ggfss: Seq[VisorGgfs],
    win: Window)
    extends VisorActionDialog(
        win,
        new VisorGgfsResetMetricsTableModel(nodes, ggfss.map(_.name)),
        VisorGuiUtils.xmlElementToString(<html><b>Closes</b>Reset GGFS Metrics Dialog</html>),
        "clock_history",
        "Reset GGFS Metrics",
        "Reset Metrics At GGFS Instances: {" + ggfss.length + ":b}") {
    // No-op.
}

/**
 * Reset GGFS metrics dialog companion object.
 */
object VisorGgfsResetMetricsDialog extends Serializable {
    def openFor(ggfss: Seq[VisorGgfs], win: Window) {
        val nodes = ggfss.map(ggfs => VisorGuiModel.cindy.ggfsNodes(ggfs.name)).flatten.toSet.flatMap {
            nid: java.util.UUID => VisorGuiModel.cindy.nodesById.get(nid)
        }.toSeq

        new VisorGgfsResetMetricsDialog(nodes, ggfss, win).centerShow()
    }
}
