package org.renvano.visor.gui.tabs.data.partitions.lost

import org.apache.ignite.internal.visor.cache.VisorCacheLostPartitionsTaskResult
import org.apache.ignite.internal.util.scala.impl

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._

import java.awt.Window
import java.util.UUID

import scala.collection.JavaConversions._
import scala.collection.mutable.ArrayBuffer
import scala.xml.Elem

import com.jidesoft.swing.JideScrollPane

import javax.swing.table.TableCellRenderer

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Visor cache lost partitions dialog.
 */
private class VisorCacheLostPartitionsDialog(
    cacheNames: Seq[String],
    nids: Seq[UUID],
    win: Window
) extends VisorDialog(win) {
    assert(nids != null)
    assert(nids.nonEmpty)

    closeAct.setTooltip(<html><b>Closes</b> Cache Lost Partitions Dialog</html>)

    private val mdl = new VisorCacheLostPartitionsTableModel

    private val tbl = VisorTable(mdl, getName)

    private val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Cache Lost Partitions By Cache Name Or Partition</html>
    )

    // Message shown when no lost partitions are found.
    private val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        "No Lost Partition",
        "Lost Partitions For Specified Caches Are Not Found."
    )

    // Set initial overlay message.
    mdl.setOverlay(ovrMsg)

    // Show busy icon until loading will be finished.
    private val ovrBusy = VisorOverlayBusyIcon(
        VisorMigLayoutHelper("ins 0, wrap", "[fill,grow]", "[]10[fill,grow]")
            .add(
                VisorMigLayoutHelper("ins 0, wrap", "[][fill,grow]15[]5[]15[]5[]")
                    .addNamed(filterTf)
                    .addButton(tbl.selectAllAction)
                    .addButton(tbl.selectNoneAction)
                    .addButton(tbl.copyRowsAction)
                    .addButton(tbl.exportAction)
                    .container
            )
            .add(ovrMsg.layered, "spanx, growx")
            .container
    )

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .addBanner("data_warning", "Cache Lost Partitions", "List Of Lost Partitions", None)
        .add(ovrBusy.layered)
        .addButtonsPanel("[]", closeAct)

    setDefaultAction(closeAct, focused = false)
    setEscAction(closeAct)
    setActiveControl(filterTf)

    notResizable(500, 500)

    VisorGuiUtils.spawn("get-lost-partitions", {
        VisorGuiUtils.eventQueue(ovrBusy.setBusy(true))

        try {
            val res = VisorGuiModel.cindy.cacheLostPartitions(nids.head, cacheNames)

            mdl.updateModel(res)
        }
        finally {
            VisorGuiUtils.eventQueue(ovrBusy.setBusy(false))
        }
    })
}

object VisorCacheLostPartitionsDialog {
    /**
     * Opens Visor lost partitions dialog.
     *
     * @param cacheNames Selected cache names.
     * @param nids Node IDs, the first one is queried for lost partitions.
     * @param win Parent window.
     */
    def openFor(cacheNames: Seq[String], nids: Seq[UUID], win: Window) {
        new VisorCacheLostPartitionsDialog(cacheNames, nids, win).centerShow()
    }
}

/**
 * Cache lost partitions table model.
 */
class VisorCacheLostPartitionsTableModel extends VisorFilterableTableModel {
    /** Cache name renderer. */
    private val NAME_CELL_RENDERER = VisorNullableNameCellRenderer.cache((row: Int) => filterRange(row, 0))

    /** Partition number renderer. */
    private val PARTITION_CELL_RENDERER = new VisorTextCellRenderer(2, rangeFn = (row: Int) => filterRange(row, 1))

    /** Row data. */
    private var rows = Array.empty[VisorCacheLostPartitionsTableRow]

    /** @inheritdoc */
    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Cache"
            case 1 => "Partition"
        }
    }

    /** @inheritdoc */
    @impl def getToolTipTextXml(col: Int): Elem = {
        col match {
            case 0 => <html><b>Cache Name</b>{SORT_TOOLTIP_HTML}</html>
            case 1 => <html><b>Partition</b>{SORT_TOOLTIP_HTML}</html>
        }
    }

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        col match {
            case 0 => NAME_CELL_RENDERER
            case 1 => PARTITION_CELL_RENDERER
        }
    }

    /** Selection key of row: cache name and partition. */
    @impl def selectionKeyAt(actualRow: Int): Any = {
        val r = rows(actualRow)

        (r.cacheName, r.partition)
    }

    /** @inheritdoc */
    override def unfilteredValueAt(row: Int, col: Int) = {
        val r = rows(row)

        col match {
            case 0 => r.cacheName
            case 1 => r.partition
        }
    }

    /** @inheritdoc */
    @impl def getColumnCount() = 2

    /** @inheritdoc */
    @impl def unfilteredRowCount = rows.length

    /** @inheritdoc */
    override def columnWidth(col: Int): Double = {
        col match {
            case 0 => 50
            case 1 => 50
        }
    }

    /** @inheritdoc */
    override def sortColumns: Seq[Int] = Seq(0, 1)

    /** @inheritdoc */
    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        Array(
            findFirstInString(NAME_CELL_RENDERER.toString(unfilteredValueAt(row, 0).asInstanceOf[AnyRef])),
            findFirstInString(PARTITION_CELL_RENDERER.toString(unfilteredValueAt(row, 1).asInstanceOf[AnyRef]))
        )
    }

    /** @inheritdoc */
    @impl protected def textToFilter(row: Int): String = "" // No complex objects, we can filter on a pure value.

    /**
     * Update data in model.
     *
     * @param data Update model data.
     */
    def updateModel(data: VisorCacheLostPartitionsTaskResult) {
        val newRows = ArrayBuffer.empty[VisorCacheLostPartitionsTableRow]

        for (cache <- data.getLostPartitions) {
            for (p <- cache._2) {
                newRows += VisorCacheLostPartitionsTableRow(
                    cache._1,
                    p
                )
            }
        }

        VisorGuiUtils.eventQueue {
            rows = newRows.toArray

            notifyTableDataChanged()
        }
    }
}

/**
 * Lost partitions table row model.
 *
 * @param cacheName Cache name.
 * @param partition Lost partition number.
 */
case class VisorCacheLostPartitionsTableRow(
    cacheName: String,
    partition: Int
)
