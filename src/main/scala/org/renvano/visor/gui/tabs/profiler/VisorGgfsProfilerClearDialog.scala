package org.renvano.visor.gui.tabs.profiler

import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.VisorGuiUtils._

import java.awt.Window

/**
 * GGFS profiler clear logs dialog.
 */
class VisorGgfsProfilerClearDialog (ggfsName: String, win: Window)
    extends VisorActionDialog(
        win,
        new VisorGgfsProfilerClearTableModel(ggfsName),
        xmlElementToString(<html><b>Closes</b>Clear GGFS Profiler Logs Dialog</html>),
        "brush",
        "Clear GGFS Profiler Logs",
        "NOTE: All Profiler Log Files Will Be Deleted For GGFS Instance: {" +
            ggfsName + ":b}")

/**
 * Companion object.
 */
object VisorGgfsProfilerClearDialog extends Serializable {
    /**
     * @param ggfsName GGFS name.
     * @param win Window.
     */
    def openFor(ggfsName:String, win: Window) {
        new VisorGgfsProfilerClearDialog(ggfsName, win).centerShow()
    }
}
