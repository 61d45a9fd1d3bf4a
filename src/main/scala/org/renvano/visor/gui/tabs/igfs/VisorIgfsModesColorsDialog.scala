package org.renvano.visor.gui.tabs.igfs

import java.awt.{Component, Window}

import org.apache.ignite.internal.visor.igfs.VisorIgfsMode
import org.renvano.visor.gui.common.{VisorColorSwatch, VisorStyledLabel, VisorDialog}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Modal window for IGFS modes colors explanation.
 */
class VisorIgfsModesColorsDialog(win: Window) extends VisorDialog(win) {
    private[this] def controls(mode: VisorIgfsMode, desc: scala.xml.Elem): Seq[Component] = {
        Seq(
            VisorColorSwatch(VisorTheme.IGFS_MODES_COLOR_SCHEME(mode), 13),
            VisorStyledLabel(xmlElementToString(desc))
        )
    }

    closeAct.setTooltip(<html><b>Closes</b> IGFS Modes Colors Dialog</html>)

    VisorMigLayoutHelper(this, "ins 10 25 10 25, wrap", "[]10[fill,grow]", "[][][][]10[]")
        .addBanner("about", "IGFS Modes Colors", "For Visual Tracking IGFS Modes Are Colored")
        .addAll(controls(VisorIgfsMode.PRIMARY,
            <html><b>Primary</b> - IGFS will store all files in memory only.</html>))
        .addAll(controls(VisorIgfsMode.PROXY,
            <html><b>Proxy</b> - IGFS will pass through all files to HDFS.</html>))
        .addAll(controls(VisorIgfsMode.DUAL_SYNC,
            <html><b>Dual Sync</b> - IGFS will cache files with synchronous HDFS pass through.</html>))
        .addAll(controls(VisorIgfsMode.DUAL_ASYNC,
            <html><b>Dual Async</b> - IGFS will cache files with asynchronous HDFS pass through.</html>))
        .addButton(closeAct, "spanx, center")

    setDefaultAction(closeAct)
    setEscAction(closeAct)
    setResizable(false)
}

/**
 * Catalog for `VisorIgfsModesColorsDialog` window.
 */
object VisorIgfsModesColorsDialog {
    /**
     * Opens `VisorIgfsModesColorsDialog` window.
     *
     * @param win Parent window.
     */
    def openFor(win: Window) {
        new VisorIgfsModesColorsDialog(win).centerShow()
    }
}
