package org.renvano.visor.gui.tabs.data.preload

import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Modal dialog to preload several caches on several nodes at once,
 * with list of caches from one side and nodes in second.
 */
final private class VisorPreloadCachesDialog (nids: Seq[UUID], names: Seq[String], win: Window)
    extends VisorActionDialog(
        win,
        new VisorPreloadCachesTableModel(nids, names),
        xmlElementToString(
            <html><b>Closes</b> Preload Caches Dialog</html>
        ),
        "data_progress",
        "Preload Caches",
        s"Cache Names: {${names.length}:b}   Nodes: {${nids.size}:b}",
        true) {

}

/**
 * Preload caches on node panel modal dialog companion object.
 */
object VisorPreloadCachesDialog {
    def openFor(nids: Seq[UUID], names: Seq[String], win: Window): Unit = {
        new VisorPreloadCachesDialog(nids, names, win) centerShow()
    }
}
