package org.renvano.visor.gui.dialogs.gc

import java.awt.Window

import org.renvano.visor.gui.common.VisorActionDialog

import java.util.UUID

/**
 * Run GC dialog launcher.
 */
object VisorGcDialog extends Serializable {
    /**
     * Creates visor gc dialog for given nodes and shows it.
     *
     * @param nids Nodes IDs.
     * @param win Reference window.
     */
    def openFor(nids: Seq[UUID], win: Window) {
        new VisorGcDialog(nids, win).centerShow()
    }
}

/**
 * Run GC dialog.
 *
 * @param nids Nodes IDs.
 * @param win Reference window.
 */
private final class VisorGcDialog(
    nids: Seq[UUID],
    win: Window
)
extends VisorActionDialog(
    win,
    new VisorGcTableModel(nids),
    <html><b>Closes</b> Run Garbage Collection Dialog</html>,
    "garbage_make_empty",
    "Run Garbage Collection",
    s"Nodes: {${nids.size}:b}"
)
