package org.renvano.visor.gui.tabs.fsmanager

import org.renvano.visor.gui.common.renderers.{VisorFsFileTypeIconRenderer, VisorGgfsModeCellRenderer}

import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.SwingConstants
import javax.swing.table.TableCellRenderer
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs._
import org.renvano.visor.fs.search.{VisorSearchResult, VisorSearchResultState}
import org.renvano.visor.gui._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.msgbox.VisorMessageBox

import org.renvano.visor.fs.local.VisorLocalFileSystem

/**
 * Folder table model.
 *
 * @param initFolder Initial folder.
 * @param initHiddenFiles Initial view hidden files flag.
 */
class VisorFsFolderTableModel(initFolder: VisorFileCached, initHiddenFiles: Boolean) extends VisorFilterableTableModel {
    assert(initFolder != null)

    private[this] val busyGuard = new AtomicBoolean(false)

    @volatile var folder = initFolder
    @volatile var rows = Seq.empty[VisorFileCached]
    @volatile var active = false

    /**
     * Tries to lock the model's controller to prevent concurrent model modification.
     *
     * @return `True` if controller was locked, `false` if controller is already locked.
     */
    def lock() = busyGuard.compareAndSet(false, true)

    def unlock() { busyGuard.set(false) }

    def locked: Boolean = busyGuard.get

    /**
     * Returns `true` if this column can be dragged to change its location.
     * The file type column can't be dragged.
     *
     * @param col column to test.
     */
    override def isColumnDraggable(col: Int) = col != 0

    /**
     * Returns `true` if this column can be resized.
     * The file type column can't be resized.
     *
     * @param col column to test.
     */
    @impl override def isColumnResizable(col: Int) = col != 0

    /**
     * ${@inheritDoc}
     */
    @impl def getColumnCount(): Int = {
        5
    }

    /**
     * ${@inheritDoc}
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => ""
            case 1 => "Name"
            case 2 => "Size"
            case 3 => "Date"
            case 4 => "Permissions"
        }
    }

    /**
     * ${@inheritDoc}
     */
    override def mainColumn: Int = 1

    /**
     * ${@inheritDoc}
     */
    @impl def getToolTipText(col: Int): String = {
        col match {
            case 0 => ""
            case 1 =>
                    xmlElementToString(
                        <html>File <b>Name</b>{SORT_TOOLTIP_HTML}</html>
                    )
            case 2 =>
                    xmlElementToString(
                        <html>File <b>Size</b>{SORT_TOOLTIP_HTML}</html>
                    )
            case 3 =>
                    xmlElementToString(
                        <html>File <b>Date</b>{SORT_TOOLTIP_HTML}</html>
                    )
            case 4 =>
                    xmlElementToString(
                        <html>File <b>Permissions</b>{SORT_TOOLTIP_HTML}</html>
                    )
        }
    }

    /**
     * ${@inheritDoc}
     */
    override def columnWidth(col: Int): Int = {
        col match {
            case 0 => 24
            case 1 => 100
            case 2 => 70
            case 3 => 150
            case 4 => 100
        }
    }

    /**
     * ${@inheritDoc}
     */
    override def sortColumns: Seq[Int] =
        Seq(1)

    /**
     * ${@inheritDoc}
     */
    @impl protected def textToFilter(row: Int): String = {
        unfilteredValueAt(row, 1).toString
    }

    /**
     * ${@inheritDoc}
     */
    override protected def filterRow(row: Int): Array[Int] = {
        // The current folder row is never filtered out.
        if (folder.sameFile(rows(row)))
            Array(-2)
        else
            super.filterRow(row)
    }

    /**
     * ${@inheritDoc}
     */
    @impl def unfilteredRowCount: Int = {
        rows.size
    }

