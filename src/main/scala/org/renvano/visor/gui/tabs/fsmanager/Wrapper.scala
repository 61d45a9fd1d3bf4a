package org.renvano.visor.gui.tabs.fsmanager

import com.jidesoft.grid.SortableTableModel
import org.renvano.visor.fs.VisorFileCached

/**
 * Comparable wrapper for file system entries shown in folder table.
 */
abstract class Wrapper[T <: Wrapper[T]](col: Int, mdl: VisorFsFolderTableModel) extends Comparable[T] {
    def src: VisorFileCached

    /**
     * Ranks the current folder first, then directories before files; two entries of the same kind
     * compare as 0.
     */
    protected def compare(a: VisorFileCached, b: VisorFileCached): Int = {
        if (a == b)
            0
        // Show upper folder at the top on ascending sort.
        // Note that in this case we inverse order of column.
        else if (a.file == mdl.folder)
            // The sign follows the column's direction, so the current folder stays on top after an
            // ascending or descending sort.
            if (mdl.sortableTable.getModel.asInstanceOf[SortableTableModel].isColumnAscending(col)) -1 else 1
        else if (b.file == mdl.folder)
            if (mdl.sortableTable.getModel.asInstanceOf[SortableTableModel].isColumnAscending(col)) 1 else -1
        // Otherwise, put directories before files.
        else if (a.isDirectory && !b.isDirectory)
            -1
        else if (!a.isDirectory && b.isDirectory)
            1
        else
            0
    }
}
