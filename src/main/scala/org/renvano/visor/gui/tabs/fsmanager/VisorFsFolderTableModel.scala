package org.renvano.visor.gui.tabs.fsmanager

import com.jidesoft.grid.SortableTableModel

import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.{VisorFileUtils, VisorFile, VisorFileCached}
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui._
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.fs.VisorFileOperation._
import org.renvano.visor.fs.search.{VisorSearchResult, VisorSearchResultState}

import javax.swing.{JTable, SwingConstants}
import java.awt.Component
import java.util.concurrent.atomic.AtomicBoolean

/**
 * File table model.
 *
 * @param initialFolder Initial folder.
 * @param initialHiddenFiles Initial flag to show hidden files.
 */
class VisorFsFolderTableModel(
    private[this] val initialFolder: VisorFile,
    private[this] val initialHiddenFiles: Boolean
) extends VisorFilterableTableModel {
    assert(initialFolder != null)

    /** Guard to lock this model for updates. */
    private[this] val busyGuard = new AtomicBoolean(false)

    /** Current folder.*/
    @volatile var folder: VisorFile = initialFolder

    /** Current cached files and folders. */
    @volatile var rows = Seq.empty[VisorFileCached]

    /** Whether renderers may use HTML. */
    @volatile var active: Boolean = false

    /**
      * Tries to lock this model for updates.
      *
      * @return `True` if locking succeeded and this model wasn't locked before.
      */
    def lock() = busyGuard.compareAndSet(false, true)

    /**
      * Unlock this model for updates.
      */
    def unlock() = busyGuard.set(false)

    /**
      * @return `True` if this model is locked.
      */
    def locked = busyGuard.get

    /**
      * @param col Column index in the model.
      * @return `True` if column could be dragged.
      */
    override def isColumnDraggable(col: Int) = col != 0

    /**
      * @param col Column index in the model.
      * @return `True` if column is resizable.
      */
    @impl override def isColumnResizable(col: Int) = col != 0

     /**
      * Gets columns count.
      */
    @impl def getColumnCount() = 5

    /**
      * @param col Column index.
      * @return Column name.
      */
    override def getColumnName(col: Int) = col match {
        case 0 => ""
        case 1 => "Name"
        case 2 => "Size"
        case 3 => "Date"
        case 4 => "Permissions"
    }

    /**
      * Index of main column.
      */
    override def mainColumn = 1

    /**
      * @param col Column index.
      * @return Column tooltip.
      */
    @impl def getToolTipText(col: Int) = col match {
        case 0 => ""
        case 1 => VisorGuiUtils.xmlElementToString(<html>File <b>Name</b>{SORT_TOOLTIP_HTML}</html>)
        case 2 => VisorGuiUtils.xmlElementToString(<html>File <b>Size</b>{SORT_TOOLTIP_HTML}</html>)
        case 3 => VisorGuiUtils.xmlElementToString(<html>File <b>Date</b>{SORT_TOOLTIP_HTML}</html>)
        case 4 => VisorGuiUtils.xmlElementToString(<html>File <b>Permissions</b>{SORT_TOOLTIP_HTML}</html>)
    }

    /**
      * @param col Column index in the model.
      * @return Columns width.
      */
    override def columnWidth(col: Int) = col match {
        case 0 => 24
        case 1 => 100
        case 2 => 70
        case 3 => 150
        case 4 => 100
    }

    /**
      * @param row Visual row index.
      * @return Text to filter by.
      */
    @impl override protected def textToFilter(row: Int) = {
        unfilteredValueAt(row, 1).toString
    }

    /**
      * Gets search result row filter array.
      *
      * @param row Visual row index.
      * @return Search result filter.
      */
    override protected def filterRow(row: Int) =
        if (rows(row).file == folder)
            Array[Int](-2)
        else
            super.filterRow(row)

    /**
      * @return Table data rows count.
      */
    @impl def unfilteredRowCount = rows.size

    /**
      * Gets unfiltered value wrapper for given cell.
      *
      * @param row Row index.
      * @param col Column index.
      * @return Value wrapper for given cell.
      */
    @impl def unfilteredValueAt(row: Int, col: Int): VisorFileWrapper[_] = {
        val fileCached = rows(row)

        col match {
            case 0 => FileTypeWrapper(fileCached)
            case 1 => FileNameWrapper(fileCached)
            case 2 => FileSizeWrapper(fileCached)
            case 3 => FileLastModifiedWrapper(fileCached)
            case 4 => FilePermissionsWrapper(fileCached)
        }
    }

    /**
      * @param row Visual row index.
      * @return Permission and mode info.
      */
    private[this] def mkPermissions(row: Int): (String, String, Option[GridGgfsMode]) = {
        val f = getFileAt(row)

        val mode = f.mode

        val s = mode match {
            case Some(m) => VisorGuiUtils.xmlElementToString(
                <html>
                    <b>Permissions</b> => {f.permissions}<br/>
                    <b>GGFS Mode</b> => {m}
                </html>
            )
            case None => VisorGuiUtils.xmlElementToString(<html><b>Permissions</b> => {f.permissions}</html>)
        }

        (f.permissions, VisorGuiUtils.arrow(s), mode)
    }

    /**
     * Gets renderer for given cell.
     *
     * @param col Visual column index.
     * @return Renderer.
     */
    @impl def cellRenderer(col: Int): VisorBlankEnabledRenderer = {
        val renderer =
            col match {
                case 0 =>
                    new VisorFsFileTypeIconRenderer(Some(() => active))

                case 1 =>
                    new VisorTextCellRenderer(
                        align = SwingConstants.LEFT,
                        isStyled = false,
                        valueMk = (v: Any) => {
                            v.toString.replaceAll("[\\x00\\x08\\x0B\\x0C\\x0E-\\x1F\\r]", "?")
                        },
                        tipMk = (w: AnyRef) => {
                            w match {
                                case f: FileNameWrapper =>
                                    if (folder.isInstanceOf[VisorSearchResult])
                                        f.src.path
                                    else
                                        w.toString
                                case _ => throw new IllegalArgumentException
                            }
                        },
                        highlight = (row: Int) => {
                            (subStringIndex(row)(0), filterLen)
                        },
                        active = Some(() => active)
                    )

                case 2 =>
                    new VisorTextCellRenderer(
                        align = SwingConstants.RIGHT,
                        tipMk = (data: AnyRef) => {
                            val file = data.asInstanceOf[FileSizeWrapper].src

                            if (file.isDirectory && file.totalSize.isEmpty)
                                VisorGuiUtils.xmlElementToString(<html>Press <b>Space</b> To Calculate Size</html>)
                            else
                                data.toString
                        },
                        active = Some(() => active)
                    )

                case 3 =>
                    new VisorTextCellRenderer(active = Some(() => active))

                case 4 =>
                    new VisorGgfsModeCellRenderer(o => mkPermissions(o), active = () => active)
            }

        new VisorBlankEnabledRenderer(renderer)
    }

    /**
     * Renderer that will check if search operation completed and has any results.
     *
     * @param src Real renderer.
     */
    class VisorBlankEnabledRenderer(src: VisorRenderer) extends VisorBaseCellRenderer {
        assert(src != null)

        setString("")

        /** @inheritdoc */
        def getTableCellRendererComponent(table: JTable, value: Any, isSelected: Boolean,
            hasFocus: Boolean, row: Int, col: Int): Component = {
            if (folder.isInstanceOf[VisorSearchResult] && col > 2 && row == 0) {
                setOddEvenRowBackground(table, this, row, isSelected)

                this
            }
            else
                src.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col)
        }

        /** @inheritdoc */
        override def toString(data: AnyRef) = src.toString(data)
    }

    /**
      * Gets file at given row.
      *
      * @param row Row index.
      * @return File at given row.
      */
    def getFileAt(row: Int): VisorFileCached = {
        assert(row >= 0)

        rows(actualRowAt(row))
    }

    /**
      * Finds row for given file.
      *
      * @param file File to find.
      * @return Found row or `-1` if none matching files found.
      */
    def rowFor(file: VisorFile): Int = {
        assert(file != null)

        for (row <- 0 until getRowCount)
            if (getFileAt(row).path == file.path)
                return row

        -1
    }

    /**
      * @return Current folder in this model.
      */
    def getCurrentFolder = folder

    /**
      * @return Current FS in this model.
      */
    def getCurrentFs = folder.fs

    /**
      * @return `True` if currently in search mode.
      */
    def isSearching = folder.isInstanceOf[VisorSearchResult] &&
        folder.asInstanceOf[VisorSearchResult].state == VisorSearchResultState.SEARCHING

    /**
     * Gets nearest valid folder starting with given.
     *
     * @param src Starting folder.
     * @return Either given folder or its closest ancestor.
     */
    @scala.annotation.tailrec
    private[this] def getNearestValidFolder(src: VisorFile): VisorFile = {
        if (src.exists)
            src
        else
            src.parent match {
                case Some(prn) => getNearestValidFolder(prn)
                case None => src.fs.root.file
            }
    }

    /**
     * Sets current visible folder with given hidden files flag.
     *
     * @param destFolder Folder to show.
     * @param hidden Whether or not hidden files should be shown.
     * @param suppress Whether or not errors should be suppressed.
     * @param updatePnl Call back to update panel.
     */
    def setCurrentFolder(
        destFolder: VisorFile,
        hidden: Boolean,
        suppress: Boolean = false,
        updatePnl: (VisorFile) => Unit = (_: VisorFile) => {}) {
        assert(destFolder != null)

        val prevFolder = folder
        val prevRows = rows

        def updateUI(newFolder: VisorFile, newRows: Seq[VisorFileCached]) {
            // All changes in the model should be done on the Event Dispatch Thread.
            VisorGuiUtils.eventQueue {
                folder = newFolder
                rows = newRows

                notifyTableDataChanged()

                // Scroll rows to visible.
                sortableTable.scrollRowToVisible(0)

                updatePnl(newFolder)
            }
        }

        def failedToNavigate(e: Exception, folder: VisorFile, files: Seq[VisorFileCached]) {
            VisorGuiUtils.edtInvokeAndWait {
                if (!suppress)
                    VisorMessageBox.omg(
                        sortableTable,
                        VisorFileUtils.errorMessage(
                            NAVIGATE,
                            destFolder.fs,
                            e,
                            VisorGuiUtils.shorten(destFolder.fullName)),
                        e
                    )

                updateUI(folder, files)
            }
        }

        // Sorted listing with directories first and the folder itself on top unless it is a root.
        def files(folder: VisorFile): Seq[VisorFileCached] = {
            val folderFiles = folder.listCached(false).toSeq.sortWith(
                (l, r) => {
                    if (l.isDirectory && !r.isDirectory)
                        true
                    else if (!l.isDirectory && r.isDirectory)
                        false
                    else
                        l.path.compareToIgnoreCase(r.path) < 0
                }).filter(file => hidden || !file.name.startsWith("."))

            if (folder.isRoot)
                folderFiles
            else
                Seq(folder.cached) ++ folderFiles
        }

        if (lock()) {
            VisorGuiUtils.spawn(() => {
                try {
                    destFolder match {
                        case s: VisorSearchResult =>
                            val targetFolder = s.cached

                            updateUI(targetFolder.file, Seq(targetFolder) ++ s.listCached(false).toSeq)
                        case _ =>
                            VisorGuiUtils.eventQueue {
                                // Clear the table before painting progress icon.
                                overlay.foreach(_.showIcon())

                                rows = Seq.empty[VisorFileCached]

                                fireTableDataChanged()
                            }

                            val targetFolder = getNearestValidFolder(destFolder)

                            // Get listing in the background.
                            updateUI(targetFolder, files(targetFolder))
                    }
                }
                catch {
                    case e: Exception =>
                        if (VisorFileUtils.checkAvailable(destFolder.fs))
                            failedToNavigate(e, prevFolder, prevRows)
                        else
                            failedToNavigate(e, VisorLocalFileSystem.home.file, files(VisorLocalFileSystem.home.file))
                }
                finally {
                    unlock()
                }
            })
        }
    }

    /**
      * Cleanup current model.
      */
    def cleanup() {
        rows = Seq.empty[VisorFileCached]
    }

    /**
      * Gets file object in a row.
      *
      * @param actualRow Actual row index in cached data table.
      * @return VisorFile object.
      */
    @impl def selectionKeyAt(actualRow: Int) = rows(actualRow).file

    /**
      * Wrapper for file/directory type column.
      */
    private case class FileTypeWrapper(src: VisorFileCached)
        extends VisorFileWrapper[FileTypeWrapper](0, VisorFsFolderTableModel.this) {
        def compareTo(other: FileTypeWrapper) = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) {
                val c = VisorFileTypeDictionary.fileType(src.name).compareTo(VisorFileTypeDictionary.fileType(dest.name))

                if (c != 0)
                    c
                else
                    VisorFileTypeDictionary.extension(src.name).compareTo(VisorFileTypeDictionary.extension(dest.name))
            }
            else
                c
        }
    }

    /**
      * Wrapper for file name column.
      */
    private case class FileNameWrapper(src: VisorFileCached)
        extends VisorFileWrapper[FileNameWrapper](1, VisorFsFolderTableModel.this) {
        @impl def compareTo(other: FileNameWrapper) = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0)
                src.path.compareToIgnoreCase(dest.path)
            else
                c
        }

        /** Override to string conversion. */
        override def toString: String = {
            val file = src.file

            file match {
                case _ if file == folder =>
                    folder match {
                        case s: VisorSearchResult =>
                            "Search %s: \"%s\". %d %s found."
                                .format(
                                    if (s.state == VisorSearchResultState.SEARCHING) "in progress" else s.state.toString.toLowerCase,
                                    s.name,
                                    s.foundFiles.size,
                                    if (s.foundFiles.size > 1) "items" else "item"
                                )
                        case _ => ".."
                    }
                case _ => file.name
            }
        }
    }

    /**
      * Wrapper for file size column.
      */
    private case class FileSizeWrapper(src: VisorFileCached)
        extends VisorFileWrapper[FileSizeWrapper](2, VisorFsFolderTableModel.this) {
        @impl def compareTo(other: FileSizeWrapper) = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) {
                // We should display the total folder size in table and sort by the same value.
                // Directories are compared by total size, files by length.
                if (src.isDirectory && dest.isDirectory)
                    java.lang.Long.compare(src.totalSize.getOrElse(-1L), dest.totalSize.getOrElse(-1L))
                else
                    src.length.compareTo(dest.length)
            }
            else
                c
        }

        /** Override to string conversion. */
        override def toString: String = {
            if (src.isDirectory) {
                val sz = src.totalSize

                sz match {
                    case Some(size) => VisorFormat.memory(size) + (if (src.dirSizeCalculated) "" else "…")
                    case None => if (src.isSymbolicLink) "<SML>" else "<DIR>"
                }
            }
            else
                VisorFormat.memory(src.length)
        }
    }

    /**
      * Wrapper for file last modified column.
      */
    private case class FileLastModifiedWrapper(src: VisorFileCached)
        extends VisorFileWrapper[FileLastModifiedWrapper](3, VisorFsFolderTableModel.this) {
        @impl def compareTo(other: FileLastModifiedWrapper) = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0)
                src.lastModified.compareTo(dest.lastModified)
            else
                c
        }

        /** Override to string conversion. */
        override def toString: String = if (src.lastModified < 0) "n/a" else VisorFormat.ymdhms(src.lastModified)
    }

    /**
      * Wrapper for file permissions column.
      */
    private case class FilePermissionsWrapper(src: VisorFileCached)
        extends VisorFileWrapper[FilePermissionsWrapper](4, VisorFsFolderTableModel.this) {
        @impl def compareTo(other: FilePermissionsWrapper) = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0)
                src.permissions.compareTo(dest.permissions)
            else
                c
        }

        /** Override to string conversion. */
        override def toString: String = src.permissions
    }
}

/**
  * Base class for comparable wrappers.
  *
  * @param col Column index in the model.
  * @param mdl Reference to model.
  */
abstract class VisorFileWrapper[T <: VisorFileWrapper[T]](col: Int, mdl: VisorFsFolderTableModel)
    extends Comparable[T] {

    /** Source file. */
    def src: VisorFileCached

    /**
     * Compare helper.
     *
     * @param a First file to compare.
     * @param b Second file to compare.
     * @return Compare result.
     */
    protected def compare(a: VisorFileCached, b: VisorFileCached): Int =
        if (a == b) 0
        else if (a.file == mdl.folder)
            if (mdl.sortableTable.getModel.asInstanceOf[SortableTableModel].isColumnAscending(col)) -1 else 1
        else if (b.file == mdl.folder)
            if (mdl.sortableTable.getModel.asInstanceOf[SortableTableModel].isColumnAscending(col)) 1 else -1
        else if (a.isDirectory && !b.isDirectory)
            -1
        else if (!a.isDirectory && b.isDirectory)
            1
        else 0
}
