/*
 * Base for the folder table's per-column cell values: compare keeps the current folder's row at
 * the top whatever the column's sort direction, then puts directories before files, and returns 0
 * so each subclass can break ties.
 */
package org.renvano.visor.gui.tabs.fsmanager

import com.jidesoft.grid.SortableTableModel
import org.renvano.visor.fs.VisorFileCached

/**
 * @param col Column index.
 * @param mdl Table model.
 */
abstract class Wrapper[T <: Wrapper[T]](col: Int, mdl: VisorFsFolderTableModel)
    extends Comparable[T] {
    def src: VisorFileCached

    /**
     * @param a First file to compare.
     * @param b Second file to compare.
     */
    protected def compare(a: VisorFileCached, b: VisorFileCached) =
        if (a == b)
            0
        else if (a.file == mdl.folder)
            // The sign flips with the column's direction, so the folder row still leads after a
            // descending sort.
            if (mdl.sortableTable.getModel.asInstanceOf[SortableTableModel].isColumnAscending(col)) -1 else 1
        else if (b.file == mdl.folder)
            if (mdl.sortableTable.getModel.asInstanceOf[SortableTableModel].isColumnAscending(col)) 1 else -1
        else if (a.isDirectory && !b.isDirectory)
            -1
        else if (!a.isDirectory && b.isDirectory)
            1
        else
            0
}
