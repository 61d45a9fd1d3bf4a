/*
 * Lists the contents of one folder as a sortable, filterable four-column table of name, size, date
 * and permissions. The rows are a volatile sequence of VisorFileCached entries. setCurrentFolder
 * rebuilds them on a spawned background thread, falls back to the nearest existing ancestor or the
 * local home folder when listing fails, and swaps the new rows in on the event queue. An atomic
 * busy flag lets only one folder switch run at a time. Each cell is a wrapper whose compareTo sets
 * the sort order: the current folder, shown as "..", stays first, directories come before files,
 * and the column's own key decides the rest.
 */
package org.renvano.visor.gui.tabs.fsmanager

import com.jidesoft.grid.SortableTableModel
import org.apache.hadoop.security.AccessControlException
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.common._
import org.renvano.grid.util.scala.impl
import org.jetbrains.annotations.Nullable
import javax.swing.table._
import org.renvano.visor.fs._
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.gui.model.VisorGuiModel
import java.io.IOException
import org.renvano.visor.gui.VisorGuiUtils.{eventQueue, spawn, edtInvokeAndWait}
import org.renvano.visor.gui.log.VisorLogger._
import org.renvano.visor.fs.VisorFileProtocol._
import org.renvano.visor.fs.hadoop.{hadoop, VisorHadoopFileSystem}
import java.util.concurrent.atomic.AtomicBoolean
import org.renvano.visor.gui.common.renderers.VisorTextRenderer
import org.renvano.visor.gui.VisorFormat._

/**
 * GUI table model for Folder panel.
 * 
 * @param initialFolder The initial value for current folder.
 * @param initialHiddenFiles The initial value for whether hidden files should be shown or not.
 */
