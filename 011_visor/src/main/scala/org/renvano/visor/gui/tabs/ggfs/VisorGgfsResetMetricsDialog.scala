package org.renvano.visor.gui.tabs.ggfs

import org.renvano.visor.gui.common.VisorActionDialog
import java.awt.Window
import org.renvano.grid.kernal.visor.gui.dto.VisorGgfs
import org.renvano.visor.gui.model.VisorGuiModel.cindy._
import org.renvano.visor.gui.model.data.VisorNode
import scala.collection.Seq

/**
 * GGFS reset metrics dialog.
 */
object VisorGgfsResetMetricsDialog extends Serializable {
    /**
     * @param ggfss Selected GGFS configurations.
     * @param win Parent window.
     */
    def openFor(ggfss: Seq[VisorGgfs], win: Window) {
        // Nodes where GGFS with given name is configured.
        def nodes(name: String) = ggfsNodes(name) flatMap nodesById.get

        // Pairs: GGFS name and nodes where it is configured.
        val seq = ggfss.map(ggfs => (ggfs, ggfs.name())).map {
            case (_, name) => name -> nodes(name)
        }

        new VisorGgfsResetMetricsDialog(seq, win).centerShow()
    }
}

/**
 * GGFS reset metrics dialog.
 *
 * @param ggfss Sequence of GGFS names and nodes where it is configured to reset metrics for.
 * @param win Parent window.
 */
class VisorGgfsResetMetricsDialog(ggfss: Seq[(String, Seq[VisorNode])], win: Window)
    extends VisorActionDialog(
        win,
        new VisorGgfsResetMetricsTableModel(ggfss),
        <html><b>Closes</b> Reset GGFS Metrics Dialog</html>,
        "clock_history",
        "Reset GGFS Metrics",
        "Reset Metrics At GGFS Instances: {" + ggfss.length + ":b}")
