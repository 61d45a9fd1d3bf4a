package org.renvano.visor.gui.tabs.data

import java.util.{Comparator, UUID}

import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.cache.VisorMemoryMetrics
import org.apache.ignite.internal.visor.util.VisorTaskUtils._
import org.renvano.visor.common._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.model._

import javax.swing.event.ListSelectionEvent
import javax.swing.table.TableCellRenderer
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorCollectionUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import scala.collection.JavaConversions._
import scala.collection.Seq
import scala.xml.Elem

/**
 * ==Overview==
 * Visor 'memory metrics' panel.
 */
class VisorMemoryMetricsPanel(title: String) extends VisorPanel with VisorCompoundUpdateListener
    with VisorMasterPanel[UUID, String] {

    /** Last selected policies. */
    private[this] var lastSelectedPolicies: Seq[String] = Seq(null)

    /** Last selected nodes. */
    private[this] var lastSelectedNodeIds = Seq.empty[UUID]

    /** Table model. */
    private[this] val mdl = new VisorMemoryMetricsTableModel()

    private[this] val titleLb = VisorNumberLabel(title, <html><b>Total Number</b> Of Caches Showing => %s</html>)
    private[this] val selLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Caches => %s</html>)

    /** Table itself. */
    private[this] val tbl = VisorTable(mdl, "MemoryMetricsTab", titleLb, selLb)

    /** Componentn to filter table. */
    private[this] val filterTf = VisorTableFilterTextField(mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Table By Memory Policy Name</html>,
        Some(tbl)
    )

    tbl.multipleSelection()

    /** Overlay message for table */
    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Memory Policies Found")

    assert(title != null)

    mdl.addCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .addPanel(
            "[]15[]15[]5[]push[]5[]15[]5[]",
            titleLb, selLb, filterTf, tbl.popupActions
        ).add(ovrMsg.layered)

    tbl.sortColumn(0) // Default sorting.

    tbl.addPopup(tbl.popupActions)

    // Update selection model when user selected another policy in the table
    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate)
            onTableSelectionOrDataChange()
    })

    /**
      * Compound data change listener callback.
      */
    @impl def updated(): Unit = {
        VisorGuiUtils.eventQueue {
            onTableSelectionOrDataChange()
        }
    }

    /**
      * Clears table selection.
      */
    def clearSelection() {
        tbl.clearSelection()
    }

    /**
      * Cleanup panel before destroy.
      */
    def cleanup() {
        mdl.cleanup()
    }

    /**
      * 'onSelectionChange' and 'onCacheChanged' handler
      *
      * @param force Force listener notification.
      */
    private[this] def onTableSelectionOrDataChange(force: Boolean = false) {
        val names = selectedNames()

        if (force || different(lastSelectedPolicies, names)) {
            lastSelectedPolicies = names

            fireFiltered(lastSelectedPolicies)
        }
    }

    /**
      * Gets selected names.
      *
      * @return Selected names.
      */
    private[this] def selectedNames(): Seq[String] = {
        mdl.selection().sortBy(escapeName(_))
    }

    override def onRelatedChanged(parents: Seq[UUID]): Unit = {
        lastSelectedNodeIds = parents
    }

    @impl def onMasterChanged(parents: Seq[UUID]): Unit = {
        mdl.nids = Some(parents)
        mdl.updateModel()
    }

    override def switch() = {
        mdl.nids = None

        clearSelection()
        mdl.updateModel()
        onTableSelectionOrDataChange(true)
    }
}

/**
  * Memory Metrics table model.
  */
class VisorMemoryMetricsTableModel extends VisorFilterableTableModel {
    /** Actual rows data. */
    @volatile private[this] var rows = Seq.empty[VisorMemoryMetricRow]

    /** Node filter */
    @volatile private[data] var nids: Option[Seq[UUID]] = None

    @impl def getColumnCount(): Int = {
        9
    }

