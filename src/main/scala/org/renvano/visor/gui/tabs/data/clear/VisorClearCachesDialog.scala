package org.renvano.visor.gui.tabs.data.clear

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import java.awt.Window
import java.util.UUID

import org.renvano.visor.gui.common.VisorActionDialog
import org.renvano.visor.gui.model.data.VisorCache

/**
 * Clear cache modal dialog.
 *
 * @param rows Selected rows.
 */
private final class VisorClearCachesDialog(
    rows: Seq[(UUID, VisorCache)],
    win: Window
) extends VisorActionDialog(
    win,
    new VisorClearCachesTableModel(rows, win),
    <html><b>Closes</b> Clear Caches Dialog</html>,
    "data_delete",
    "Clear Caches",
    s"Cache Names: {${rows.map(_._2.name).toSet.size}:b}" +
      s"   Nodes: {${rows.map(_._1).toSet.size}:b}"
) {}

/**
 * Interactive dialog that asks for confirmation and allows to clear caches.
 */
object VisorClearCachesDialog extends Serializable {
    /**
     * Shows modal dialog that asks for confirmation and clears caches.
     *
     * @param rows Rows selected for caches to clear.
     */
    def openFor(rows: Seq[(UUID, VisorCache)], win: Window) {
        new VisorClearCachesDialog(rows, win) centerShow()
    }
}
