package org.renvano.visor.gui.tabs.data

import java.util.{Comparator, UUID}
import javax.swing.event.ListSelectionEvent
import javax.swing.table.TableCellRenderer
import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.cache.VisorMemoryMetrics
import org.apache.ignite.internal.visor.node.VisorGridConfiguration
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.VisorCollectionUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import scala.collection.JavaConversions._

/**
  * Memory Metrics table panel.
  *
  * @param title Panel title.
  */
class VisorDataRegionMetricsPanel(private[this] val title: String) extends VisorPanel
    with VisorCompoundUpdateListener with VisorMasterPanel[UUID, String] {
    /** Last selected memory policies. */
    private[this] var lastSelectedPolicies = Seq(null.asInstanceOf[String])

    /** Last selected nodes ids. */
    private[this] var lastSelectedNodeIds = Seq.empty[UUID]

    /** Table model. */
    private[this] val mdl = new VisorDataRegionMetricsTableModel

    /** Title label. */
    private[this] val titleLb = VisorNumberLabel(
        title,
        <html><b>Total Number</b> Of Caches Showing => %s</html>
    )

    /** Number of selected memory metrics. */
    private[this] val selLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Caches => %s</html>
    )

    /** Table. */
    private[this] val tbl = VisorTable(mdl, "MemoryMetricsTab", titleLb, selLb)

    /** Table filter field. */
    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Table By Memory Policy Name</html>,
        Some(tbl)
    )

    // Change multi-select in table setting.
    tbl.multipleSelection()

    /** Overlay busy message. */
    private[this] val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        "No Memory Policies Found"
    )

    assert(title != null)

    // Add listener.
    mdl.addCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .addPanel("[]15[]15[]5[]push[]5[]15[]5[]",
            titleLb,
            selLb,
            filterTf,
            tbl.popupActions)
        .add(ovrMsg.layered())

    tbl.sortColumn(0)
    
    tbl.addPopup(tbl.popupActions)

    tbl.addSelectionListener {(e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate)
            onTableSelectionOrDataChange()
    }}

    /**
      * Updated currently selected memory policy.
      */
    private[this] def onTableSelectionOrDataChange(force: Boolean = false) {
        val names = selectedNames()

        if (force || VisorCollectionUtils.different(lastSelectedPolicies, names)) {
            lastSelectedPolicies = names

            fireFiltered(lastSelectedPolicies)
        }
    }

    /**
      * Selected table row event handler.
      *
      * @return Selected memory policy names.
      */
    private[this] def selectedNames(): Seq[String] = {
        mdl.selection().sortBy(escapeName)
    }

    /** {@inheritDoc} */
    @impl def updated() {
        eventQueue {
            onTableSelectionOrDataChange()
        }
    }

    /** {@inheritDoc} */
    override def onRelatedChanged(parents: Seq[UUID]): Unit = {
        lastSelectedNodeIds = parents
    }

    /** {@inheritDoc} */
    @impl def onMasterChanged(parents: Seq[UUID]) {
        mdl.nids = Some(parents)
        mdl.updateModel()
    }

    /** {@inheritDoc} */
    override def switch() {
        mdl.nids = None

        clearSelection()

        mdl.updateModel()

        onTableSelectionOrDataChange(force = true)
    }

    /**
      * Clears selection.
      */
    def clearSelection() {
        tbl.clearSelection()
    }

    /**
      * Cleanup listeners.
      */
    def cleanup() {
        mdl.cleanup()
    }
}

/**
  * Data region metrics data model.
  */
class VisorDataRegionMetricsTableModel extends VisorFilterableTableModel {
    /** Rows. */
    @volatile private[this] var rows = Seq.empty[VisorDataRegionMetricRow]

    /** Nodes. */
    @volatile private[data] var nids = Option.empty[Seq[UUID]]

    /** Columns groups. */
    override val groupedColumns = Seq[(String, Seq[Int])](
        "Memory" -> Seq(1, 2, 3),
        "Pages" -> Seq(5, 6, 7, 8),
        "Rates" -> Seq(9, 10, 11),
        "Checkpoint Buffer" -> Seq(12, 13)
    )

    /** {@inheritDoc} */
    @impl def getColumnCount(): Int = 15