    @impl def unfilteredRowCount: Int = {
        rows.size
    }

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.name
            case 1 => long2Long(r.totalAllocatedPages)
            case 2 => float2Float(r.allocationRate)
            case 3 => float2Float(r.evictionRate)
            case 4 => float2Float(r.largeEntriesPagesPercentage)
            case 5 => float2Float(r.pagesFillFactor)
            case 6 => long2Long(r.dirtyPages)
            case 7 => float2Float(r.pagesReplaceRate)
            case 8 => long2Long(r.physicalMemoryPages)
        }
    }

    override protected def textToFilter(row: Int): String = ""

    @impl def getToolTipTextXml(col: Int): Elem = {
        col match {
            case 0 => <html><b>Memory Policy Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Total Allocated Pages</b>{SORT_TOOLTIP_HTML}</html>
            case 2 => <html><b>Allocation Rate</b>{SORT_TOOLTIP_HTML}</html>
            case 3 => <html><b>Eviction Rate</b>{SORT_TOOLTIP_HTML}</html>
            case 4 => <html><b>Large Entries Pages Percentage</b>{SORT_TOOLTIP_HTML}</html>
            case 5 => <html><b>Pages Fill Factor</b>{SORT_TOOLTIP_HTML}</html>
            case 6 => <html><b>Dirty Pages</b>{SORT_TOOLTIP_HTML}</html>
            case 7 => <html><b>Pages Replace Rate</b>{SORT_TOOLTIP_HTML}</html>
            case 8 => <html><b>Physical Memory Pages</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    /**
      * Shutdown model - remove listeners.
      */
    def cleanup() {
        VisorGuiModel.cindy.removeListener(this)
    }

    /**
      * @return Column width.
      */
    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 20
            case 1 => 10
            case 2 => 10
            case 3 => 10
            case 4 => 10
            case 5 => 10
            case 6 => 10
            case 7 => 10
            case 8 => 10
        }
    }

    override def getColumnName(col: Int): String = {
        col match {
            case 0 => "Name"
            case 1 => "Allocated Pages"
            case 2 => "Allocation Rate"
            case 3 => "Eviction Rate"
            case 4 => "Large Entries"
            case 5 => "Pages Fill Factor"
            case 6 => "Dirty Pages"
            case 7 => "Pages Replace Rate"
            case 8 => "Physical Memory Pages"
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => new VisorTextCellRenderer(filterRange = (row: Int) => filterRange(row, 0))

            case 1 => VisorNumberCellRenderer(<html><b>Allocated Pages</b> => %s</html>)
            case 2 => VisorNumberCellRenderer(<html><b>Allocation Rate</b> => %s</html>, mode = VisorNumberCellRendererMode.NUMBER)
            case 3 => VisorNumberCellRenderer(<html><b>Eviction Rate</b> => %s</html>, mode = VisorNumberCellRendererMode.NUMBER)
            case 4 => VisorNumberCellRenderer(<html><b>Large Entries Pages Percentage</b> => %s</html>, mode = VisorNumberCellRendererMode.PERCENT)
            case 5 => VisorNumberCellRenderer(<html><b>Pages Fill Factor</b> => %s</html>, mode = VisorNumberCellRendererMode.PERCENT)
            case 6 => VisorNumberCellRenderer(<html><b>Dirty Pages</b> => %s</html>)
            case 7 => VisorNumberCellRenderer(<html><b>Pages Replace Rate</b> => %s</html>, mode = VisorNumberCellRendererMode.NUMBER)
            case 8 => VisorNumberCellRenderer(<html><b>Physical Memory Pages</b> => %s</html>)
        }
    }

    override def columnComparator(col: Int): Option[Comparator[_]] = {
        col match {
            case 0 => VisorComparator.IGNORE_CASE_STR_COMP

            case _ => super.columnComparator(col)
        }
    }

    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        Array(findFirstInString(unfilteredValueAt(row, 0).asInstanceOf[String]))
    }

    override def selectionKeyAt(row: Int): Any = rows(row).name

    /**
      * Updates table model.
      */
    def updateModel(): Unit = {
        val memoryMetrics = nids match {
            case Some(nodes) => VisorGuiModel.cindy.memoryMetrics.filter(t => nodes.contains(t._1))
            case None => VisorGuiModel.cindy.memoryMetrics
        }

        var memoryMetricsMap: Map[String, Seq[VisorMemoryMetrics]] = Map.empty[String, Seq[VisorMemoryMetrics]]

        memoryMetrics.values.foreach(cacheSeq => cacheSeq.foreach(mm => {
            memoryMetricsMap.get(mm.getName) match {
                case Some(seq) => memoryMetricsMap += (mm.getName -> (seq :+ mm))
                case None => memoryMetricsMap += (mm.getName -> Seq(mm))
            }
        }))

        val newRows = (for (metrics <- memoryMetricsMap.values if metrics.nonEmpty) yield {
            var totalAllocatedPages: Long = 0
            var allocationRate: Float = 0

            var evictionRate: Float = 0

            var largeEntriesPagesPercentage: Float = 0

            var pagesFillFactor: Float = 0

            var dirtyPages: Long = 0

            var pagesReplaceRate: Float = 0

            var physicalMemoryPages: Long = 0

            metrics.foreach(m => {
                totalAllocatedPages += m.getTotalAllocatedPages
                allocationRate += m.getAllocationRate
                evictionRate += m.getEvictionRate
                largeEntriesPagesPercentage += m.getLargeEntriesPagesPercentage
                pagesFillFactor += m.getPagesFillFactor
                dirtyPages += m.getDirtyPages
                pagesReplaceRate += m.getPagesReplaceRate
                physicalMemoryPages += m.getPhysicalMemoryPages
            })

            largeEntriesPagesPercentage = largeEntriesPagesPercentage*100/metrics.length
            pagesFillFactor = pagesFillFactor*100/metrics.length

            new VisorMemoryMetricRow(
                metrics.head.getName,
                totalAllocatedPages,
                allocationRate,
                evictionRate,
                largeEntriesPagesPercentage,
                pagesFillFactor,
                dirtyPages,
                pagesReplaceRate,
                physicalMemoryPages
            )
        }).toSeq.sortBy(_.name.toUpperCase)

        if (rows.nonEmpty || newRows.nonEmpty) {
            VisorGuiUtils.eventQueue {
                preserveSelection {
                    () => {
                        rows = newRows

                        notifyTableDataChanged()
                    }
                }
            }
        }
    }

    /*
     * Add listener to update model if topology change.
     */
    VisorGuiModel.cindy.addListener(this, () => {
        updateModel()
    })
}

/**
  * Data transfer object for memory metrics.
  *
  * @param name Name of the memory Policy
  * @param totalAllocatedPages Total allocated pages
  * @param allocationRate Rate of allocation
  * @param evictionRate Rate of eviction
  * @param largeEntriesPagesPercentage Percentage of large pages
  * @param pagesFillFactor Pages fill factor
  * @param dirtyPages Dirty pages
  * @param pagesReplaceRate Pages replace rate
  * @param physicalMemoryPages Physical memory pages
  */
case class VisorMemoryMetricRow(
    name: String,
    totalAllocatedPages: Long,
    allocationRate: Float,
    evictionRate: Float,
    largeEntriesPagesPercentage: Float,
    pagesFillFactor: Float,
    dirtyPages: Long,
    pagesReplaceRate: Float,
    physicalMemoryPages: Long
)
