package org.renvano.visor.gui.tabs.data.partitions

import org.renvano.visor.gui.common.renderers.{VisorHeatMapPercentCellRenderer, VisorNodeId8CellRenderer, VisorNumberCellRenderer, VisorTextCellRenderer}
import java.util.Comparator
import java.util.UUID

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.common.table.VisorTableModel
import org.renvano.visor.gui.common.renderers.VisorNumberCellRendererMode._
import org.renvano.visor.gui.pref.{VisorHeatMapKey, VisorPreferences}

import javax.swing.table.{AbstractTableModel, TableCellRenderer}

import scala.collection.Seq
import scala.xml.Elem

/**
  * Data row for primary and backup partition table.
  *
  * @param nid Node ID.
  * @param pId Partition ID.
  * @param kCnt Keys count.
  * @param kDev Key count deviation in %.
  */
private[partitions] case class VisorCachePartitionsRow(
    nid: UUID,
    pId: Int,
    kCnt: Long,
    kDev: Double
)

/**
  * Data row for totals table.
  *
  * @param nid Node ID.
  * @param pType Partitions types.
  * @param pCnt Partitions count.
  * @param pDev Partitions count deviation.
  * @param kCnt Total keys count.
  * @param kMin Minimum keys count.
  * @param kDev Keys count deviation in %.
  * @param kMax Maximum keys count.
  */
private[partitions] case class VisorCacheTotalsRow(
    nid: UUID,
    pType: String,
    pCnt: Long,
    pDev: Double,
    kCnt: Long,
    kMin: Long,
    kDev: Double,
    kMax: Long
)

/**
  * ${AbstractTableModel} for primary and backup partition tables.
  *
  * @param cols Columns descriptor.
  * @param tips Columns tool tips.
  */
abstract private [partitions] class PartitionsTableModel(
    cols: Seq[String],
    tips: Seq[String]
) extends AbstractTableModel with VisorTableModel {
    assert(cols != null)

    val cnt = cols.size

    assert(cnt > 0)
    assert(tips != null)
    assert(tips.size == cnt)

    @impl def getColumnCount(): Int = cnt

    @impl def getToolTipTextXml(col: Int): Elem = {
        <html><b>{tips(col)}</b>{SORT_TOOLTIP_HTML}</html>
    }

    override def getColumnName(col: Int): String = cols(col)

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 ⇒ new VisorNodeId8CellRenderer // Node ID8.
        case 1 ⇒ VisorNumberCellRenderer(<html><b>{cols(col)}</b> => %s</html>, NUMBER)

        case 2 ⇒
            new VisorHeatMapPercentCellRenderer(
                "Total Keys Count",
                VisorPreferences.heatMap(VisorHeatMapKey.CACHE_DEVIATION_KEYS),
                showBar = true)

        case 3 ⇒
            VisorNumberCellRenderer(<html><b>Total Keys Count</b> => %s</html>)
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 0 ⇒ VisorComparator.NODE_ID8_COMP // Node ID8.
        case _ ⇒ None
    }
}

/**
  * ${AbstractTableModel} for primary partitions table.
  *
  * @param cols Columns descriptor.
  * @param tips Columns tool tips.
  */
private [partitions] class PrimaryPartitionsTableModel(
    cols: Seq[String],
    tips: Seq[String]
) extends PartitionsTableModel(cols, tips) {
    /** Rows data. */
    private [partitions] var rows = Seq.empty[VisorCachePartitionsRow]

    @impl def getRowCount(): Int = rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val data = rows(row)

        col match {
            case 0 ⇒ data.nid
            case 1 ⇒ data.pId
            case 2 ⇒ data.kDev
            case 3 ⇒ data.kCnt
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)

        row.nid + "-" + row.pId
    }

    override def sortColumns: Seq[Int] = Seq(0, 1)

    override val groupedColumns = Seq("Keys" -> Seq(2, 3))

    def primaryKeys: Long = (0L /: rows) (_ + _.kCnt)

    def primaryParts: Int = rows.size
}