    /**
      * @param row Row index.
      * @param col Column index.
      * @return Value for given column and row.
      */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.name
            case 1 => r.totalAllocatedSize
            case 2 => r.physicalMemorySize
            case 3 => r.totalAvailableSize
            case 4 => r.pageSize
            case 5 => r.totalAllocatedPages
            case 6 => r.dirtyPages
            case 7 => r.physicalMemoryPages
            case 8 => r.pagesFillFactor
            case 9 => r.allocationRate
            case 10 => r.evictionRate
            case 11 => r.pagesReplaceRate
            case 12 => r.checkpointBufferPages
            case 13 => r.checkpointBufferSize
            case 14 => r.largeEntriesPagesPercentage
        }
    }

    /** {@inheritDoc} */
    @impl def unfilteredRowCount = rows.size
    
    /** {@inheritDoc} */
    @impl def getToolTipTextXml(col: Int) = col match {
        case 0 => <html><b>Memory Policy Name</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Used Memory</b>{SORT_TOOLTIP_HTML}</html>
        case 2 => <html><b>Allocated RAM</b>{SORT_TOOLTIP_HTML}</html>
        case 3 => <html><b>Total Available Memory</b>{SORT_TOOLTIP_HTML}</html>
        case 4 => <html><b>Page Size</b>{SORT_TOOLTIP_HTML}</html>
        case 5 => <html><b>Number Of Allocated Pages</b>{SORT_TOOLTIP_HTML}</html>
        case 6 => <html><b>Number Of Dirty Pages</b><br/>
            Pages Which Content are Different From The Current Persistent Storage State{SORT_TOOLTIP_HTML}</html>
        case 7 => <html><b>Number Of Pages Loaded To RAM</b>{SORT_TOOLTIP_HTML}</html>
        case 8 => <html><b>Percentage Of Used Space</b>{SORT_TOOLTIP_HTML}</html>
        case 9 => <html><b>Number Of Allocated Pages Per Second</b>{SORT_TOOLTIP_HTML}</html>
        case 10 => <html><b>Number Of Evicted Pages Per Second</b>{SORT_TOOLTIP_HTML}</html>
        case 11 => <html><b>Pages Replace Rate Per Second</b>{SORT_TOOLTIP_HTML}</html>
        // Checkpoint buffer.
        case 12 => <html><b>Checkpoint Buffer Size In Pages</b>{SORT_TOOLTIP_HTML}</html>
        case 13 => <html><b>Checkpoint Buffer Size</b>{SORT_TOOLTIP_HTML}</html>
        case 14 => <html><b>Percentage Of Pages Fully Occupied By Large Entities</b>{SORT_TOOLTIP_HTML}</html>
    }

    /** {@inheritDoc} */
    override def columnWidth(col: Int) = col match {
        case 0 => 16.0

        case 1 | 2 | 3 | 4 | 5 | 6 | 7 | 8 | 9 | 10 | 11 | 12 | 13 | 14 => 6.0
    }

    /** {@inheritDoc} */
    override def getColumnName(col: Int) = col match {
        case 0 => "Name"
        case 1 => "Used"
        case 2 => "In RAM"
        case 3 => "Total"
        case 4 => "Page Size"
        case 5 => "Total"
        case 6 => "Dirty"
        case 7 => "Memory"
        case 8 => "Fill Factor"
        // Rates.
        case 9 => "Allocation"
        case 10 => "Eviction"
        case 11 => "Replace"
        // Checkpoint buffer.
        case 12 => "Pages"
        case 13 => "Size"
        // Large entries.
        case 14 => "Large Entries"
    }

    /** {@inheritDoc} */
    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(filterRange = (row: Int) => filterRange(row, 0))
            case 1 => VisorMemoryCellRenderer(<html><b>Used Memory</b> => %s</html>)
            case 2 => VisorMemoryCellRenderer(<html><b>Physical Memory</b> => %s</html>)
            case 3 => VisorMemoryCellRenderer(<html><b>Total Available Memory</b> => %s</html>)
            case 4 => VisorNumberCellRenderer(<html><b>Page Size</b> => %s</html>)
            case 5 => VisorNumberCellRenderer(<html><b>Allocated Pages</b> => %s</html>)
            case 6 => VisorNumberCellRenderer(<html><b>Dirty Pages</b> => %s</html>)
            case 7 => VisorNumberCellRenderer(<html><b>Physical Memory Pages</b> => %s</html>)
            case 8 => VisorNumberCellRenderer(
                <html><b>Pages Fill Factor</b> => %s</html>,
                VisorNumberCellRendererMode.PERCENT)
            // Rates.
            case 9 => VisorNumberCellRenderer(
                <html><b>Allocation Rate</b> => %s</html>,
                VisorNumberCellRendererMode.NUMBER)
            case 10 => VisorNumberCellRenderer(
                <html><b>Eviction Rate</b> => %s</html>,
                VisorNumberCellRendererMode.NUMBER)
            case 11 => VisorNumberCellRenderer(
                <html><b>Pages Replace Rate</b> => %s</html>,
                VisorNumberCellRendererMode.NUMBER)
            // Checkpoint buffer.
            case 12 => VisorNumberCellRenderer(<html><b>Checkpoint Buffer Size In Pages</b> => %s</html>)
            case 13 => VisorNumberCellRenderer(<html><b>Checkpoint Buffer Size In Bytes</b> => %s</html>)
            // Large entries.
            case 14 => VisorNumberCellRenderer(
                <html><b>Large Entries Pages Percentage</b> => %s</html>,
                VisorNumberCellRendererMode.PERCENT)
        }
    }

    /** {@inheritDoc} */
    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 0 => VisorComparator.IGNORE_CASE_STR_COMP
        case _ => super.columnComparator(col)
    }

    /** {@inheritDoc} */
    override protected def filterRow(row: Int) =
        Array[VisorFilterRange](findFirstInString(unfilteredValueAt(row, 0).asInstanceOf[String]))

    /** {@inheritDoc} */
    override protected def textToFilter(row: Int) = ""

    /**
      * Cleanup model listener.
      */
    def cleanup() {
        VisorGuiModel.cindy.removeListener(this)
    }

    /** {@inheritDoc} */
    override def selectionKeyAt(row: Int): Any = {
        rows(row).name
    }

    /**
      * Updates data model from Visor model.
      */
    def updateModel() {
        val dataRegMetrics = nids match {
            case Some(nids) =>
                VisorGuiModel.cindy.dataRegionMetrics.filter(t => nids.contains(t._1))
            case None =>
                VisorGuiModel.cindy.dataRegionMetrics
        }

        var dataRegMetricsMap = Map.empty[String, Seq[VisorMemoryMetrics]]

        for (dataMetricsPerNode <- dataRegMetrics.values) {
            for (mm <- dataMetricsPerNode) {
                dataRegMetricsMap.get(mm.getName) match {
                    case Some(seq) => dataRegMetricsMap = dataRegMetricsMap +
                        (mm.getName -> (seq :+ mm))
                    case None => dataRegMetricsMap = dataRegMetricsMap +
                        (mm.getName -> Seq(mm))
                }
            }
        }

        val cfgs = (nids match {
            case Some(nids) => nids
            case None => VisorGuiModel.cindy.nodeIds
        }).foldLeft(Map[UUID, VisorGridConfiguration]())((res, nid) => {
            VisorGuiModel.cindy.nodeConfiguration(nid) match {
                case Some(cfg) => res + (nid -> cfg)
                case None => res
            }
        })

        // Remap to rows.
        val newRows = (for (metrics <- dataRegMetricsMap.values if metrics.nonEmpty) yield {
            var totalAllocatedPages: Long = 0L
            var totalAllocatedSize: Long = 0L
            var allocationRate: Float = 0f
            var evictionRate: Float = 0f
            var largeEntriesPagesPercentage: Float = 0f
            var pagesFillFactor: Float = 0f
            var dirtyPages: Long = 0L
            var pagesReplaceRate: Float = 0f
            var physicalMemoryPages: Long = 0L
            var physicalMemorySize: Long = 0L
            var checkpointBufferPages: Long = 0L
            var checkpointBufferSize: Long = 0L
            var totalAvailableSize: Long = 0L
            var pageSize: Int = 0

            for (m <- metrics) {
                totalAllocatedPages = totalAllocatedPages + m.getTotalAllocatedPages
                dirtyPages = dirtyPages + m.getDirtyPages
                physicalMemoryPages = physicalMemoryPages + m.getPhysicalMemoryPages
                pagesFillFactor = pagesFillFactor + m.getPagesFillFactor
                totalAllocatedSize = totalAllocatedSize + m.getTotalAllocatedSize
                physicalMemorySize = physicalMemorySize + m.getPhysicalMemorySize
                allocationRate = allocationRate + m.getAllocationRate
                evictionRate = evictionRate + m.getEvictionRate
                pagesReplaceRate = pagesReplaceRate + m.getPagesReplaceRate
                largeEntriesPagesPercentage = largeEntriesPagesPercentage + m.getLargeEntriesPagesPercentage
                checkpointBufferPages = checkpointBufferPages + m.getCheckpointBufferPages
                checkpointBufferSize = checkpointBufferSize + m.getCheckpointBufferSize
                pageSize = m.getPageSize
            }

            for (cfg <- cfgs.values) {
                val storageCfg = cfg.getDataStorageConfiguration

                if (storageCfg != null) {
                    val a = asScalaBuffer(storageCfg.getDataRegionConfigurations).toSeq.find(r => r.getName == metrics.head.getName) match {
                        case Some(r) => r.getMaxSize
                        case None if metrics.head.getName == storageCfg.getDefaultDataRegionConfiguration.getName =>
                            storageCfg.getDefaultDataRegionConfiguration.getMaxSize
                        case None if metrics.head.getName == "sysMemPlc" =>
                            storageCfg.getSystemRegionMaxSize
                        case _ =>
                            0L
                    }
                    totalAvailableSize += a
                }
            }

            largeEntriesPagesPercentage = largeEntriesPagesPercentage * 100f / metrics.length
            pagesFillFactor = pagesFillFactor * 100f / metrics.length

            VisorDataRegionMetricRow(
                metrics.head.getName,
                totalAllocatedPages = totalAllocatedPages,
                totalAllocatedSize = totalAllocatedSize,
                allocationRate = allocationRate,
                evictionRate = evictionRate,
                largeEntriesPagesPercentage = largeEntriesPagesPercentage,
                pagesFillFactor = pagesFillFactor,
                dirtyPages = dirtyPages,
                pagesReplaceRate = pagesReplaceRate,
                physicalMemoryPages = physicalMemoryPages,
                physicalMemorySize = physicalMemorySize,
                checkpointBufferPages = checkpointBufferPages,
                checkpointBufferSize = checkpointBufferSize,
                pageSize = pageSize,
                totalAvailableSize = totalAvailableSize
            )
        }).toSeq.sortBy(_.name.toUpperCase)

        if (rows.nonEmpty || newRows.nonEmpty) {
            eventQueue { preserveSelection {() =>
                rows = newRows

                notifyTableDataChanged()
            }}
        }
    }

    // Add data change listener.
    VisorGuiModel.cindy.addListener(this, updateModel)
}

