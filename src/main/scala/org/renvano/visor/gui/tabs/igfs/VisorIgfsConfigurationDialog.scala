package org.renvano.visor.gui.tabs.igfs

import java.awt.Window
import org.renvano.visor.gui.common.VisorDialog
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import java.util.UUID
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.gui.VisorGuiUtils

/**
 * Launcher for IGFS Configuration dialog.
 */
private class VisorIgfsConfigurationDialog(
    igfsName: String,
    nid: Option[UUID],
    win: Window) extends VisorDialog(win) {
    assert(igfsName != null)

    closeAct.setTooltip(<html><b>Closes</b> IGFS Configuration Dialog</html>)

    private[this] val escapedName = escapeName(igfsName)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .addBanner(
            "environment_information",
            "IGFS Configuration",
            "IGFS Instance: {" + VisorGuiUtils.shorten(escapedName, 35, preserveTail = true) + ":b}",
            VisorGuiUtils.optionalTip(
                escapedName.length > 35,
                <html>IGFS Instance: <b>{escapedName}</b></html>))
        .add(new VisorIgfsConfigurationPanel(igfsName, nid))
        .addButtonsPanel("[]", closeAct)

    setDefaultAction(closeAct, focused = false)
    setEscAction(closeAct)
    notResizable(450, 500)
}

/**
 * Show dialog with IGFS configuration by specified parameters.
 */
object VisorIgfsConfigurationDialog {
    /**
     * Creates and opens dialog with IGFS configuration by specified parameters.
     *
     * @param igfs IGFS name.
     * @param nid Node id.
     * @param win Parent window.
     */
    def openFor(igfs: String, nid: Option[UUID], win: Window) {
        new VisorIgfsConfigurationDialog(igfs, nid, win).centerShow()
    }
}
