package org.renvano.visor.gui.tabs.fsmanager

import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing._
import javax.swing.table.TableCellRenderer

import org.apache.hadoop.security.AccessControlException
import org.renvano.grid.util.scala.impl
import org.renvano.visor.fs.hadoop.VisorHadoopFileSystem
import org.renvano.visor.fs.hadoop.hadoop.disconnect
import org.renvano.visor.fs.{VisorFileProtocol, VisorFileCached, VisorFile}
import org.renvano.visor.fs.local.VisorLocalFileSystem
import org.renvano.visor.gui._
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.log.VisorLogger
import org.renvano.visor.gui.common.VisorOverlayBusyMessage
import org.renvano.visor.gui.common.renderers.{VisorTextRenderer, VisorAnimatedCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.jetbrains.annotations._
import com.jidesoft.grid.SortableTableModel

/**
 * Table model for folder's files.
 */
class VisorFolderTableModel(
    initialFolder: VisorFile,
    initialHiddenFiles: Boolean) extends VisorFilterableTableModel {

    assert(initialFolder != null)

    private[this] val busyGuard = new AtomicBoolean(false)

    @volatile var overlay: Option[VisorOverlayBusyMessage[_]] = None

    @volatile private[this] var folder = initialFolder
    @volatile private[this] var rows = Seq.empty[VisorFileCached]

    def lock(): Boolean = busyGuard.compareAndSet(false, true)

    def unlock() = busyGuard.set(false)

    def locked: Boolean = busyGuard.get()

    @impl def isColumnDraggable(col: Int) = col != 0

    @impl def isColumnSortable(col: Int) = col != 0

    @impl override def isColumnResizable(col: Int) = col != 0

    @impl def getColumnCount() = 5

    override def getColumnName(col: Int) =
        col match {
            case 0 ⇒ ""
            case 1 ⇒ "Name"
            case 2 ⇒ "Size"
            case 3 ⇒ "Date"
            case 4 ⇒ "Permissions"
        }

    @impl def getToolTipText(col: Int) =
        col match {
            case 0 ⇒ ""
            case 1 ⇒ "<html>File <b>Name</b>" + SORT_TOOLTIP
            case 2 ⇒ "<html>File <b>Size</b>" + SORT_TOOLTIP
            case 3 ⇒ "<html>File <b>Date</b>" + SORT_TOOLTIP
            case 4 ⇒ "<html>File <b>Permissions</b>" + SORT_TOOLTIP
        }

    /**
     * Gets column width for the table cell renderer.
     *
     * @param col Column index in the table.
     */
    override def columnWidth(col: Int): Int =
        col match {
            case 0 ⇒ 24
            case 1 ⇒ 280
            case 2 ⇒ 70
            case 3 ⇒ 150
            case 4 ⇒ 100
        }

    @impl protected def textToFilter(row: Int): String = unfilteredValueAt(row, 1).toString

    override protected def filterRow(row: Int) =
        if (textToFilter(row) == "..") Array(-2) else super.filterRow(row)

    @impl def unfilteredRowCount: Int = rows.size

    @impl def removeListeners(): Unit = {}

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
            val fileCached = rows(row)

            col match {
                case 0 ⇒ Boolean.box(fileCached.isDirectory)
                case 1 ⇒ new FileNameWrapper(fileCached)
                case 2 ⇒ new FileSizeWrapper(fileCached)
                case 3 ⇒ new FileLastModifiedWrapper(fileCached)
                case 4 ⇒ new FilePermissionsWrapper(fileCached)
            }
        }

    /**
     * Class to render item type.
     */
    class ItemTypeRenderer

    /**
     * Class to render file size.
     */
    class VisorFileSizeRenderer() extends VisorAnimatedCellRenderer(formatter = (a: Any) ⇒ a.toString) {
        override protected def getRenderer = new VisorStyledLabel()

        def icon(data: AnyRef, tbl: JTable, row: Int, col: Int) = {
            val w = data.asInstanceOf[FileSizeWrapper]
            val file = w.src

            if (file.isDirectory && !file.directorySizeCalculated && file.totalSize.isDefined)
                animatedIcon(tbl, row, col)
            else
                null
        }
    }

    /**
      * Gets renderer for a given column.
      *
      * @param col Column index in the table.
      */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 ⇒ new VisorFileTypeIconRenderer
            case 1 ⇒ new VisorTextRenderer(leftPadding = 2, highlightFunc = (row: Int) ⇒ (subStringIndex(row)(0), filterLen))
            case 2 ⇒ new VisorTextRenderer(textFunc = (data: Any) => {
                val file = data.asInstanceOf[FileSizeWrapper].src

                if (file.isDirectory && file.totalSize.isEmpty)
                    VisorGuiUtils.xmlElementToString(<html>Press <b>Space</b> To Calculate Size</html>)
                else
                    data.toString
            }, grayscale = false)
            case _ ⇒ new VisorTextRenderer()
        }
    }

    override def filter(@Nullable filter: String) {
        super.filter(filter)

        overlay.foreach(_.showMessage(getRowCount == 0))
    }

    private abstract class Wrapper[T](col: Int) extends Comparable[T] {
        protected def compare(a: VisorFileCached, b: VisorFileCached): Int = {
            val file = a.file

            if (file == folder)
                if (sortableTable.getModel.asInstanceOf[SortableTableModel].isColumnAscending(col)) -1 else 1
            else if (b.file == folder)
                if (sortableTable.getModel.asInstanceOf[SortableTableModel].isColumnAscending(col)) 1 else -1
            else if (a.isDirectory && !b.isDirectory) -1
            else if (!a.isDirectory && b.isDirectory) 1
            else 0
        }
    }

    private case class FileSizeWrapper(src: VisorFileCached) extends Wrapper[FileSizeWrapper](2) {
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

        override def toString: String =
            if (src.isDirectory) {
                src.totalSize match {
                    case None ⇒ "<DIR>"
                    case Some(s) ⇒ VisorFormat.kbMbGb(s) + (if (src.directorySizeCalculated) "" else "…")
                }
            }
            else
                VisorFormat.kbMbGb(src.length())
    }

    private class FileNameWrapper(val src: VisorFileCached) extends Wrapper[FileNameWrapper](1) {
        @impl def compareTo(other: FileNameWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) src.file.path.compareToIgnoreCase(dest.file.path) else c
        }

        override def toString: String = {
            val file = src.file

            if (file == folder) ".." else file.name
        }
    }

    private class FileLastModifiedWrapper(val src: VisorFileCached) extends Wrapper[FileLastModifiedWrapper](3) {
        @impl def compareTo(other: FileLastModifiedWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) src.lastModified.compareTo(dest.lastModified) else c
        }

        override def toString: String = if (src.lastModified() < 0) "n/a" else VisorFormat.ymdhms(src.lastModified)
    }

    private class FilePermissionsWrapper(val src: VisorFileCached) extends Wrapper[FilePermissionsWrapper](4) {
        @impl def compareTo(other: FilePermissionsWrapper): Int = {
            val dest = other.src

            val c = compare(src, dest)

            if (c == 0) src.permissions.compareTo(dest.permissions) else c
        }

        override def toString: String = src.permissions()
    }

    /**
     * @param row Row.
     * @return File at given row.
     */
    def getFileAt(row: Int): VisorFileCached = {
        assert(row >= 0)

        rows(actualRowAt(row))
    }

    /**
     * @param file File.
     * @return Row index or `-1` if file is not in current folder.
     */
    def rowFor(file: VisorFile): Int = {
        assert(file != null)

        for (row <- 0 until getRowCount)
            if (getFileAt(row).file.path() == file.path())
                return row

        -1
    }

    /**
     * @return Current folder.
     */
    def getCurrentFolder: VisorFile = folder

    /**
     * @param src Source folder.
     */
    private[this] def getNearestValidFolder(src: VisorFile): VisorFile = {
        try {
            if (src.exists())
                return src
        }
        catch {
            case e: Exception ⇒
                VisorLogger.omg("Detected communication problems with " + src.fs.fullName, e)

                e match {
                    case _: IOException ⇒
                        src.fs.protocol match {
                            case VisorFileProtocol.HDFS ⇒
                                disconnect(src.fs.asInstanceOf[VisorHadoopFileSystem])

                            case VisorFileProtocol.GGFS ⇒
                                VisorGuiModel.cindy.refreshNow()

                            case _ ⇒ /* No-op. */
                        }

                    case _ ⇒ /* No-op. */
                }

                return VisorLocalFileSystem.home
        }

        src.parent() match {
            case Some(p) ⇒ getNearestValidFolder(p)
            case _ ⇒ VisorLocalFileSystem.home
        }
    }

    /**
     * Set current folder by starting new thread.
     *
     * @param destFolder Folder to set as current.
     * @param hidden `True` if hidden files needs to be shown.
     * @param updatePnl Action after folder is changed.
     */
    def setCurrentFolder(destFolder: VisorFile, hidden: Boolean, updatePnl: (VisorFile) =>Unit) {
        assert(destFolder != null)

        /**
         * @param startFolder Folder to set as current.
         * @param hidden `True` if hidden files needs to be shown.
         * @param updatePnl Action after folder is changed.
         */
        def setCurrentFolder0(startFolder: VisorFile, hidden: Boolean, updatePnl: (VisorFile) =>Unit) {
            val targetFolder = getNearestValidFolder(startFolder)

            val folderFiles = targetFolder.list().toSeq.sortWith((l, r) => {
                if (l.isDirectory && !r.isDirectory)
                    true
                else if (!l.isDirectory && r.isDirectory)
                    false
                else
                    l.path().compareToIgnoreCase(r.path()) < 0
            })

            val files = if (targetFolder.isRoot)
                folderFiles
            else
                Seq(targetFolder) ++ folderFiles

            val data = files
                .filter(f => {
                    if (hidden)
                        true
                    else {
                        val name = f.name()

                        !name.startsWith(".")
                    }
                })
                .map(file => file.cached())

            VisorGuiUtils.eventQueue {
                folder = targetFolder
                rows = data

                updateFilterIndexes()
                fireTableDataChanged()

                sortableTable.scrollRowToVisible(0)

                updatePnl(targetFolder)
            }
        }

        // Prevent concurrent execution.
        if (!lock())
            return

        VisorGuiUtils.spawn({
            VisorGuiUtils.edtInvokeAndWait(overlay.foreach(_.showIcon()))

            try {
                if (destFolder.isDirectory) {
                    VisorGuiUtils.eventQueue {
                        rows = Seq.empty
                        updateFilterIndexes()

                        fireTableDataChanged()
                    }

                    setCurrentFolder0(destFolder, hidden, updatePnl)
                }
            }
            catch {
                case ex: AccessControlException ⇒
                    val alternative = destFolder.parent() match {
                        case Some(p) ⇒ getNearestValidFolder(p)
                        case _ ⇒ VisorLocalFileSystem.home
                    }

                    setCurrentFolder0(alternative, hidden, updatePnl)

                case e: IOException ⇒
                    destFolder.fs.protocol match {
                        case VisorFileProtocol.HDFS ⇒
                            disconnect(destFolder.fs.asInstanceOf[VisorHadoopFileSystem])

                        case VisorFileProtocol.GGFS ⇒
                            VisorGuiModel.cindy.refreshNow()

                        case _ ⇒ /* No-op. */
                    }

                    setCurrentFolder0(VisorLocalFileSystem.home, hidden, updatePnl)

                case _: Exception ⇒
                    val alternative = getNearestValidFolder(destFolder)

                    setCurrentFolder0(alternative, hidden, updatePnl)
            }
            finally {
                unlock()

                VisorGuiModel.cindy.refreshNow()

                VisorGuiUtils.eventQueue {
                    overlay.foreach(_.showMessage(getRowCount == 0))
                }
            }
        })
    }

    /**
     * Cleanup cache.
     */
    def cleanup() {
        rows = Seq.empty
    }
}
