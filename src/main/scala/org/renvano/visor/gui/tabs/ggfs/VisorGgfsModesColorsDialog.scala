package org.renvano.visor.gui.tabs.ggfs

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.VisorGuiUtils._
import java.awt.{Component, Window}
import org.renvano.grid.ggfs.GridGgfsMode._
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * GGFS modes colors description dialog.
 */
class VisorGgfsModesColorsDialog(private[this] val win: Window) extends VisorDialog(win) {
    private[this] def controls(mode: GridGgfsMode, desc: String): Seq[Component] = {
        Seq(
            VisorColorSwatch(VisorTheme.GGFS_MODES_COLOR_SCHEME(mode), 13),
            VisorStyledLabel(desc)
        )
    }

    closeAct.setTooltip(<html><b>Closes</b> GGFS Modes Colors Dialog</html>)

    VisorMigLayoutHelper(this, "ins 10 25 10 25, wrap", "[]10[fill,grow]", "[][][][]10[]").
        addBanner("about", "GGFS Modes Colors", "For Visual Tracking GGFS Modes Are Colored").
        addAll(controls(PRIMARY, xmlElementToString(
            <html><b>Primary</b> - GGFS will store all files in memory only.</html>)
        )).
        addAll(controls(PROXY, xmlElementToString(
            <html><b>Proxy</b> - GGFS will pass through all files to HDFS.</html>)
        )).
        addAll(controls(DUAL_SYNC, xmlElementToString(
            <html><b>Dual Sync</b> - GGFS will cache files with synchronous HDFS pass through.</html>)
        )).
        addAll(controls(DUAL_ASYNC, xmlElementToString(
            <html><b>Dual Async</b> - GGFS will cache files with asynchronous HDFS pass through.</html>)
        )).
        add(VisorButton(closeAct), "spanx, center")

    setDefaultAction(closeAct)
    setEscAction(closeAct)
    setResizable(false)
}

/**
 * Companion object.
 */
object VisorGgfsModesColorsDialog extends Serializable {
    /**
     * @param win Parent window.
     */
    def openFor(win: Window) {
        new VisorGgfsModesColorsDialog(win).centerShow()
    }
}