/**
  * Data region metric data structure.
  *
  * @param name Memory policy name.
  * @param totalAllocatedPages Total allocated pages.
  * @param totalAllocatedSize Total allocated size of all memory pages.
  * @param allocationRate Allocation rate (pages per second).
  * @param evictionRate Eviction rate (pages per second).
  * @param largeEntriesPagesPercentage Percentage of pages fully occupied by large entries that go beyond page size.
  * @param pagesFillFactor Pages fill factor.
  * @param dirtyPages For persistent data region: number of pages in memory not yet synchronized with persistent storage.
  * @param pagesReplaceRate Rate at which pages in memory are replaced with pages from persistent storage (pages per second).
  * @param physicalMemoryPages Number of pages residing in physical RAM.
  * @param physicalMemorySize Gets total size of pages loaded to the RAM, in bytes.
  * @param checkpointBufferPages For persistent data region: number of pages in checkpoint buffer.
  * @param checkpointBufferSize For persistent data region: checkpoint buffer size in bytes.
  * @param pageSize Page size.
  * @param totalAvailableSize Total MAX size of memory policies.
  */
case class VisorDataRegionMetricRow(
    name: String,
    totalAllocatedPages: Long,
    totalAllocatedSize: Long,
    allocationRate: Float,
    evictionRate: Float,
    largeEntriesPagesPercentage: Float,
    pagesFillFactor: Float,
    dirtyPages: Long,
    pagesReplaceRate: Float,
    physicalMemoryPages: Long,
    physicalMemorySize: Long,
    checkpointBufferPages: Long,
    checkpointBufferSize: Long,
    pageSize: Int,
    totalAvailableSize: Long
)
