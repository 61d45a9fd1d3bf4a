package org.renvano.visor.gui.tabs.node

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table._

import java.awt.Window
import javax.swing.event._
import javax.swing.table._
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import scala.collection.JavaConversions._

/**
 * 'Interop Portable Types' dialog.
 */
class VisorInteropPortableTypesDialog(win: Window)
    extends VisorValueDialog[java.util.Collection[String]](win) {
    private[this] val totalLb = VisorNumberLabel("Types:",
        <html>
            <b>Total Number</b> Of Interop Portable Types Showing => %s
        </html>
    )

    private[this] val selLb = VisorSelectedNumberLabel(
        <html>
            <b>Number Of Selected</b> Interop Portable Types => %s
        </html>
    )

    private[this] val mdl = new VisorInteropPortableTypesTableModel
    private[this] val tbl = VisorTable(mdl, selLb)

    mdl.addTableModelListener(new TableModelListener {
        def tableChanged(e: TableModelEvent) {
            totalLb.setNumber(tbl.getRowCount)
        }
    })

    private[this] val ovrTbl = VisorOverlayBusyMessage(new JideScrollPane(tbl), "Empty", "No types to show")

    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>
            Dynamically <b>Filter</b> Table By <b>Type</b>
        </html>,
        Some(tbl)
    )

    // Interop Portable Types dialog layout configuration.
    mdl.setOverlay(ovrTbl)

    VisorMigLayoutHelper(getContentPane, "ins 10, wrap", "[fill,grow]", "[]5[fill,grow]10[]")
        .addBanner("view", "Interop Portable Types", "Detailed Information About Interop Portable Types")
        .add(
            VisorMigLayoutHelper("ins 0", "[]5[]15[]5[]push[]5[]15[]5[]")
                .add(totalLb)
                .add(selLb)
                .addNamed(filterTf)
                .addButton(tbl.selectAllAction)
                .addButton(tbl.selectNoneAction)
                .addButton(tbl.exportAction)
                .addButton(tbl.copyRowsAction)
                .container)
        .add(ovrTbl.layered)
        .addButtonsPanel("[]", closeAct)

    notResizable(600, 500)

    /**
     * Update types value.
     */
    @impl def setValue(value: java.util.Collection[String]) {
        mdl.updateModel(value)

        totalLb.setNumber(mdl.getRowCount)
    }
}

/**
 * Table model for interop portable types.
 */
class VisorInteropPortableTypesTableModel extends VisorFilterableTableModel {
    /** Sequence of names of interop portable types. */
    private[this] var rows = Seq.empty[String]

    @impl def cellRenderer(col: Int): TableCellRenderer = {
        new VisorTextCellRenderer(2, filterRangeOf = filterRange(_, col))
    }

    @impl protected def textToFilter(row: Int) = rows(row)

    @impl def selectionKeyAt(row: Int) = rows(row)

    @impl def unfilteredValueAt(row: Int, col: Int): String = rows(row)

    /**
     * Update Interop Portable types model.
     *
     * @param values Collection of interop portable type names.
     */
    def updateModel(values: java.util.Collection[String]) {
        VisorGuiUtils.eventQueue {
            rows = values.toSeq

            notifyTableDataChanged()
        }
    }

    @impl def getToolTipText(col: Int) =
        VisorGuiUtils.xmlElementToString(
            <html>
                <b>Type</b>{SORT_TOOLTIP_HTML}
            </html>
        )

    @impl def unfilteredRowCount = rows.size

    @impl def getColumnCount(): Int = 1

    override def getColumnName(col: Int) = "Type"
}
