package org.renvano.visor.gui.tabs.data.swap

import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.common.VisorActionDialog

/**
 * Swap backups for caches dialog.
 */
private class VisorSwapBackupCachesDialog(nids: Seq[UUID], names: Seq[String], win: Window)
    extends VisorActionDialog(
        win,
        new VisorSwapBackupCachesTableModel(nids, names),
        <html><b>Closes</b> Swap Backups For Caches Dialog</html>,
        "data_refresh",
        "Swap Backups For Caches",
        "Cache Names: {" + names.length + ":b}   Nodes: {" + nids.length + ":b}"
    ) {}

/**
 * Visor swap backups for caches dialog companion object.
 */
object VisorSwapBackupCachesDialog extends Serializable {
    /**
     * Shows swap backups for caches dialog.
     *
     * @param nids Nodes running ids.
     * @param names Common cache names.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], names: Seq[String], win: Window) {
        new VisorSwapBackupCachesDialog(nids, names, win).centerShow()
    }
}
