package org.renvano.visor.gui.tabs.streamer

import java.awt.Window

import org.renvano.visor.gui.common.table.VisorActionTableModelRow
import org.renvano.visor.gui.common.VisorActionDialog
import java.util.UUID

/**
 * "Reset Streamers" dialog.
 */
class VisorStreamersResetDialog(streamerNames: Seq[String], win: Window)
    extends VisorActionDialog(
        win,
        new VisorStreamersResetTableModel(streamerNames),
        <html><b>Closes</b> Reset Streamers Dialog</html>,
        "clock_history",
        "Reset Streamers",
        "Streamers: {" + streamerNames.size + ":b}"
    )

private case class VisorStreamersResetRow(streamer: String, nid: UUID, ip: String)
    extends VisorActionTableModelRow

/**
 * Compaion object.
 */
object VisorStreamersResetDialog extends Serializable {
    def openFor(streamersNames: Seq[String], win: Window) {
        new VisorStreamersResetDialog(streamersNames, win).centerShow()
    }
}