    /**
     * ${@inheritDoc}
     */
    @impl def unfilteredValueAt(row: Int, col: Int): VisorFileWrapper[_] = {
        // Unfiltered access.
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
     * Makes permissions string.
     *
     * @param row Row in sorted table.
     */
    private[this] def mkPermissions(row: Int): (String, String, Option[GridGgfsMode]) = {
        val f = fileAt(row)

        val mode = f.mode
        val s = f.permissions

        val s1 = mode match {
            case Some(m) =>
                xmlElementToString(
                    <html><b>Permissions</b> => {f.permissions}<br/><b>GGFS Mode</b> => {m}</html>
                )
            case None =>
                xmlElementToString(
                    <html><b>Permissions</b> => {f.permissions}</html>
                )
        }

        (s, arrow(s1), mode)
    }

    // Tells renderers whether the table is active.
    private val activeFunc =
        Some(() => {
            active
        })

    /**
     * ${@inheritDoc}
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorFsFileTypeIconRenderer(activeFunc)

            case 1 =>
                // File name column.
                new VisorTextCellRenderer(
                    alignment = SwingConstants.LEFT,
                    html = false,
                    filterSource = (row: Int) => (subStringIndex(row, 0), filterLen),
                    textFormat = (v: Any) => v.toString.replaceAll("""[\x00\x08\x0B\x0C\x0E-\x1F\r]""", "?"),
                    textValue = (data: Any) => data match {
                        case fnw: FileNameWrapper =>
                            val f = fnw.src

                            // Full name is used only for search results.
                            folder.file match {
                                case _: VisorSearchResult => f.fullName
                                case _ => fnw.toString
                            }

                        case _ =>
                            throw new IllegalArgumentException
                    },
                    selectionState = activeFunc
                )

            case 2 =>
                // File size column.
                new VisorTextCellRenderer(
                    monospaced = true,
                    textValue = (data: Any) => {
                        val file = data.asInstanceOf[FileSizeWrapper].src

                        if (file.isDirectory && file.totalSize.isEmpty)
                            xmlElementToString(
                                <html>Press <b>Space</b> To Calculate Folder Size</html>
                            )
                        else
                            xmlElementToString(
                                <html><b>{folderOrFile(file.isDirectory, bold = true)}Size</b> {"\u27af"} {data.toString}</html>
                            )
                    },
                    selectionState = activeFunc
                )

            case 3 =>
                new VisorTextCellRenderer(
                    selectionState = activeFunc
                )

            case 4 =>
                // Permissions column.
                new VisorGgfsModeCellRenderer(mkPermissions, selectionState = activeFunc)
        }
    }

    /**
     * @param row Row in sorted table.
     * @return File for specified row.
     */
    def fileAt(row: Int): VisorFileCached = {
        assert(row >= 0)

        rows(actualRowAt(row))
    }

    /**
     * Finds row for file.
     *
     * @param file File to find row for.
     * @return Sorted row index or `-1` if not found.
     */
    def rowFor(file: VisorFile): Int = {
        assert(file != null)

        for (row <- 0 until getRowCount) {
            if (fileAt(row).fullName == file.fullName)
                return row
        }

        -1
    }

    /**
     * @return Current folder.
     */
    def getCurrentFolder: VisorFileCached = {
        folder
    }

    /**
     * @return Current file system.
     */
    def getCurrentFs: VisorFileSystem = {
        folder.fs
    }

    /**
     * @return `True` if searching now.
     */
    def isSearching: Boolean = {
        folder.file match {
            case sf: VisorSearchResult =>
                sf.state == VisorSearchResultState.SEARCHING

            case _ => false
        }
    }

    /**
     * Gets nearest existing folder for given one by going up through its parents,
     * or file system root if none exists.
     *
     * @param src Source folder.
     */
    @scala.annotation.tailrec
    private[this] def getNearestValidFolder(src: VisorFile): VisorFile = {
        if (!src.exists)
            src.parent match {
                case Some(prn) => getNearestValidFolder(prn)
                case None => src.fs.root().file
            }
        else
            src
    }

    /**
     * Sets new current folder for table model.
     *
     * Folder content is loaded on a separate thread.
     *
     * @param destFolder Destination folder that should become current.
     * @param hidden Whether or not hidden files should be included into file list.
     * @param suppress If `true` do not show errors dialog.
     * @param updatePnl Path update callback.
     */
    def setCurrentFolder(
        destFolder: VisorFile,
        hidden: Boolean,
        suppress: Boolean = false,
        updatePnl: (VisorFile) => Unit = _ => ()) {
        assert(destFolder != null)

        /**
         * Update UI with new data.
         *
         * @param newFolder New folder to set.
         * @param newRows New model rows to set.
         */
        def updateUI(
            newFolder: VisorFileCached,
            newRows: Seq[VisorFileCached]) {
            eventQueue(() => {
                folder = newFolder
                rows = newRows

                notifyTableDataChanged()

                // Scroll to visible first row.
                sortableTable.scrollRowToVisible(0)

                updatePnl(newFolder.file)
            })
        }

        /**
         * `Failed navigate` event handler handles two cases:
         *  - Just recover table state before `setCurrentFolder` was called,
         *  - Show appropriate error dialog for the exception thrown.
         *
         * @param e Exception thrown.
         * @param folder Folder to show after the failure.
         * @param files Rows to show after the failure.
         */
        def failedToNavigate(
            e: Exception,
            folder: VisorFileCached,
            files: Seq[VisorFileCached]) {
            edtInvokeAndWait(() => {
                // Output errors on the UI thread.
                if (!suppress)
                    VisorMessageBox.omg(
                        sortableTable,
                        VisorFileUtils.errorMessage(VisorFileOperation.NAVIGATE, destFolder.fs, e, shorten(destFolder.fullName)),
                        e
                    )

                updateUI(folder, files)
            })
        }

        /**
         * Gets sorted collection of files for given folder.
         *
         * @param folder Folder to get files for.
         */
        def files(folder: VisorFileCached): Seq[VisorFileCached] = {
            val folderFiles = folder.listCached(false).toSeq
                .sortWith((l, r) => {
                // Folders always before files.
                if (l.isDirectory && !r.isDirectory)
                    true
                else {
                    if (!l.isDirectory && r.isDirectory)
                        false
                    else
                        l.path.compareToIgnoreCase(r.path) < 0
                }
            }).filter(f => hidden || !f.name.startsWith("."))

            if (folder.isRoot) folderFiles else Seq(folder) ++ folderFiles
        }

        // Save previous folder and rows to be able recover in case of error.
        val prevFolder = folder
        val prevRows = rows

        if (lock()) {
            spawn {
                try {
                    destFolder match {
                        case sf: VisorSearchResult =>
                            val tf = sf.cached

                            // Search results are shown as is, without sorting and filtering.
                            updateUI(tf, Seq(tf) ++ sf.listCached(false).toSeq)

                        case _ =>
                            eventQueue(() => {
                                overlay.foreach(_.showIcon())

                                // Clear table.
                                rows = Seq.empty

                                fireTableDataChanged()
                            })

                            val tf = getNearestValidFolder(destFolder).cached

                            if (!tf.sameFile(destFolder))
                                eventQueue(() => {
                                    VisorMessageBox.wtf(
                                        sortableTable,
                                        <html>
                                            <b>Failed to navigate to folder: {shorten(destFolder.fullName)}.</b><br/>
                                            This folder does not exist anymore.<br/>
                                            Visor will navigate to the nearest valid parent folder (if available)
                                                or HOME folder.
                                        </html>
                                    )
                                })

                            updateUI(tf, files(tf))
                    }
                }
                catch {
                    case e: Exception =>
                        if (VisorFileUtils.checkAvailable(destFolder.fs))
                            failedToNavigate(e, prevFolder, prevRows)
                        // Try to recover if last active fs is no longer available (by going home).
                        else
                            failedToNavigate(e, VisorLocalFileSystem.home,
                                files(VisorLocalFileSystem.home))
                }
                finally {
                    unlock()
                }
            }
        }
    }

    /**
     * Clean up all resources associated with this model.
     */
    def cleanup() {
        rows = Seq.empty
    }

    /**
     * ${@inheritDoc}
     */
    @impl def selectionKeyAt(actualRow: Int): VisorFile =
        rows(actualRow).file

    /**
     * Wrapper class for file type enabling sorting.
     *
     * @param src File type source.
     */
    private case class FileTypeWrapper(src: VisorFileCached)
        extends VisorFileWrapper[FileTypeWrapper](0, VisorFsFolderTableModel.this) {
        def compareTo(other: FileTypeWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) {
                val c1 = VisorFileTypeDictionary.fileType(src.name).compareTo(VisorFileTypeDictionary.fileType(dest.name))

                if (c1 != 0)
                    c1
                else
                    VisorFileTypeDictionary.extension(src.name).compareTo(VisorFileTypeDictionary.extension(dest.name))
            }
            else
                c
        }
    }

