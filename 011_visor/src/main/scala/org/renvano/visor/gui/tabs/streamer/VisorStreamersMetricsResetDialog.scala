package org.renvano.visor.gui.tabs.streamer

import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.common.table.VisorActionTableModelRow
import java.util.UUID

/**
 * Visor streamers metrics reset dialog.
 */
class VisorStreamersMetricsResetDialog(
    streamerNames: Seq[String],
    win: java.awt.Window)
    extends VisorActionDialog(
        win,
        new VisorStreamersMetricsResetTableModel(
            streamerNames
        ),
        <html><b>Closes</b> Reset Streamers Metirics Dialog</html>,
        "clock_history",
        "Reset Streamers Metrics",
        "Streamers {" + streamerNames.size + ":b}"
    ) {
}

/**
 * Reset streamer metrics dialog companion object.
 */
object VisorStreamersMetricsResetDialog extends Serializable {
    /**
     * Creates and shows reset metrics dialog for given streamers.
     *
     * @param streamersNames Streamers to reset metrics for.
     * @param win Parent window.
     */
    def openFor(streamersNames: Seq[String], win: java.awt.Window) {
        new VisorStreamersMetricsResetDialog(streamersNames, win).centerShow()
    }
}

private case class VisorStreamersMetricsResetRow(streamer: String, nid: UUID,
    ip: String) extends VisorActionTableModelRow