class VisorFolderTableModel(
    initialFolder: VisorFile,
    initialHiddenFiles: Boolean
) extends VisorFilterableTableModel {
    // Precondition: there is no null start folder, because folder is read without checks by the
    // wrappers and getCurrentFolder.
    assert(initialFolder != null)

    /** Atomic guard. */
    private[this] val busyGuard = new AtomicBoolean(false)

    /**
     * When None, every busy-icon and empty-message call is skipped.
     */
    @volatile var overlay: Option[VisorOverlayBusyMessage[_]] = None

    /**
     * Holds the folder whose listing is in rows. The wrappers compare entries with it by equality
     * to find the row shown as "..".
     */
    @volatile private[this] var folder = initialFolder
    /**
     * The unfiltered rows in load order. The whole sequence is replaced rather than changed in
     * place, so a reader on another thread sees either the old list or the new one.
     */
    @volatile private[this] var rows = Seq.empty[VisorFileCached]

    /**
      * Attempts to lock this model. 
      *
      * @return `True` if this model was not locked before call. `False` if this model was not
      *          unlocked at the time of this call.
      */
    def lock(): Boolean = {
        // Only the caller that flips false to true gets true, so two concurrent callers can never
        // both win.
        busyGuard.compareAndSet(false, true)
    }

    /**
      * Unlocks this model.
      */
    def unlock() {
        // Clears the flag without checking which caller set it.
        busyGuard.set(false)
    }

    /**
      * Whether or not this model is locked.
      */
    def locked: Boolean = {
        busyGuard.get()
    }

    /**
     * Folder table columns are draggable.
     */
    @impl def isColumnDraggable(col: Int) = true

    /**
     * Makes column sortable.
     */
    @impl def isColumnSortable(col: Int) = true

    /**
     * Gets number of columns.
     */
    @impl def getColumnCount() = 4

    /**
     * Gets column name.
     *
     * @param col Column index.
     * @return Name of column.
     */
    override def getColumnName(col: Int) = col match {
        case 0 => "Name"
        case 1 => "Size"
        case 2 => "Date"
        case 3 => "Permissions"
    }
    
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => "<html>File <b>Name</b>" + SORT_TOOLTIP
        case 1 => "<html>File <b>Size</b>" + SORT_TOOLTIP
        case 2 => "<html>File <b>Date</b>" + SORT_TOOLTIP
        case 3 => "<html>File <b>Permissions</b>" + SORT_TOOLTIP
    }

    override def columnWidth(col: Int): Int = col match {
        case 0 => 280
        case 1 => 70
        case 2 => 150
        case 3 => 100
    }

    /**
     * Filters on the column 0 text, which is the file name, or ".." for the current folder.
     */
    @impl protected def textToFilter(row: Int): String = unfilteredValueAt(row, 0).toString

    /**
     * Overridden since the First row - the `back` folder - should always pass the filter.
     *
     * @param row Row index to filter.
     * @return filtering result.
     */
    override protected def filterRow(row: Int): Array[Int] = {
        // The ".." row skips the parent's substring match and returns a fixed marker array
        // instead.
        if (textToFilter(row) == "..")
            Array(-2)
        else
            super.filterRow(row)
    }

    /**
     * Gets number of rows.
     */
    @impl def unfilteredRowCount = rows.size
    
    /**
     * Removes all listeners. 
     */
    @impl def removeListeners() {}

    /**
     * Gets value for cell at specified row and column.
     *
     * @param row Row index.
     * @param col Column index.
     * @return Cell value.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        // Here row indexes the unfiltered rows. A new wrapper is built on each call, so sorting
        // reads the current rows and folder.
        val file = rows(row)
        
        col match {
            case 0 => new FileNameWrapper(file)
            case 1 => new FileSizeWrapper(file)
            case 2 => new FileLastModifiedWrapper(file)
            case 3 => new FilePermissionsWrapper(file)
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer =
        // For the name column, hlFun gives each row the start of its first filter match and the
        // filter length, so the renderer can highlight the matched text.
        if (col == 0)
            new VisorTextRenderer(2, hlFun = row => (subStringIndex(row)(0), filterLen))
        else
            new VisorTextRenderer
    
    override def filter(@Nullable filter: String) {
        super.filter(filter)
        
        // Once filtering leaves no visible rows, the overlay shows its empty message; otherwise it
        // is cleared.
        overlay.foreach(_.showMessage(getRowCount == 0))
    }

    /**
      * Gets item at specified row from model.
      *
      * @param row Row in tables model.
      * @return Item for specified row.
      */
    def getFileAt(row: Int): VisorFileCached = {
        assert(row >= 0)

        // actualRowAt maps a view row, after filtering and sorting, to its index in rows.
        rows(actualRowAt(row))
    }

    /**
      * Gets row for given `file` or `-1` if this model does not contain such file.
      * 
      * @param file File to get row for.
      */
    def rowFor(file: VisorFile): Int = {
        assert(file != null)

        // A linear scan by path over the visible rows, so a file hidden by the filter yields -1.
        for (row <- 0 until getRowCount)
            if (getFileAt(row).file.path == file.path)
                return row

        -1
    }

    def getCurrentFolder: VisorFile = folder

    /**
     * Gets the nearest valid folder starting with specified.
     *
     * @param src Folder to check.
     * @return Either valid folder or local home folder.
     */
    private[this] def getNearestValidFolder(src: VisorFile): VisorFile = {
        // Any exception from the existence check is treated as a broken connection. It is logged,
        // an IOException also disconnects HDFS or refreshes GGFS, and the local home folder is
        // returned.
        val valid = try
            src.exists
        catch {
            case e: Exception =>
                omg("Detected communication problems with " + src.fs.fullName, e)

                e match {
                    case _: IOException =>
                        src.fs.protocol match {
                            case HDFS => hadoop.disconnect(src.fs.asInstanceOf[VisorHadoopFileSystem])
                            case GGFS => VisorGuiModel.cindy.refreshNow()
                            case _ => // No-op.
                        }
                    case _ =>
                        // No-op.
                }

                return VisorLocalFileSystem.home
        }

        // A missing folder climbs one level per recursion. For example, if /a/b/c is missing but
        // /a/b exists, the result is /a/b. A missing root with no parent ends at the local home
        // folder.
        if (valid)
            src
        else
            src.parent match {
                case Some(parent) => getNearestValidFolder(parent)
                case None => VisorLocalFileSystem.home
            }
    }

    /**
     * Set current folder.
     *
     * @param destFolder Value of current folder to set.
     * @param hidden Whether hidden files should be included or not.
     * @param updatePnl Function to execute after folder will be set.
     */
    def setCurrentFolder(
        destFolder: VisorFile,
        hidden: Boolean,
        updatePnl: (VisorFile) => Unit) {
        assert(destFolder != null)

        def setCurrentFolder0(
            aFolder: VisorFile,
            showHidden: Boolean,
            updatePnl0: (VisorFile) => Unit
        ) {
            // Throws exception in case of error.
            val targetFolder = getNearestValidFolder(aFolder)

            // Get files and sort them.
            val folderFiles = targetFolder.list().toSeq.sortWith((l, r) => {
                if (l.isDirectory && !r.isDirectory)
                    true
                else if (!l.isDirectory && r.isDirectory)
                    false
                else
                    l.path.compareToIgnoreCase(r.path) < 0
            })

            // Construct full set of files for current folder.
            val files = if (targetFolder.isRoot)
                folderFiles
            else
                Seq(targetFolder) ++ folderFiles

            // Filter hidden files if needed.
            val data = files.filter(f => showHidden || !f.name.startsWith(".")).map(_.cached())

            // Update model on Event Dispatch thread.
            eventQueue {
                folder = targetFolder
                rows = data

                // The filter indexes must be rebuilt from the new rows before the change event
                // fires. Otherwise the view would map rows through indexes built for the old list.
                updateFilterIndexes()
                fireTableDataChanged()

                // Update UI.
                sortableTable.scrollRowToVisible(0)

                updatePnl0(targetFolder)
            }
        }

        // If another switch already holds the lock, this call does nothing, and updatePnl is never
        // invoked.
        if (lock())
            spawn {
                // Blocks until the busy icon is visible, so the GUI is covered before any slow
                // file-system call starts.
                edtInvokeAndWait {
                    // Show overlay now (if was not enabled) to block GUI.
                    overlay.foreach(_.showIcon())
                }

                try {
                    // A destination that is not a directory loads nothing, but the finally block
                    // still unlocks and updates the overlay.
                    if (destFolder.isDirectory) {
                        // Show table as blinking while switching folder.
                        eventQueue {
                            // Empties the table first, so it visibly blanks while the new listing
                            // loads.
                            rows = Seq.empty
                            updateFilterIndexes()
                            fireTableDataChanged()
                        }

                        setCurrentFolder0(destFolder, hidden, updatePnl)
                    }
                }
                catch {
                    // Without read access, the switch retries from the nearest valid folder. An
                    // exception thrown by a fallback load leaves this block, but the finally block
                    // still runs.
                    case _: AccessControlException =>
                        setCurrentFolder0(getNearestValidFolder(destFolder), hidden, updatePnl)

                    case _: IOException =>
                        // IOException assumed as problem with target file system, so we try to
                        // switch folder to local file system.
                        destFolder.fs.protocol match {
                            case HDFS => hadoop.disconnect(destFolder.fs.asInstanceOf[VisorHadoopFileSystem])
                            case GGFS => VisorGuiModel.cindy.refreshNow()
                            case _ => // No-op.
                        }

                        setCurrentFolder0(VisorLocalFileSystem.home, hidden, updatePnl)

                    // Covers other failures, such as a bad path, by falling back to the nearest
                    // valid folder.
                    case _: Exception =>
                        // Try to recover current folder in case of wrong path.
                        setCurrentFolder0(getNearestValidFolder(destFolder), hidden, updatePnl)
                }
                finally {
                    // Unlocks before the overlay update is queued, so a new switch can start as
                    // soon as this one finishes.
                    unlock()

                    VisorGuiModel.cindy.refreshNow()

                    // Turn off overlay in any way.
                    eventQueue {
                        overlay.foreach(_.showMessage(getRowCount == 0))
                    }
                }
            }
    }

    def cleanup() {
        // Drops the rows and leaves folder unchanged.
        rows = Seq.empty
    }

    /**
     * Base wrapper to specialize comparison logic.
     */
    private abstract class Wrapper[T](col: Int) extends Comparable[T] {
        /**
         * Pins the current folder row first in either direction. It returns -1 when the column
         * sorts ascending and 1 when descending, so after the table reverses the order the row is
         * still on top. Otherwise, directories precede files, and a result of 0 leaves the
         * decision to the column key.
         */
        protected def compare(a: VisorFileCached, b: VisorFileCached): Int = {
            if (a.file == folder && b.file != folder) {
                if (sortableTable.getModel.asInstanceOf[SortableTableModel].isColumnAscending(col)) -1 else 1
            }
            else if (b.file == folder && a.file != folder) {
                if (sortableTable.getModel.asInstanceOf[SortableTableModel].isColumnAscending(col)) 1 else -1
            }
            else if (a.isDirectory && !b.isDirectory)
                -1
            else if (!a.isDirectory && b.isDirectory)
                1
            else
                0
        }
    }

    /**
     * Base class for sorting according to file name.
     *
     * @param src Source file.
     */
    private class FileNameWrapper(val src: VisorFileCached) extends Wrapper[FileNameWrapper](0) {
        @impl def compareTo(other: FileNameWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0)
                // When the base comparison ties, the path breaks the tie, ignoring case.
                src.file.path.compareToIgnoreCase(dest.file.path)
            else
                c
        }

        override def toString: String =
            if (src.file == folder)
                ".." // Replace current folder with '..'
            else
                src.file.name
    }

    /**
     * Utility class for sorting according to file size.
     *
     * @param src Source file.
     */
    private class FileSizeWrapper(val src: VisorFileCached) extends Wrapper[FileSizeWrapper](1) {
        @impl def compareTo(other: FileSizeWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0)
                // Two directories show "<DIR>" rather than a size, so they sort by path. Two files
                // sort by length, and a mixed pair was already decided by compare.
                if (src.isDirectory && dest.isDirectory)
                    src.file.path.compareToIgnoreCase(dest.file.path)
                else
                    long2Long(src.length()).compareTo(dest.length())
            else
                c
        }

        override def toString: String = {
            if (src.isDirectory)
                "<DIR>"
            else
                // kbMbGb formats the byte length for display.
                kbMbGb(src.length())
        }
    }

    /**
     * Utility class for sorting according to file last modified timestamp.
     *
     * @param src Source file.
     */
    private class FileLastModifiedWrapper(val src: VisorFileCached)  extends Wrapper[FileLastModifiedWrapper](2) {
        @impl def compareTo(other: FileLastModifiedWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0)
                // Ties are ordered by raw lastModified value.
                long2Long(src.lastModified).compareTo(dest.lastModified)
            else
                c
        }

        override def toString: String = {
            // A negative timestamp displays as "n/a".
            if (src.lastModified() < 0)
                "n/a"
            else
                ymdhms(src.lastModified())
        }
    }

    /**
     * Utility class for sorting according to file permissions.
     *
     * @param src Source file.
     */
    private class FilePermissionsWrapper(val src: VisorFileCached)  extends Wrapper[FilePermissionsWrapper](3) {
        @impl def compareTo(other: FilePermissionsWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0)
                // Permission strings compare lexicographically as text.
                src.permissions.compareTo(dest.permissions)
            else
                c
        }

        override def toString: String = src.permissions
    }
}