    /**
     * Wrapper class for file name enabling sorting.
     *
     * @param src File name source.
     */
    private case class FileNameWrapper(src: VisorFileCached)
        extends VisorFileWrapper[FileNameWrapper](1, VisorFsFolderTableModel.this) {
        @impl def compareTo(other: FileNameWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0)
                src.name.compareToIgnoreCase(dest.name)
            else
                c
        }

        override def toString(): String = {
            val file = src.file

            file match {
                case sf: VisorSearchResult =>
                    val s = sf.state match {
                        case VisorSearchResultState.SEARCHING => "in progress"
                        case VisorSearchResultState.COMPLETE => "completed"
                        case VisorSearchResultState.CANCELED => "canceled"
                        case VisorSearchResultState.FAILED => "failed"
                    }

                    // Don't take into account first '..' row.
                    val sz = getRowCount - 1

                    "Search %s: \"%s\". %d %s found.".format(s, sf.name, sz, plural(sz, "items", "item"))

                case _ =>
                    if (folder.sameFile(file)) ".." else file.name
            }
        }
    }

    /**
     * Wrapper class for file size enabling sorting.
     *
     * @param src File size source.
     */
    private case class FileSizeWrapper(src: VisorFileCached)
        extends VisorFileWrapper[FileSizeWrapper](2, VisorFsFolderTableModel.this) {
        @impl def compareTo(other: FileSizeWrapper): Int = {
            def dirSize(file: VisorFileCached) = if (file.dirSizeCalculated) file.totalSize.getOrElse(0L) else -1L

            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) dirSize(src).compareTo(dirSize(dest)) else c
        }

        override def toString(): String = {
            if (src.isDirectory)
                src.totalSize match {
                    case None =>
                        if (src.isSymbolicLink) "<SML>" else "<DIR>"

                    case Some(size) =>
                        VisorFormat.memory(size) + (if (!src.dirSizeCalculated) "\u2026" else "")
                }
            else
                VisorFormat.memory(src.length)
        }
    }

    /**
     * Wrapper class for last modified date enabling sorting.
     *
     * @param src File last modified date.
     */
    private case class FileLastModifiedWrapper(src: VisorFileCached)
        extends VisorFileWrapper[FileLastModifiedWrapper](3, VisorFsFolderTableModel.this) {
        @impl def compareTo(other: FileLastModifiedWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) src.lastModified.compareTo(dest.lastModified) else c
        }

        override def toString(): String = {
            if (src.lastModified < 0)
                "n/a"
            else
                src.file match {
                    case _: VisorSearchResult => ""
                    case _ => VisorFormat.ymdhms(src.lastModified)
                }
        }
    }

    /**
     * Wrapper class for files permissions enabling sorting.
     *
     * @param src File permissions source.
     */
    private case class FilePermissionsWrapper(src: VisorFileCached)
        extends VisorFileWrapper[FilePermissionsWrapper](4, VisorFsFolderTableModel.this) {
        @impl def compareTo(other: FilePermissionsWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) src.permissions.compareTo(dest.permissions) else c
        }

        override def toString(): String = {
            src.permissions
        }
    }
}
