package org.renvano.visor.gui.tabs.data.load

import java.awt.Window

import org.renvano.visor.gui.common.VisorActionDialog

import org.renvano.visor.gui.VisorGuiUtils._

import java.util.UUID

/**
 * Visor load cache dialog.
 */
final private class VisorLoadCachesDialog(
    nids: Seq[UUID], names: Seq[String], ttl: Long, values: Array[Any], win: Window)
    extends VisorActionDialog(
        win,
        new VisorLoadCachesTableModel(nids, names, ttl, values),
        xmlElementToString(<html><b>Closes</b> Load Caches Dialog</html>),
        "data_into",
        "Load Caches",
        s"Cache Names: {${names.length}:b}   Nodes: {${nids.size}:b}"
)

/**
 * Companion object that does initialization of the dialog.
 */
object VisorLoadCachesDialog {
    /**
     * @param nids Nodes where caches should be loaded.
     * @param names Cache names to load.
     * @param win Parent window.
     */
    def openFor(nids: Seq[UUID], names: Seq[String], win: Window) {
        val (ttl, values) = new VisorLoadCachesParamsDialog(names.size, win).showAndChooseParams()
        if (ttl != -1) {
            new VisorLoadCachesDialog(nids, names, ttl * 1000L, values, win).centerShow()
        }
    }
}
