package org.renvano.visor.gui.dialogs.snapshot

import java.awt.Window

import org.apache.ignite.internal.visor.cache.VisorCache
import org.renvano.visor.gui.common._

/**
 * `Create snapshot` dialog.
 */
class VisorSnapshotDialog(incremental: Boolean, caches: Seq[VisorCache], win: Window)
    extends VisorActionDialog(win,
        new VisorSnapshotTableModel(incremental, caches),
        <html><b>Closes</b> Snapshot Caches Dialog</html>,
        "compress",
        "Snapshot Caches",
        s"Caches: {${caches.length}:b}",
        "Caches To Snapshot"
    ) {
    init(-1)
}

/**
 * Companion object.
 */
object VisorSnapshotDialog extends Serializable {
    def openFor(incremental: Boolean, caches: Seq[VisorCache], win: Window): Unit = {
        val dlg = new VisorSnapshotDialog(incremental, caches, win)

        dlg.centerShow()
    }
}
