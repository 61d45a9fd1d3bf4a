package org.renvano.visor.gui.tabs.fsmanager

import org.renvano.visor.fs.VisorFileCached
import com.jidesoft.grid.SortableTableModel

/**
 * Base wrapper for files and folders. It can be used in combination with the sorting tables.
 */
abstract class VisorFileWrapper[T <: VisorFileWrapper[T]](col: Int, mdl: VisorFsFolderTableModel) extends Comparable[T] {
    /** Source file for this wrapper. */
    def src: VisorFileCached

    /**
     * Utility function for comparing two files in the folder table. The current folder is placed first
     * or last depending on the column sort order, and directories go before files.
     *
     * @param a First file to compare.
     * @param b Second file to compare.
     * @return "negative value" if `a < b`, `0` if `a == b`, `positive value` if `a > b`.
     */
    protected def compare(a: VisorFileCached, b: VisorFileCached): Int =
        // Checked first so a folder compared with itself yields 0 rather than ±1 from the
        // current-folder branches.
        if (a == b)
            0
        else if (a.file == mdl.folder)
            // The sign depends on column col's sort direction, so the current folder's position
            // stays tied to the direction the user chose.
            if (mdl.sortableTable().getModel.asInstanceOf[SortableTableModel].isColumnAscending(col)) -1 else 1
        else if (b.file == mdl.folder)
            if (mdl.sortableTable().getModel.asInstanceOf[SortableTableModel].isColumnAscending(col)) 1 else -1
        else if (a.isDirectory && !b.isDirectory)
            -1
        else if (!a.isDirectory && b.isDirectory)
            1
        else
            // Two directories or two files compare equal here, so their relative order is left to
            // the caller.
            0
}
