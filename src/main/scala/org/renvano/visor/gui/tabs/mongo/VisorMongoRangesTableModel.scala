package org.renvano.visor.gui.tabs.mongo

import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils._
import java.util.{Comparator, UUID}
import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableModel

import scala.collection.mutable.ArrayBuffer

class VisorMongoRangesTableModel(private[this] val collection: String, private[this] val primary: Boolean)
    extends AbstractTableModel with VisorTableModel {
    /**
     * @param nid Node ID.
     * @param id Range ID.
     * @param size Range size.
     */
    private case class VisorMongoRangeRow(nid: UUID, id: Long, size: Int)

    assert(collection != null)

    private[this] var rows: Seq[VisorMongoRangeRow] = Seq.empty
    private[this] var docsPerRange: Double = 0d

    var totalDocuments: Long = 0

    @impl def getColumnCount = 4

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node, ID8"
            case 1 => "Range ID"
            case 2 => "Docs Cnt"
            case 3 => "Docs Cnt, %"
        }
    }

    @impl def getToolTipText(col: Int): String = {
        xmlElementToString(col match {
            case 0 => <html>Range Node ID8{SORT_TOOLTIP_HTML}</html>
            case 1 => <html>Range ID{SORT_TOOLTIP_HTML}</html>
            case 2 => <html>Number Documents In Range{SORT_TOOLTIP_HTML}</html>
            case 3 =>
                <html>% Deviation Of Documents Number In Range From Average Across All Ranges{SORT_TOOLTIP_HTML}</html>
        })
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer()
            case 1 => VisorNumberCellRenderer(
                xmlElementToString(<html><b>Range ID</b> => %s</html>), VisorNumberCellRendererMode.NUMBER)
            case 2 => VisorNumberCellRenderer(
                xmlElementToString(<html>Number Of <b>Documents</b> In Range => %s</html>))
            case 3 => VisorNumberCellRenderer(
                xmlElementToString(<html><b>Deviation, %%</b> Of Documents Number => %s</html>),
                VisorNumberCellRendererMode.PERCENT)
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] =
        if (col == 0) VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
        else None

    @impl def getRowCount: Int = rows.size

    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        val range = rows(row)

        col match {
            case 0 => range.nid
            case 1 => range.id.asInstanceOf[AnyRef]
            case 2 => range.size.asInstanceOf[AnyRef]
            case 3 => deviation(range.size, docsPerRange).asInstanceOf[AnyRef]
        }
    }

    override def selectionKeyAt(actualRow: Int): Long = {
        rows(actualRow).id
    }

    def refresh() {
        spawn({
            val newRows = VisorGuiModel.cindy.mongoRanges.get(collection) match {
                case Some(ranges) =>
                    ranges.flatMap(r =>
                        if (primary)
                            Seq(new VisorMongoRangeRow(r.nids.head, r.id, r.size))
                        else
                            r.nids.tail.map(nid => new VisorMongoRangeRow(nid, r.id, r.size))
                    )

                case None => Seq.empty
            }

            if (rows.nonEmpty || newRows.nonEmpty)
                eventQueue {
                    compoundUpdate({
                        preserveSelection({
                            rows = newRows
                            totalDocuments = rows.map(_.size).sum
                            docsPerRange = if (rows.nonEmpty) totalDocuments.toDouble / rows.size else 0.0

                            notifyTableDataChanged()
                        })
                    })
                }
        })
    }
}

