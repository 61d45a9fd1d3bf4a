package org.renvano.visor.gui.tabs.ggfs.profiler

import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.ggfs.GridGgfsMode._
import java.awt.{Component, Window}
import javax.swing.JComponent

import org.renvano.visor.gui.common.{VisorColorSwatch, VisorStyledLabel, VisorDialogBanner, VisorDialog}
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * GGFS modes dialog.
 */
class VisorGgfsModesColorsDialog(win: Window) extends VisorDialog(win) {
    /**
     * Creates controls for state.
     *
     * @param mode GGFS mode.
     * @param desc Mode description.
     */
    def controlsForState(mode: GridGgfsMode, desc: String): Seq[Component] = {
        Seq[JComponent](
            VisorColorSwatch(VisorTheme.GGFS_MODES_COLOR_SCHEME(mode), 13),
            VisorStyledLabel(desc)
        )
    }

    closeAct.setTooltip(<html><b>Closes</b> GGFS Modes Colors Dialog</html>)

    VisorMigLayoutHelper(this, "ins 10 25 10 25, wrap", "[]10[fill,grow]", "[][][][]10[]").
        add(new VisorDialogBanner("about", "GGFS Modes Colors", "For Visual Tracking GGFS Modes Are Colored"), "north").
        addAll(controlsForState(PRIMARY,
            <html>
                <b>PRIMARY</b> - GGFS will store all files in memory only.
            </html>)).
        addAll(controlsForState(PROXY,
            <html>
                <b>PROXY</b> - GGFS will pass through all files to HDFS.
            </html>)).
        addAll(controlsForState(DUAL_SYNC,
            <html>
                <b>DUAL SYNC</b> - GGFS will cache files with synchronous HDFS pass through.
            </html>)).
        addAll(controlsForState(DUAL_ASYNC,
            <html>
                <b>DUAL ASYNC</b> - GGFS will cache files with asynchronous HDFS pass through.
            </html>)).
        add(VisorButton(closeAct), "spanx, center")

    setDefaultAction(closeAct)

    setEscAction(closeAct)

    setResizable(false)
}

/**
 * Companion object.
 */
object VisorGgfsModesColorsDialog {
    /**
     * Opens dialog.
     *
     * @param win Parent window.
     */
    def openFor(win: Window) {
        new VisorGgfsModesColorsDialog(win).centerShow()
    }
}
