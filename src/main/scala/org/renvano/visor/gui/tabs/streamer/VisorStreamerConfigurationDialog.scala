/*
 * Shows a dialog for one named streamer: a banner with the name, a configuration panel that can
 * preselect a node, and a close button. The companion's openFor builds and centers it in one call.
 */
package org.renvano.visor.gui.tabs.streamer

import org.renvano.visor.gui.common.{VisorButton, VisorDialog, VisorDialogBanner}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import java.awt.Window
import java.util.UUID

/**
  * Streamer configuration dialog.
  *
  * @param streamerName Unique streamer name.
  * @param nid Optional node to select initially.
  * @param win Parent window.
  */
class VisorStreamerConfigurationDialog(streamerName: String, nid: Option[UUID], win: Window) extends VisorDialog(win) {
    // Reject a null name early, before it is put into the banner text and handed to the panel.
    assert(streamerName != null)

    // The banner docks north, so the row spec covers only the panel, which grows, and the button
    // row 10 pixels below it.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .add(new VisorDialogBanner("rocket_info", "Streamer Configuration", s"Streamer: {$streamerName:b}"), "north")
        .add(new VisorStreamersConfigurationPanel(streamerName, nid))
        .add(VisorButton(closeAct), "w pref!, center")

    // The close button, Enter and Escape all run the same closeAct.
    setDefaultAction(closeAct, focused = false)

    setEscAction(closeAct)

    notResizable(550, 400)
}

object VisorStreamerConfigurationDialog {
    /** */
    def openFor(streamerName: String, nid: Option[UUID], win: Window): Unit = {
        // No reference is kept; the dialog is built and shown in one step.
        new VisorStreamerConfigurationDialog(streamerName, nid, win).centerShow()
    }
}
