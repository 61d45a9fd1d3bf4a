package org.renvano.visor.gui.tabs.data.preload

import org.renvano.visor.gui.common.VisorActionDialog

import java.awt.Window

import java.util.UUID

/**
 * Preload caches modal dialog.
 */
final private class VisorPreloadCachesDialog(
    nids: Seq[UUID],
    names: Seq[String],
    win: Window
    ) extends VisorActionDialog(
        win,
        new VisorPreloadCachesTableModel(nids, names),
        <html><b>Closes</b> Preload Caches Dialog</html>,
        "data_progress",
        "Preload Caches",
        "Cache Names: {" + names.length + ":b}" +
            "   " +
            "Nodes: {" + nids.size + ":b}",
        useProgress = true) {
    // No-op.
}

/**
 * Preload caches modal dialog.
 */
object VisorPreloadCachesDialog extends Serializable {
    /**
     * Shows preload caches modal dialog.
     *
     * @param nids Sequence of node IDs.
     * @param names Cache names.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], names: Seq[String], win: Window) {
        val dlg = new VisorPreloadCachesDialog(nids, names, win)

        dlg.centerShow()
    }
}