/**
  * ${AbstractTableModel} for backup partitions table.
  *
  * @param cols Columns descriptor.
  * @param tips Columns tool tips.
  */
private [partitions] class BackupPartitionsTableModel(
    cols: Seq[String],
    tips: Seq[String]
) extends PartitionsTableModel(cols, tips) {
    /** Rows data. */
    private [partitions] var rows = Seq.empty[VisorCachePartitionsRow]

    @impl def getRowCount(): Int =
        rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val data = rows(row)

        col match {
            case 0 ⇒ data.nid
            case 1 ⇒ data.pId
            case 2 ⇒ data.kDev
            case 3 ⇒ data.kCnt
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)

        row.nid + "-" + row.pId
    }

    override def sortColumns: Seq[Int] = Seq(0, 1)

    override val groupedColumns = Seq("Keys" -> Seq(2, 3))

    def backupKeys: Long = (0L /: rows) (_ + _.kCnt)

    def backupParts: Int = rows.size
}

/**
  * ${AbstractTableModel} for totals table.
  */
private [partitions] class TotalPartitionsTableModel extends PartitionsTableModel(
    Seq(
        "Node ID8",
        "Type",
        "Count",
        "%",
        "Count",
        "Min",
        "%",
        "Max"
    ),
    Seq(
        "Node ID8",
        "Partitions Type",
        "Total Partitions Count On Node",
        "% Deviation Of Partitions Counts From Average Across All Nodes",
        "Number Of Keys On Node",
        "Minimum Number Of Keys Across All Partitions On This Node",
        "% Deviation Of Key Counts From Average Across All Nodes",
        "Maximum Number Of Keys Across All Partitions On This Node"
    )) {
    /** Rows data. */
    private [partitions] var rows = Seq.empty[VisorCacheTotalsRow]

    override def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 ⇒ new VisorNodeId8CellRenderer // Node ID8.
        case 1 ⇒ new VisorTextCellRenderer(0)

        case 2 ⇒
            VisorNumberCellRenderer(<html><b>Partitions Count</b> => %s</html>)

        case 3 ⇒
            new VisorHeatMapPercentCellRenderer(
                "% Deviation Of Partitions Counts",
                VisorPreferences.heatMap(VisorHeatMapKey.CACHE_DEVIATION_PARTS),
                showBar = true)

        case 4 ⇒
            VisorNumberCellRenderer(<html><b>Total Keys Count</b> => %s</html>)

        case 5 ⇒
            VisorNumberCellRenderer(<html><b>Minimum Number Of Total Key Count</b> => %s</html>)

        case 6 ⇒
            new VisorHeatMapPercentCellRenderer(
                "% Deviation Of Key Counts",
                VisorPreferences.heatMap(VisorHeatMapKey.CACHE_DEVIATION_KEYS),
                showBar = true)

        case 7 ⇒
            VisorNumberCellRenderer(<html><b>Maximum Number Of Total Key Count</b> => %s</html>)
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 0 ⇒ VisorComparator.NODE_ID8_COMP // Node ID8.
        case _ ⇒ None
    }

    @impl def getRowCount(): Int =
        rows.size

    @impl def valueAt(row: Int, col: Int): Any = {
        val data = rows(row)

        col match {
            case 0 ⇒ data.nid
            case 1 ⇒ data.pType
            case 2 ⇒ data.pCnt
            case 3 ⇒ data.pDev
            case 4 ⇒ data.kCnt
            case 5 ⇒ data.kMin
            case 6 ⇒ data.kDev
            case 7 ⇒ data.kMax
        }
    }

    @impl def selectionKeyAt(actualRow: Int): String = {
        val row = rows(actualRow)

        row.nid + "-" + row.pType
    }

    override val groupedColumns = Seq("Partitions" -> Seq(2, 3), "Keys" -> Seq(4, 5, 6, 7))
}
