package org.renvano.visor.gui.tabs.ggfs

import java.awt._

import org.renvano.grid.ggfs.GridGgfsMode._
import org.renvano.visor.gui.common.VisorDialog

import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.VisorDialogBanner
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.VisorColorSwatch
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * "Ggfs modes colors" dialog.
 */
class VisorGgfsModesColorsDialog(win: Window) extends VisorDialog(win) {
    /** Color swatch and description label for given mode. */
    private[this] def controls(mode: GridGgfsMode, desc: String): Seq[Component] = Seq(
        VisorColorSwatch(GGFS_MODES_COLOR_SCHEME(mode), 13),
        VisorStyledLabel(desc)
    )

    closeAct.setTooltip(xmlElementToString(
        <html><b>Closes</b> GGFS Modes Colors Dialog</html>)
    )

    VisorMigLayoutHelper(this, "ins 10 25 10 25, wrap", "[]10[fill,grow]", "[][][][]10[]") add
        (new VisorDialogBanner("about", "GGFS Modes Colors", "For Visual Tracking GGFS Modes Are Colored"), "north") addAll
        controls(PRIMARY, xmlElementToString(
            <html><b>Primary</b> - GGFS will store all files in memory only.</html>)
        ) addAll
        controls(PROXY, xmlElementToString(
            <html><b>Proxy</b> - GGFS will pass through all files to HDFS.</html>)
        ) addAll
        controls(DUAL_SYNC, xmlElementToString(
            <html><b>Dual Synch</b> - GGFS will cache files with synchronous HDFS pass through.</html>)
        ) addAll
        controls(DUAL_ASYNC, xmlElementToString(
            <html><b>Dual Asynch</b> - GGFS will cache files with asynchronous HDFS pass through.</html>)
        ) add (VisorButton(closeAct), "spanx, center")

    setDefaultAction(closeAct)

    setEscAction(closeAct)

    setResizable(false)
}

/**
 * Companion object.
 */
object VisorGgfsModesColorsDialog extends Serializable {
    def openFor(win: Window) {
        new VisorGgfsModesColorsDialog(win).centerShow()
    }
}
