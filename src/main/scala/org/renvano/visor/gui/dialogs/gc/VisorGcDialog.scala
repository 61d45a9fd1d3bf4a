package org.renvano.visor.gui.dialogs.gc

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorActionDialog
import java.awt.Window
import java.util.UUID

/**
 * ===Overview===
 * Do manual garbage collection on nodes.
 *
 * ===Usage===
 * `VisorGcDialog.openFor(nids, win)`
 */
final private class VisorGcDialog(
    nids: Seq[UUID],
    win: Window
) extends VisorActionDialog(win, new VisorGcTableModel(nids),
    xmlElementToString(<html><b>Closes</b> Run Garbage Collection Dialog</html>),
    "garbage_make_empty",
    "Run Garbage Collection", "Nodes: {" + nids.size + ":b}")

/**
 * Companion object.
 */
object VisorGcDialog {
    /**
     * Creates and shows new dialog.
     *
     * @param nids Node IDs.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], win: Window) {
        new VisorGcDialog(nids, win).centerShow()
    }
}
