package org.renvano.visor.gui.tabs.ggfs.profiler

import java.util.concurrent.atomic.AtomicBoolean

import javax.swing.table.TableCellRenderer
import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.ggfs.GridGgfsMode._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.{VisorGgfsModeCellRenderer, VisorBarCellRenderer}
import org.renvano.visor.gui.common.table.VisorFilterableTableModel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorGgfsProfilerEntry
import org.renvano.visor.gui.VisorFormat
import scala.collection.JavaConversions._

/**
 * GGFS profiler entries table model.
 */
class VisorGgfsProfilerTableModel(ggfsName: String, isSnapshot: Boolean) extends VisorFilterableTableModel {
    @volatile private var rows = Seq.empty[VisorGgfsProfilerEntry]

    // GGFS modes used to filter table rows.
    private[this] var filterGgfsModes = Seq(PRIMARY, PROXY, DUAL_SYNC, DUAL_ASYNC)

    // Columns Max values.
    private var maxSize = 0L
    private var maxUniformity = 0.0

    private var maxBytesRead: Long = 0L
    private var maxReadTime: Long = 0L
    private var maxReadSpeed: Long = 0L

    private var maxBytesWritten: Long = 0L
    private var maxWriteTime: Long = 0L
    private var maxWriteSpeed: Long = 0L

    /** Prevent execution queue overflow. */
    private[this] val refreshGuard = new AtomicBoolean(false)

    /** Last selected sort column. */
    private[this] var lastSortCol = 3

    @impl override def isColumnSortable(col: Int): Boolean = true

    @impl override def isColumnDraggable(columnIndex: Int): Boolean = true

    /**
     * @return Number of columns.
     */
    @impl def getColumnCount(): Int = 9

    /**
     * @return Un-filtered number of rows.
     */
    @impl def unfilteredRowCount: Int = rows.size

    /**
     * @param col Column index.
     * @return Column name.
     */
    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Path"
            case 1 => "Size"
            case 2 => "Uniformity"

            case 3 => "Bytes Read"
            case 4 => "Read Time"
            case 5 => "Read Speed"

