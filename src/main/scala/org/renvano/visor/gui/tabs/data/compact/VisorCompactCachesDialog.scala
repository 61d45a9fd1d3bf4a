package org.renvano.visor.gui.tabs.data.compact

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.common.VisorActionDialog

/**
 * Compact caches modal dialog.
 *
 * @param nids Selected nodes IDs.
 * @param names Selected cache names.
 */
private final class VisorCompactCachesDialog(
    nids: Seq[UUID],
    names: Seq[String],
    win: Window
) extends VisorActionDialog(
    win,
    new VisorCompactCachesTableModel(nids, names),
    <html><b>Closes</b> Compact Caches Dialog</html>,
    "data_down",
    "Compact Caches",
    s"Cache Names: {${names.length}:b}   Nodes: {${nids.size}:b}"
) {}

/**
 * Interactive dialog that asks for confirmation and allows to compact caches.
 */
object VisorCompactCachesDialog extends Serializable {
    /**
     * Shows modal dialog that asks for confirmation and compact caches.
     *
     * @param nids Selected nodes IDs.
     * @param names Selected cache names.
     */
    def openFor(nids: Seq[UUID], names: Seq[String], win: Window) {
        new VisorCompactCachesDialog(nids, names, win) centerShow()
    }
}
