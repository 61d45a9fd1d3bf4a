package org.renvano.visor.gui.tabs.data.clear

import org.renvano.visor.gui.common.VisorActionDialog
import java.awt.Window
import java.util.UUID
import org.renvano.grid.kernal.visor.gui.dto.VisorCache

/**
 * Clear caches dialog.
 */
private final class VisorClearCachesDialog(rows: Seq[(UUID, VisorCache)], win: Window)
    extends VisorActionDialog(
        win,
        new VisorClearCachesTableModel(rows, win),
        <html><b>Closes</b> Clear Caches Dialog</html>,
        "data_delete",
        "Clear Caches",
        s"Cache Names: {${rows.map(_._2.name()).toSet.size}:b}   Nodes: {${rows.map(_._1).toSet.size}:b}"
    )

/**
 * Companion object.
 */
object VisorClearCachesDialog extends Serializable {
    def openFor(rows: Seq[(UUID, VisorCache)], win: Window) {
        new VisorClearCachesDialog(rows, win).centerShow()
    }
}
