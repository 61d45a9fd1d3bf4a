package org.renvano.visor.gui.tabs.cache

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.query.VisorQueryIndex
import org.renvano.visor.gui.common.dialogs.{VisorValueDialog, VisorValueTableModel}
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table.{VisorFilterRange, VisorFilterableTableModel, VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.common.{VisorNumberLabel, VisorOverlayBusyMessage, VisorSelectedNumberLabel}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import javax.swing.table.TableCellRenderer
import java.awt.Window
import javax.swing.event.ListSelectionEvent
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.VisorGuiUtils._

import scala.collection.JavaConversions._
import scala.xml.Elem

/**
 * Query indexes dialog.
 */
class VisorQueryIndexesDialog(win: Window) extends VisorValueDialog[Seq[VisorQueryIndex]](
    win,
    "Indexes",
    "Indexes",
    <html>Dynamically <b>Filter</b> Table By <b>Index Name</b></html>,
    new VisorQueryIndexesTableModel) {
    protected val detTotalLb = VisorNumberLabel("Fields:",
        <html><b>Total Number</b> Of Index Fields Showing => %s</html>
    )

    protected val detSelLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Index Fields => %s</html>
    )

    private[this] val detMdl = new VisorQueryIndexFieldsTableModel

    protected val detTbl = VisorTable(detMdl)(getName, detTotalLb, detSelLb)

    protected val detOvrTbl = VisorOverlayBusyMessage(
        new JideScrollPane(detTbl),
        "Empty",
        s"No index fields to show"
    )

    protected val detFilterTf = VisorTableFilterTextField(
        detMdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>Field Name</b> Or <b>Field Type</b> Or <b>Sort Direction</b></html>,
        Some(detTbl)
    )

    // Make connection.
    detMdl.setOverlay(detOvrTbl)

    tbl.singleSelection()

    tbl.addSelectionListener((_: ListSelectionEvent) => {
        value.foreach(v => {
            val row = if (tbl.getSelectedRow >= 0)
                tbl.getActualRowAt(tbl.getSelectedRow)
            else if (tbl.getRowCount == 1)
                0
            else
                -1

            val details =
                if (row >= 0)
                    v.find(_.getName == mdl.getValueAt(row, 0).toString)
                else
                    None

            detMdl.updateModel(details)
        })
    })

    createLayout()

    notResizable(900, 600)

    edtInvokeLater(() => tbl.selectRow(0))

    /** Creates dialog layout. */
    override protected def createLayout(): Unit = {
        if (detTotalLb != null) {
            VisorMigLayoutHelper(getContentPane, "ins 10, wrap", "[fill,40%][fill,grow,60%]", "[]5[fill,grow]10[]")
                .addBanner("view", "Indexes", s"Detailed Information About Indexes")
                .addPanel("[]15[]5[]15[]5[]", totalLb, filterTf, tbl.copyRowsAction, tbl.exportAction)
                .addPanel("[]15[]15[]5[grow]15[]5[]15[]5[]", detTotalLb, detSelLb, detFilterTf, detTbl.popupActions)
                .add(ovrTbl.layered)
                .add(detOvrTbl.layered)
                .addButtonsPanel("[]", closeAct)
        }
    }
}

/** Table model for query indexes. */
class VisorQueryIndexesTableModel extends VisorValueTableModel[Seq[VisorQueryIndex]] {
    private[this] var rows: Seq[String] = Seq.empty

    @impl def cellRenderer(col: Int): TableCellRenderer =
        new VisorTextCellRenderer(2, filterRange = (row: Int) => filterRange(row, col))

    @impl def selectionKeyAt(row: Int): Any = rows(row)

    @impl def unfilteredValueAt(row: Int, col: Int): Any = rows(row)

    @impl def getToolTipTextXml(col: Int): Elem =
        <html><b>Index Name</b>{SORT_TOOLTIP_HTML}</html>

    @impl def unfilteredRowCount: Int = rows.size

    @impl def getColumnCount() = 1

    override def getColumnName(col: Int): String = "Name"

    @impl def updateModel(values: Seq[VisorQueryIndex]) {
        eventQueue(() => {
            rows = values.map(_.getName())

            notifyTableDataChanged()
        })
    }

    @impl protected def textToFilter(row: Int) = rows(row)
}

/** Table model for query index fields. */
class VisorQueryIndexFieldsTableModel extends VisorFilterableTableModel {
    private[this] val ASC_DESC_VALUE = Map(true -> "Descending", false -> "Ascending")

    private[this] var rows: Seq[VisorQueryIndexFieldRow] = Seq.empty

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 =>
            new VisorTextCellRenderer(2, filterRange = (row: Int) => filterRange(row, col))

        case 1 =>
            new VisorTextCellRenderer(2,
                textFormatter = (data: Any) => ASC_DESC_VALUE(data.asInstanceOf[Boolean]),
                tooltipFormatter = (data: Any) => ASC_DESC_VALUE(data.asInstanceOf[Boolean]),
                filterRange = (row: Int) => filterRange(row, col))
    }

    @impl def selectionKeyAt(row: Int): Any = rows(row).name

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.name
            case 1 => r.desc
        }
    }

    @impl def getToolTipTextXml(col: Int): Elem = col match {
        case 0 =>
            <html><b>Field Name</b>{SORT_TOOLTIP_HTML}</html>
        case 1 =>
            <html><b>Field Sort Direction</b>{SORT_TOOLTIP_HTML}</html>
    }

    @impl def unfilteredRowCount: Int = rows.size

    @impl def getColumnCount() = 2

    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
        case 1 => "Sort Direction"
    }

    @impl def updateModel(values: Option[VisorQueryIndex]) {
        eventQueue(() => {
            rows = values match {
                case Some(v) =>
                    v.getFields.map(e => VisorQueryIndexFieldRow(e.getName, e.getSortOrder))
                case None =>
                    Seq.empty
            }

            notifyTableDataChanged()
        })
    }

    override protected def filterRow(row: Int): Array[VisorFilterRange] = {
        val r = rows(row)

        Array(
            findFirstInString(r.name),
            findFirstInString(ASC_DESC_VALUE(r.desc))
        )
    }

    @impl protected def textToFilter(row: Int) = ""
}

case class VisorQueryIndexFieldRow(name: String, desc: Boolean)