            case 6 => "Bytes Written"
            case 7 => "Write Time"
            case 8 => "Write Speed"
        }
    }

    override def columnWidth(col: Int) =
        col match {
            case 0 => 250 // Path
            case _ => 70
        }

    /**
     * @param col Column index in the model.
     * @return Column tooltip.
     */
    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).path

    @impl def getToolTipText(col: Int): String =
        col match {
            case 0 => "<html><b>Path</b>" + SORT_TOOLTIP
            case 1 => "<html><b>Size</b>" + SORT_TOOLTIP
            case 2 => "<html><b>Uniformity</b>" + SORT_TOOLTIP

            case 3 => "<html>Number Of <b>Bytes Read</b> From File" + SORT_TOOLTIP
            case 4 => "<html><b>Read Time</b> In Milliseconds" + SORT_TOOLTIP
            case 5 => "<html><b>Read Speed</b> In Bytes Per Second" + SORT_TOOLTIP

            case 6 => "<html>Number Of <b>Bytes Written</b> To File" + SORT_TOOLTIP
            case 7 => "<html><b>Write Time</b> In Milliseconds" + SORT_TOOLTIP
            case 8 => "<html><b>Write Speed</b> In Bytes Per Second" + SORT_TOOLTIP
        }

    /**
     * Gets bar value as tuple.
     *
     * @param data Bar value.
     * @return Tuple where Double value is bar fill percentage and second string value represent text to display in bar.
     */
    private[this] def mkBarValue(data: AnyRef, col: Int): (Double, String) = {
        val value = data.asInstanceOf[Number]

        val showBar = sortableTable.sortableModel.isColumnSorted(col)

        def proportion(total: Double) = if (total == 0) 0.0 else if (showBar) value.doubleValue() / total else 0.0

        if (value.doubleValue() < 0)
            (0.0, "n/a")
        else
            (
                col match {
                    case 1 => proportion(maxSize)
                    case 2 => proportion(maxUniformity)

                    case 3 => proportion(maxBytesRead)
                    case 4 => proportion(maxReadTime)
                    case 5 => proportion(maxReadSpeed)

                    case 6 => proportion(maxBytesWritten)
                    case 7 => proportion(maxWriteTime)
                    case 8 => proportion(maxWriteSpeed)
                },
                col match {
                    case 1 => mkStrMem(value)
                    case 2 => mkStrUni(value)

                    case 3 => mkStrMem(value)
                    case 4 => mkStrTm(value)
                    case 5 => mkStrSpd(value)

                    case 6 => mkStrMem(value)
                    case 7 => mkStrTm(value)
                    case 8 => mkStrSpd(value)
                }
            )
    }

    /**
     * Formats numeric value, marking it as `n/a` if value is negative.
     *
     * @param data Value to format.
     */
    private[this] def mkStrMem(data: AnyRef): String = {
        val value = data.asInstanceOf[Number].longValue()

        if (value < 0)
            "n/a"
        else
            VisorFormat.kbMbGb(value)
    }

    /**
     * Formats numeric value, marking it as `n/a` if
     * value is negative.
     *
     * @param data Value to format.
     */
    private[this] def mkStrSpd(data: AnyRef): String = {
        val value = data.asInstanceOf[Number].longValue()

        if (value < 0)
            "n/a"
        else
            VisorFormat.kbMbGb(value) + "/sec."
    }

    /**
     * Formats uniformity value as percentage.
     *
     * @param data Value to format.
     */
    private[this] def mkStrUni(data: AnyRef): String = {
        val value = data.asInstanceOf[Number].doubleValue()

        VisorFormat.percent(value * 100, pt = VisorFormat.PT_PLAIN)
    }

    /**
     * Formats timing value, marking it as `n/a` if
     * value is negative.
     *
     * @param data Value to format.
     */
    private[this] def mkStrTm(data: AnyRef): String = {
        val value = data.asInstanceOf[Number].longValue()

        if (value < 0)
            "n/a"
        else
            VisorFormat.hmssSpan(value / 1000000L) // Get ms from ns.
    }

    /**
     * Make path, its tooltip and GGFS mode for given row.
     *
     * @param row Row in table model.
     * @return Tuple of path, tooltip and GGFS mode.
     */
    private[this] def mkPath(row: Int) = {
        val p = rows(actualRowAt(row))

        val mode = p.mode

        val modeTip = mode match {
            case Some(m) => m.toString;
            case None => "n/a"
        }

        (p.path, arrow(xmlElementToString(
            <html><b>Path</b> => {p.path}<br/><b>GGFS Mode</b> => {modeTip}</html>)), mode)
    }

    /**
     * Returns cell renderer for given column.
     *
     * @param col Column index.
     * @return Renderer for given column.
     */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        val renderer = col match {
            case 0 => new VisorGgfsModeCellRenderer(mkPath, (r: Int) => (subStringIndex(r)(0), filterLen))
            case 1 => VisorBarCellRenderer(mkBarValue, mkStrMem, xmlElementToString(
                <html>File <b>Size</b> => %s</html>))
            case 2 => VisorBarCellRenderer(mkBarValue, mkStrUni, xmlElementToString(
                <html>File <b>Size</b> => %s</html>))

            case 3 => VisorBarCellRenderer(mkBarValue, mkStrMem, xmlElementToString(
                <html>Number of <b>Bytes Read</b> From File => %s</html>))
            case 4 => VisorBarCellRenderer(mkBarValue, mkStrTm, xmlElementToString(
                <html><b>Read Time</b> => %s</html>))
            case 5 => VisorBarCellRenderer(mkBarValue, mkStrSpd, xmlElementToString(
                <html><b>Read Speed</b> => %s</html>))

            case 6 => VisorBarCellRenderer(mkBarValue, mkStrMem, xmlElementToString(
                <html>Number of <b>Bytes Written</b> To File => %s</html>))
            case 7 => VisorBarCellRenderer(mkBarValue, mkStrTm, xmlElementToString(
                <html><b>Write Time</b> => %s</html>))
            case 8 => VisorBarCellRenderer(mkBarValue, mkStrSpd, xmlElementToString(
                <html><b>Write Speed</b> => %s</html>))
        }

        renderer
    }

    /**
     * @param row Row index in the model.
     * @param col Column index in the model.
     * @return Value for given cell.
     */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val entry = rows(row)

        col match {
            case 0 => entry.path
            case 1 => entry.size
            case 2 => entry.uniformity

            case 3 => entry.bytesRead
            case 4 => entry.readTime
            case 5 => entry.readSpeed

            case 6 => entry.bytesWritten
            case 7 => entry.writeTime
            case 8 => entry.writeSpeed
        }
    }

    /**
     * Update text filter.
     *
     * @param row Row index in the model.
     */
    @impl protected def textToFilter(row: Int): String = unfilteredValueAt(row, 0).toString

    @impl def removeListeners() {
    }

    /**
     * @return `true` if table will apply additional filtering on rows.
     */
    override def filtered = true

    override protected def filterRow(row: Int): Array[Int] = {
        // Apply base filter (by path).
        val filter = super.filterRow(row)

        if (filter(0) != -1) {
            // Apply GGFS modes filter.
            rows(row).mode.foreach(m =>
                if (!filterGgfsModes.contains(m))
                    filter(0) = -1
            )
        }

        filter
    }

    /**
     * Filter model by GGFS mode.
     *
     * @param ggfsModes GGFS modes to show.
     */
    def filterByGgfsModes(ggfsModes: Seq[GridGgfsMode]) {
        filterGgfsModes = ggfsModes

        notifyTableDataChanged()
    }

    /**
     * Asynchronous refresh GGFS profiler table.
     */
    def refreshAsync(maxRows: Int) {
        if (isSnapshot || !refreshGuard.compareAndSet(false, true))
            return

        try {
            spawn(() => {
                try {
                    if (VisorGuiModel.cindy.isConnected) {
                        val sortItem = sortableTable.sortableModel.getSortingColumns.headOption

                        if (sortItem.isDefined)
                            lastSortCol = sortItem.get.getColumn

                        val sortCol = lastSortCol

                        // Rows with the largest values of the sort column (path in order for the first column).
                        val all = VisorGuiModel.cindy.ggfsProfilerData(ggfsName)

                        val newRows = (sortCol match {
                            case 1 => all.sortBy(-_.size)
                            case 2 => all.sortBy(-_.uniformity)
                            case 3 => all.sortBy(-_.bytesRead)
                            case 4 => all.sortBy(-_.readTime)
                            case 5 => all.sortBy(-_.readSpeed)
                            case 6 => all.sortBy(-_.bytesWritten)
                            case 7 => all.sortBy(-_.writeTime)
                            case 8 => all.sortBy(-_.writeSpeed)
                            case _ => all.sortBy(_.path)
                        }).take(maxRows)

                        val newTotalSize = newRows.map(_.size).reduceOption(_ max _) getOrElse 0L
                        val newMaxUniformity = newRows.map(_.uniformity).reduceOption(_ max _) getOrElse 0.0

                        val newTotalBytesRead = newRows.map(_.bytesRead).reduceOption(_ max _) getOrElse 0L
                        val newTotalReadTime = newRows.map(_.readTime).reduceOption(_ max _) getOrElse 0L
                        val newMaxReadSpeed = newRows.map(_.readSpeed).reduceOption(_ max _) getOrElse 0L

                        val newTotalBytesWritten = newRows.map(_.bytesWritten).reduceOption(_ max _) getOrElse 0L
                        val newTotalWriteTime = newRows.map(_.writeTime).reduceOption(_ max _) getOrElse 0L
                        val newMaxWriteSpeed = newRows.map(_.writeSpeed).reduceOption(_ max _) getOrElse 0L

                        eventQueue({
                            val selMdl = sortableTable.getSelectionModel

                            val curSel = (0 until rows.size) collect {
                                case r if selMdl.isSelectedIndex(r) => rows(r).path
                            }

                            rows = newRows

                            maxSize = newTotalSize
                            maxUniformity = newMaxUniformity

                            maxReadSpeed = newMaxReadSpeed
                            maxWriteSpeed = newMaxWriteSpeed

                            maxBytesRead = newTotalBytesRead
                            maxReadTime = newTotalReadTime
                            maxBytesWritten = newTotalBytesWritten
                            maxWriteTime = newTotalWriteTime

                            notifyTableDataChanged()

                            if (curSel.nonEmpty) {
                                selMdl.setValueIsAdjusting(true)

                                try {
                                    selMdl.clearSelection()

                                    for (i <- 0 until rows.size if curSel.contains(rows(i).path))
                                        selMdl.addSelectionInterval(i, i)
                                }
                                finally {
                                    selMdl.setValueIsAdjusting(false)
                                }
                            }
                        })
                    }
                    else if (rows.nonEmpty)
                        eventQueue({
                            rows = Seq.empty

                            notifyTableDataChanged()
                        })
                }
                finally {
                    refreshGuard.set(false)
                }
            })
        }
        catch {
            case e: Exception =>
                refreshGuard.set(false)

                throw e
        }
    }

    /**
     * Create a snapshot for this model.
     */
    def snapshot(): VisorGgfsProfilerTableModel = {
        val snapshot = new VisorGgfsProfilerTableModel(ggfsName, true)

        snapshot.rows = rows

        // Columns Max values.
        snapshot.maxSize = maxSize
        snapshot.maxUniformity = maxUniformity

        snapshot.maxBytesRead = maxBytesRead
        snapshot.maxReadTime = maxReadTime
        snapshot.maxReadSpeed = maxReadSpeed

        snapshot.maxBytesWritten = maxBytesWritten
        snapshot.maxWriteTime = maxWriteTime
        snapshot.maxWriteSpeed = maxWriteSpeed

        snapshot
    }
}
