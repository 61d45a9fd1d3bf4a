package org.renvano.visor.gui.tabs.data.swap

import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Swap backups for caches on specified nodes modal dialog.
 *
 * Lets several caches be swapped on several nodes at once,
 * with list of caches from one side and nodes in second.
 */
private class VisorSwapBackupCachesDialog(nids: Seq[UUID], names: Seq[String], win: Window)
    extends VisorActionDialog(
        win,
        new VisorSwapBackupCachesTableModel(nids, names),
        xmlElementToString(
            <html><b>Closes</b> Swap Backups For Caches Dialog</html>
        ),
        "data_refresh",
        "Swap Backups For Caches",
        s"Cache Names: {${names.length}:b}   Nodes: {${nids.length}:b}"
    ) {
}

/**
 * Swap backups for cache on node IDs modal dialog companion object.
 */
object VisorSwapBackupCachesDialog {
    /**
     * Opens dialog for specified cache names and swap backups in those caches on specified nodes.
     *
     * @param nids Node IDs to swap backups.
     * @param names Cache names to swap backups for.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], names: Seq[String], win: Window) {
        new VisorSwapBackupCachesDialog(nids, names, win) centerShow()
    }
}
