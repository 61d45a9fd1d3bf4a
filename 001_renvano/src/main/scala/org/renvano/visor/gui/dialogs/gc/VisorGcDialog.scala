package org.renvano.visor.gui.dialogs.gc

import org.renvano.visor.gui.VisorGuiUtils._
import java.awt._
import java.util.UUID

import org.renvano.visor.gui.common.VisorActionDialog

/**
 * Run garbage collection dialog.
 */
private final class VisorGcDialog(nids: Seq[UUID], win: Window)
    extends VisorActionDialog(
        win,
        new VisorGcTableModel(nids),
        xmlElementToString(
            <html><b>Closes</b> GC Dialog</html>
        ),
        "garbage_make_empty",
        "Run Garbage Collection",
        "Nodes: {" + nids.size + ":b}"
    )

/**
 * Companion object with factory method.
 */
object VisorGcDialog {
    /**
     * Creates and shows dialog box.
     */
    def openFor(nids: Seq[UUID], win: Window) {
        new VisorGcDialog(nids, win).centerShow()
    }
}