class VisorMongoRangesTotalsTableModel(private[this] val collection: String)
    extends AbstractTableModel with VisorTableModel {
    /**
     * @param nid Node ID.
     * @param rType Range type.
     * @param size Range size.
     */
    private case class VisorMongoRangeRow(nid: UUID, rType: String, size: Int)

    /**
     * @param nid Node ID.
     * @param rType Range type.
     * @param rTotal Total ranges on node.
     * @param rDev Ranges deviation from average.
     * @param dTotal Total documents on node.
     * @param dMin Minimum documents in ranges.
     * @param dDev Documents deviation from average.
     * @param dMax Maximum documents in ranges.
     */
    private case class VisorMongoRangesTotalsRow(nid: UUID, rType: String, rTotal: Int, rDev: Double,
                                                 dTotal: Int, dMin: Int, dDev: Double, dMax: Int)

    private[this] var rows: Seq[VisorMongoRangesTotalsRow] = Seq.empty

    @volatile var nodes: Int = 0
    @volatile var primaryRanges: Int = 0
    @volatile var backupRanges: Int = 0

    @impl def getColumnCount = 8

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Node, ID8"
            case 1 => "Type"
            case 2 => "Ranges Cnt"
            case 3 => "Ranges Cnt, %"
            case 4 => "Docs Cnt"
            case 5 => "Docs Cnt, Min"
            case 6 => "Docs Cnt, %"
            case 7 => "Docs Cnt, Max"
        }
    }

    @impl def getToolTipText(col: Int): String = {
        xmlElementToString(col match {
            case 0 => <html><b>Ranges Node ID8</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Ranges Type</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Total Number Of Ranges On This Node</b>{SORT_TOOLTIP_HTML}</html>
            case 3 =>
                <html><b>% Deviation Of Ranges Counts From Average Across All Nodes</b>{SORT_TOOLTIP_HTML}</html>
            case 4 =>
                <html><b>Total Number Of Documents In All Ranges On This Node</b>{SORT_TOOLTIP_HTML}</html>
            case 5 =>
                <html><b>Minimum Number Of Documents Across All Ranges On This Node</b>{SORT_TOOLTIP_HTML}</html>
            case 6 =>
                <html><b>% Deviation Of Documents Counts From Average Across All Nodes</b>{SORT_TOOLTIP_HTML}</html>
            case 7 =>
                <html><b>Maximum Number Of Documents Across All Ranges On This Node</b>{SORT_TOOLTIP_HTML}</html>
        })
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorNodeId8CellRenderer()
            case 1 => new VisorTextCellRenderer()
            case 2 => VisorNumberCellRenderer(
                xmlElementToString(<html>Total Number Of <b>Ranges</b> => %s</html>))
            case 3 => VisorNumberCellRenderer(
                xmlElementToString(
                    <html><b>Deviation, %%</b> Of Ranges Counts From Average => %s</html>
                ), VisorNumberCellRendererMode.PERCENT)
            case 4 => VisorNumberCellRenderer(
                xmlElementToString(
                    <html>Total Number Of <b>Documents</b> => %s</html>
                )
            )
            case 5 => VisorNumberCellRenderer(
                xmlElementToString(
                    <html>Minimum Number Of <b>Documents</b> => %s</html>
                )
            )
            case 6 => VisorNumberCellRenderer(
                xmlElementToString(
                    <html><b>Deviation, %%</b> Of Documents Counts From Average => %s</html>
                ), VisorNumberCellRendererMode.PERCENT)
            case 7 => VisorNumberCellRenderer(
                xmlElementToString(
                    <html>Maximum Number Of <b>Documents</b> => %s</html>
                )
            )
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] =
        if (col == 0) VisorNodeId8CellRenderer.NODE_ID8_COMPARATOR
        else None

    @impl def getRowCount: Int = rows.size

    @impl def getValueAt(row: Int, col: Int): AnyRef = {
        val totals = rows(row)

        col match {
            case 0 => totals.nid
            case 1 => totals.rType
            case 2 => totals.rTotal.asInstanceOf[AnyRef]
            case 3 => totals.rDev.asInstanceOf[AnyRef]
            case 4 => totals.dTotal.asInstanceOf[AnyRef]
            case 5 => totals.dMin.asInstanceOf[AnyRef]
            case 6 => totals.dDev.asInstanceOf[AnyRef]
            case 7 => totals.dMax.asInstanceOf[AnyRef]
        }
    }

    override def selectionKeyAt(actualRow: Int): String = {
        val totals = rows(actualRow)

        totals.nid + "-" + totals.rType
    }

    def refresh(showBackups: Boolean) {
        spawn({
            val newRows = new ArrayBuffer[VisorMongoRangesTotalsRow]()

            val data = new ArrayBuffer[VisorMongoRangeRow]

            VisorGuiModel.cindy.mongoRanges.get(collection) match {
                case Some(ranges) =>
                    ranges.foreach(r => {
                        data += VisorMongoRangeRow(r.nids.head, "PRI", r.size)

                        r.nids.tail.foreach(nid => data += VisorMongoRangeRow(nid, "BAK", r.size))
                    })

                    data.groupBy(_.nid).map { case (nid, nodeRows) =>
                        nodeRows.groupBy(_.rType).foreach { case (rType, groupedByType) =>
                            val rangesOfType = data.filter(_.rType == rType)

                            val nodesCnt = rangesOfType.groupBy(_.nid).size.toDouble

                            val rangesPerNode = rangesOfType.size / nodesCnt
                            val docsPerNode = rangesOfType.map(_.size).sum / nodesCnt

                            val rangesCount = groupedByType.size
                            val docs = groupedByType.map(_.size)
                            val docsCount = docs.sum

                            newRows += VisorMongoRangesTotalsRow(nid, rType, rangesCount,
                                deviation(rangesCount, rangesPerNode), docsCount, if (docs.nonEmpty) docs.min else 0,
                                deviation(docsCount, docsPerNode), if (docs.nonEmpty) docs.max else 0)
                        }
                    }

                case None => Seq.empty
            }

            nodes = newRows.groupBy(_.nid).size
            primaryRanges = newRows.filter(_.rType == "PRI").map(_.rTotal).sum
            backupRanges = newRows.filter(_.rType == "BAK").map(_.rTotal).sum

            if (rows.nonEmpty || newRows.nonEmpty)
                eventQueue {
                    compoundUpdate({
                        preserveSelection({
                            rows = (if (showBackups) newRows else newRows.filter(_.rType != "BAK")).toSeq

                            notifyTableDataChanged()
                        })
                    })
                }
        })
    }
}
