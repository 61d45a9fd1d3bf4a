package org.renvano.visor.gui.tabs.streamer

import org.renvano.visor._
import org.renvano.visor.gui.common.VisorDialog
import org.renvano.visor.gui.common.VisorSwingImplicits._
import java.awt.Window
import java.util.UUID

import org.renvano.grid.kernal.visor.cmd.VisorTaskUtils
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Streamer configuration dialog.
 */
class VisorStreamerConfigurationDialog(
    streamerName: String, nid: Option[UUID], win: Window) extends VisorDialog(win) {
    closeAct.setTooltip(<html><b>Closes</b> Streamer Configuration Dialog</html>)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .addBanner("rocket_info", "Streamer Configuration",
            "Streamer: " + "{" + VisorTaskUtils.escapeName(streamerName) + ":b}")
        .add(new VisorStreamersConfigurationPanel(streamerName, nid))
        .addButton(closeAct, "w pref!, center")

    setDefaultAction(closeAct, addToActionMap = false)

    setEscAction(closeAct)

    notResizable(w = 550, h = 400)
}

/**
 * Singleton GUI companion object.
 */
object VisorStreamerConfigurationDialog {
    def openFor(streamerName: String, nid: Option[UUID], win: Window) {
        new VisorStreamerConfigurationDialog(streamerName, nid, win).centerShow()
    }
}
