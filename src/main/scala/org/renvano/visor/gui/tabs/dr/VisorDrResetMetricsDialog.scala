package org.renvano.visor.gui.tabs.dr

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import java.awt.Window

import org.renvano.visor.gui.common.VisorActionDialog

/**
 * ==Overview==
 * Visor DR reset metrics dialog.
 *
 * ==Usage==
 * Call [[VisorDrResetMetricsDialog.openFor()]] method to show DR reset metrics dialog.
 */
class VisorDrResetMetricsDialog(win: Window)
    extends VisorActionDialog(
        win,
        new VisorDrResetMetricsTableModel,
        xmlElementToString(<html><b>Closes</b> Reset Data Replication Metrics Dialog</html>),
        "clock_history",
        "Reset Data Replication Metrics",
        "Reset Replication Metrics For Data Nodes, Sender Hubs And Receiver Hubs"
    )

object VisorDrResetMetricsDialog extends Serializable {
    def openFor(win: Window) {
        new VisorDrResetMetricsDialog(win).centerShow()
    }
}
