package org.renvano.visor.gui.tabs.fsmanager

import java.io.IOException
import java.nio.file.AccessDeniedException
import java.util.concurrent.atomic._
import javax.swing.JTable
import javax.swing.table.TableCellRenderer

import org.apache.hadoop.security.AccessControlException
import org.renvano.grid.ggfs._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs._
import org.renvano.visor.fs.hadoop._
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.fs.search.VisorSearchResult
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.{VisorFileTypeDictionary, VisorFormat, VisorGuiUtils}

import scala.annotation.tailrec
import scala.collection.Seq

/**
 * Visor file manager folder content table model.
 *
 * @param initialFolder Initial folder.
 * @param initialHiddenFiles `True` if hidden files should be shown.
 */
class VisorFsFolderTableModel(
    initialFolder: VisorFile,
    initialHiddenFiles: Boolean
) extends VisorFilterableTableModel {
    assert(initialFolder != null)

    /** Internal states. */
    private[this] val busyGuard = new AtomicBoolean(false)

    /** Current folder. */
    @volatile var folder: VisorFile = initialFolder

    /** Data rows. */
    @volatile var rows: Seq[VisorFileCached] = Seq.empty

    @volatile var active: Boolean = false

    /**
     * Locks this table model.
     */
    def lock(): Boolean = {
        busyGuard.compareAndSet(false, true)
    }

    /**
     * Tries to unlock this table model.
     */
    def unlock() {
        busyGuard.set(false)
    }

    /**
     * Check if table model is busy (locked).
     */
    def locked: Boolean = {
        busyGuard.get
    }

    /**
     * { @inheritdoc}
     */
    @impl def isColumnDraggable(col: Int): Boolean = {
         col != 0 // First column is fixed.
    }

    /**
     * { @inheritdoc}
     */
    @impl def isColumnSortable(col: Int): Boolean = {
        true
    }

    /**
     * { @inheritdoc}
     */
    @impl override def isColumnResizable(col: Int): Boolean = {
        col != 0 // First column is fixed.
    }

    /**
     * { @inheritdoc}
     */
    @impl def getColumnCount(): Int = {
        5
    }

    /**
     * { @inheritdoc}
     */
    override def getColumnName(col: Int): String = col match {
        case 0 => ""
        case 1 => "Name"
        case 2 => "Size"
        case 3 => "Date"
        case 4 => "Permissions"
    }

    /**
     * { @inheritdoc}
     */
    override def mainColumn: Int = {
        1 // Column "Name".
    }

    /**
     * { @inheritdoc}
     */
    @impl def getToolTipText(col: Int): String = col match {
        case 0 => ""
        case 1 => "<html>File <b>Name</b>" + SORT_TOOLTIP
        case 2 => "<html>File <b>Size</b>" + SORT_TOOLTIP
        case 3 => "<html>File <b>Date</b>" + SORT_TOOLTIP
        case 4 => "<html>File <b>Permissions</b>" + SORT_TOOLTIP
    }

    /**
     * { @inheritdoc}
     */
    override def columnWidth(col: Int): Int = col match {
        case 0 => 24
        case 1 => 100
        case 2 => 70
        case 3 => 150
        case 4 => 100
    }

    /**
     * { @inheritdoc}
     */
    @impl protected def textToFilter(row: Int): String = {
        unfilteredValueAt(row, 1).toString
    }

    /**
     * { @inheritdoc}
     */
    override protected def filterRow(row: Int): Array[Int] = {
        // Special marker for the current folder row.
        if (rows(row).file == folder)
            Array(-2)
        else
            super.filterRow(row)
    }

    /**
     * { @inheritdoc}
     */
    @impl def unfilteredRowCount: Int = {
        rows.size
    }

    /**
     * { @inheritdoc}
     */
    @impl def removeListeners() {
        // No-op.
    }

    /**
     * { @inheritdoc}
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Wrapper[_] = {
        val fileCached = rows(row)

        col match {
            case 0 => FileTypeWrapper(fileCached)
            case 1 => FileNameWrapper(fileCached)
            case 2 => FileSizeWrapper(fileCached)
            case 3 => FileLastModifiedWrapper(fileCached)
            case 4 => FilePermissionsWrapper(fileCached)
        }
    }

    private[this] def mkPermissions(row: Int): (String, String, Option[GridGgfsMode]) = {
        val f = getFileAt(row)

        val mode = f.mode

        val tip = mode match {
            case Some(ggfsMode) =>
                <html><b>Permissions</b> => { f.permissions }<br/><b>GGFS Mode</b> => { ggfsMode }</html>

            case None =>
                <html><b>Permissions</b> => { f.permissions }</html>
        }

        (f.permissions, VisorGuiUtils.arrow(VisorGuiUtils.xmlElementToString(tip)), mode)
    }

    /**
     * { @inheritdoc}
     */
    @impl def cellRenderer(col: Int): VisorBlankEnabledRenderer = new VisorBlankEnabledRenderer(
        col match {
            case 0 => new VisorFsFileTypeIconRenderer(
                active = () => active
            )

            case 1 => new VisorTextCellRenderer(
                align = 2,
                valueMk = (o: AnyRef) => o.toString.replaceAll("[\\x00\\x08\\x0B\\x0C\\x0E-\\x1F\\r]", "?"),
                tipMk = (w: AnyRef) => w match {
                    case w: FileNameWrapper =>
                        if (folder.isInstanceOf[VisorSearchResult])
                            w.src.file.path
                        else
                            w.toString()

                    case _ => throw new IllegalArgumentException
                },
                isStyled = false,
                highlight = (row: Int) => (subStringIndex(row)(0), filterLen),
                active = () => active
            )

            case 2 => new VisorTextCellRenderer(
                tipMk = (data: AnyRef) =>  {
                    val file = data.asInstanceOf[FileSizeWrapper].src

                    if (file.isDirectory && file.totalSize.isEmpty) {
                        VisorGuiUtils.xmlElementToString(<html>Press <b>Space</b> To Calculate Size</html>)
                    }
                    else
                        data.toString
                },
                isTipEscaped = false,
                active = () => active
            )

            case 3 => new VisorTextCellRenderer(
                active = () => active
            )

            case 4 => new VisorGgfsModeCellRenderer(
                mkValue = mkPermissions,
                active = () => active
            )
        }
    )

    /**
     * @param row Row index.
     */
    def getFileAt(row: Int): VisorFileCached = {
        assert(row >= 0)

        rows(actualRowAt(row))
    }

    /**
     * @param file File to lookup row for.
     * @return `-1` if file isn't found in current folder.
     */
    def rowFor(file: VisorFile): Int = {
        assert(file != null)

        (0 until getRowCount).find(getFileAt(_).file.path == file.path) match {
            case Some(row) => row
            case None => -1
        }
    }

    /**
     * @return Current folder.
     */
    def getCurrentFolder: VisorFile = {
        folder
    }

    /**
     * @return `True` when searching.
     */
    def isSearching: Boolean = {
        folder match {
            case s: VisorSearchResult => !s.searchCompleted
            case _ => false
        }
    }

    /**
     * @param src Folder to start from.
     */
    @tailrec private[this] def getNearestValidFolder(src: VisorFile): VisorFile = {
        val valid =
            try
                src.exists
            catch {
                case e: Exception =>
                    VisorLogger.omg("Detected communication problems with " + src.fs.fullName, e)

                    if (e.isInstanceOf[IOException])
                        src.fs.protocol match {
                            case VisorFileProtocol.HDFS =>
                                VisorHadoopFileSystem.disconnect(src.fs.asInstanceOf[VisorHadoopFileSystem])
                            case VisorFileProtocol.GGFS =>
                                VisorGgfsFileSystem.disconnect(src.fs.asInstanceOf[VisorGgfsFileSystem])
                            case _ => // No-op.
                        }

                    return VisorLocalFileSystem.home
            }

        if (valid)
            src
        else
            src.parent match {
                case Some(p) => getNearestValidFolder(p)
                case None => VisorLocalFileSystem.home
            }
    }

    /**
     * @param destFolder Folder to navigate to.
     * @param hidden Whether or not to show hidden files.
     * @param updatePnl Update function.
     */
    def setCurrentFolder(
        destFolder: VisorFile,
        hidden: Boolean,
        updatePnl: (VisorFile) => Unit = (_: VisorFile) => {}
    ) {
        assert(destFolder != null)

        val prevFolder = folder
        val prevRows = rows

        if (lock())
            VisorGuiUtils.spawn(() => {
                if (!destFolder.isInstanceOf[VisorSearchResult])
                    VisorGuiUtils.edtInvokeAndWait(overlay.foreach(_.showIcon()))

                val targetFolder = getNearestValidFolder(destFolder)

                /**
                 * @param aFolder Folder to navigate to.
                 * @param eo Error if any.
                 */
                def setCurrentFolder0(aFolder: VisorFile, eo: Option[Exception]) {
                    eo.foreach(e => VisorGuiUtils.edtInvokeAndWait(VisorMessageBox.omg(null, "Failed to navigate to a folder", e)))

                    val targetFolder = getNearestValidFolder(aFolder)

                    def updateUI(newFolder: VisorFile, newRows: Seq[VisorFileCached]) {
                        VisorGuiUtils.eventQueue {
                            folder = newFolder
                            rows = newRows

                            fireTableDataChanged(showOverlay = true)

                            sortableTable.scrollRowToVisible(0)

                            updatePnl(newFolder)
                        }
                    }

                    try {
                        val folderFiles = {
                            if (targetFolder.isInstanceOf[VisorSearchResult])
                                targetFolder.list(suppress = false).toSeq
                            else
                                targetFolder.list(suppress = false).toSeq.sortWith((l, r) =>
                                    if (l.isDirectory && !r.isDirectory)
                                        true
                                    else if (!l.isDirectory && r.isDirectory)
                                        false
                                    else
                                        l.file.path.compareToIgnoreCase(r.file.path) < 0
                                )
                        }

                        val files = if (targetFolder.isRoot)
                            folderFiles
                        else
                            Seq(targetFolder.cached) ++ folderFiles

                        updateUI(
                            targetFolder,
                            files.filter(f => {
                                val file = f.file

                                hidden || !file.name.startsWith(".")
                            })
                        )
                    }
                    catch {
                        case ace: AccessControlException =>
                            failedToNavigate("Access denied.", ace)

                        case ade: AccessDeniedException =>
                            failedToNavigate("Access denied.", ade)
                    }

                    /**
                     * @param msg Error message.
                     * @param e Error.
                     */
                    def failedToNavigate(msg: String, e: Exception) {
                        VisorGuiUtils.edtInvokeAndWait {
                            VisorMessageBox.omg(null,
                                <span><b>Failed to navigate to folder: { destFolder.name }</b><br/>
                    { msg }</span>,
                                e
                            )

                            updateUI(prevFolder, prevRows)
                        }
                    }
                }

                try
                    if (targetFolder.isDirectory) {
                        VisorGuiUtils.eventQueue {
                            rows = Seq.empty

                            fireTableDataChanged(showOverlay = false)
                        }

                        setCurrentFolder0(targetFolder, None)
                    }
                catch {
                    case e: IOException =>
                        targetFolder.fs.protocol match {
                            case VisorFileProtocol.HDFS =>
                                VisorHadoopFileSystem.disconnect(targetFolder.fs.asInstanceOf[VisorHadoopFileSystem])
                            case VisorFileProtocol.GGFS =>
                                VisorGgfsFileSystem.disconnect(targetFolder.fs.asInstanceOf[VisorGgfsFileSystem])
                            case _ => // No-op.
                        }

                        setCurrentFolder0(VisorLocalFileSystem.home, Some(e))

                    case e: Exception =>
                        setCurrentFolder0(getNearestValidFolder(targetFolder), Some(e))
                }
                finally {
                    unlock()

                    VisorGuiModel.cindy.refreshNow()
                }
            })
    }

    /**
     * Clears table.
     */
    def cleanup() {
        rows = Seq.empty
    }

    /**
     * @param src Target renderer.
     */
    class VisorBlankEnabledRenderer(src: TableCellRenderer) extends VisorBaseCellRenderer with VisorOddEvenRendered {
        setString("")

        def getTableCellRendererComponent(table: JTable, value: Any,
            isSelected: Boolean, hasFocus: Boolean, row: Int, col: Int) = {
            // Disable rendering of values in row #0 for columns with index > 2.
            // We do it since size, permissions and date props can'not be shown for file in search results view.
            if (folder.isInstanceOf[VisorSearchResult] && col > 2 && row == 0) {
                setOddEvenRowBackground(this, row, isSelected)

                this
            }
            else
                src.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, col)
        }
    }

    /**
     * @param src File wrapper.
     */
    private case class FileTypeWrapper(src: VisorFileCached)
        extends Wrapper[FileTypeWrapper](0, VisorFsFolderTableModel.this) {
        def compareTo(other: FileTypeWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) {
                val c = VisorFileTypeDictionary.fileType(src.file.name).compareTo(
                    VisorFileTypeDictionary.fileType(dest.file.name))

                if (c != 0)
                    c
                else
                    VisorFileTypeDictionary.extension(src.file.name).compareTo(
                        VisorFileTypeDictionary.extension(dest.file.name))
            }
            else
                c
        }
    }

    /**
     * @param src File wrapper.
     */
    private case class FileNameWrapper(src: VisorFileCached)
        extends Wrapper[FileNameWrapper](1, VisorFsFolderTableModel.this) {
        /**
         * { @inheritdoc}
         */
        @impl def compareTo(other: FileNameWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) src.file.path.compareToIgnoreCase(dest.file.path) else c
        }

        /**
         * { @inheritdoc}
         */
        override def toString(): String = {
            val file = src.file

            if (file == folder) {
                folder match {
                    case r: VisorSearchResult =>
                        "Search %s: \"%s\". %d items found.".format(
                            if (r.searchCompleted) "completed" else "in progress",
                            r.name,
                            r.foundFiles.length
                        )

                    case _ => ".." // It means that we in subfolder and .. is selected file.
                }
            }
            else
                file.name
        }
    }

    /**
     * File size wrapper.
     *
     * @param src File wrapper.
     */
    private case class FileSizeWrapper(src: VisorFileCached)
        extends Wrapper[FileSizeWrapper](2, VisorFsFolderTableModel.this) {
        @impl def compareTo(other: FileSizeWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0)
                if (src.isDirectory && dest.isDirectory)
                    src.totalSize.getOrElse(-1L).compareTo(dest.totalSize.getOrElse(-1L))
                else
                    src.length.compareTo(dest.length)
            else
                c
        }

        override def toString(): String =
            if (src.isDirectory)
                src.totalSize match {
                    case None => if (src.isSymbolicLink) "<SML>" else "<DIR>"

                    case Some(size) => VisorFormat.kbMbGb(size) + (if (src.dirSizeCalculated) "" else "\u2026")
                }
            else
                VisorFormat.kbMbGb(src.length)
    }

    /**
     * File last modified wrapper.
     *
     * @param src File wrapper.
     */
    private case class FileLastModifiedWrapper(src: VisorFileCached)
        extends Wrapper[FileLastModifiedWrapper](3, VisorFsFolderTableModel.this) {
        @impl def compareTo(other: FileLastModifiedWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) src.lastModified.compareTo(dest.lastModified) else c
        }

        /**
         * { @inheritdoc}
         */
        override def toString(): String =
            if (src.lastModified < 0L) "n/a" else VisorFormat.ymdhms(src.lastModified)
    }

    /**
     * @param src File wrapper.
     */
    private case class FilePermissionsWrapper(src: VisorFileCached)
        extends Wrapper[FilePermissionsWrapper](4, VisorFsFolderTableModel.this) {
        @impl def compareTo(other: FilePermissionsWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) src.permissions.compareTo(dest.permissions) else c
        }

        /**
         * { @inheritdoc}
         */
        override def toString(): String = src.permissions
    }
}
