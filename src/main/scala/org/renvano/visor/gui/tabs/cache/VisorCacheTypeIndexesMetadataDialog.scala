package org.renvano.visor.gui.tabs.cache

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.dialogs.{VisorValueTableModel, VisorValueDialog}
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.miglayout._
import org.apache.ignite.lang._
import java.awt._
import javax.swing.table.TableCellRenderer

import java.util.{Map => JavaMap}

import scala.collection.JavaConversions._

/**
 * Type metadata details dialog table model.
 */
class VisorCacheTypeIndexesMetadataTableModel
    extends VisorValueTableModel[JavaMap[String, JavaMap[String, IgniteBiTuple[String, Boolean]]]] {
    /** Rows. */
    private[this] var rows = Seq.empty[String]

    @impl def unfilteredRowCount = rows.size
    @impl def getColumnCount() = 1
    override def getColumnName(col: Int) = "Name"
    @impl def selectionKeyAt(row: Int): Any = rows(row)
    @impl protected def textToFilter(row: Int) = rows(row)

    @impl def cellRenderer(col: Int): TableCellRenderer =
        new VisorTextCellRenderer(alignment = 2, filterRange = filterRange(_, col))

    @impl def getToolTipTextXml(col: Int) =
        <html>
            <b>Index Name</b>{SORT_TOOLTIP_HTML}
        </html>

    @impl def unfilteredValueAt(row: Int, col: Int): Any = rows(row)

    @impl def updateModel(values: JavaMap[String, JavaMap[String, IgniteBiTuple[String, Boolean]]]) {
        eventQueue(() => {
            rows = values.toSeq.map(_._1)

            notifyTableDataChanged()
        })
    }
}

/**
 * Field descriptor.
 */
case class VisorCacheTypeIndexFieldsMetadataRow(
    name: String,
    fieldType: String,
    desc: Boolean
)

/**
 * Type metadata details dialog table model.
 */
class VisorCacheTypeIndexFieldsMetadataTableModel extends VisorFilterableTableModel {
    /** Index sort direction values. */
    private[this] val ASC_DESC_VALUE = Map(true -> "Descending", false -> "Ascending")

    /** Rows. */
    private[this] var rows = Seq.empty[VisorCacheTypeIndexFieldsMetadataRow]

    @impl def unfilteredRowCount = rows.size
    @impl def getColumnCount() = 3

    override def getColumnName(col: Int) = {
        col match {
            case 0 => "Name"
            case 1 => "Type"
            case 2 => "Sort Direction"
        }
    }

    @impl def selectionKeyAt(row: Int): Any = rows(row).name

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 | 1 => new VisorTextCellRenderer(alignment = 2, filterRange = filterRange(_, col))

        case 2 =>
            new VisorTextCellRenderer(
                alignment = 2,
                ascDescText = (data) => ASC_DESC_VALUE(data.asInstanceOf[Boolean]),
                ascDescSort = (data) => ASC_DESC_VALUE(data.asInstanceOf[Boolean]),
                filterRange = filterRange(_, col)
            )
    }

    @impl protected def textToFilter(row: Int) = ""

    override protected def filterRow(row: Int) = {
        val r = rows(row)

        Array(
            findFirstInString(r.name),
            findFirstInString(r.fieldType),
            findFirstInString(ASC_DESC_VALUE(r.desc))
        )
    }

    @impl def getToolTipTextXml(col: Int) = col match {
        case 0 ⇒
            <html>
                <b>Field Name</b>{SORT_TOOLTIP_HTML}
            </html>

        case 1 ⇒
            <html>
                <b>Field Type</b>{SORT_TOOLTIP_HTML}
            </html>

        case 2 ⇒
            <html>
                <b>Field Sort Direction</b>{SORT_TOOLTIP_HTML}
            </html>
    }

    @impl def unfilteredValueAt(row: Int, col: Int) = {
        val r = rows(row)

        col match {
            case 0 => r.name
            case 1 => r.fieldType
            case 2 => r.desc
        }
    }

    /**
     * Update detailed info with given details.
     *
     * @param values Detailed info.
     */
    @impl def updateModel(values: Option[JavaMap[String, IgniteBiTuple[String, Boolean]]]) {
        eventQueue(() => {
            rows = {
                values match {
                    case Some(v) ⇒
                        v.map(e => VisorCacheTypeIndexFieldsMetadataRow(
                            name = e._1,
                            fieldType = e._2.get1(),
                            desc = e._2.get2()
                        )).toSeq

                    case None => Seq.empty
                }
            }

            notifyTableDataChanged()
        })
    }
}

/**
 * Type metadata indexes dialog.
 *
 * @param win Parent window.
 */
class VisorCacheTypeIndexesMetadataDialog(win: Window) extends
    VisorValueDialog[JavaMap[String, JavaMap[String, IgniteBiTuple[String, Boolean]]]](
        win,
        "Indexes",
        "Indexes",
        <html>Dynamically <b>Filter</b> Table By <b>Index Name</b></html>,
        new VisorCacheTypeIndexesMetadataTableModel) {
    // Create details components.
    protected val detTotalLb = VisorNumberLabel("Fields:",
        <html><b>Total Number</b> Of Index Fields Showing => %s</html>)
    protected val detSelLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Index Fields => %s</html>)

    private[this] val detMdl = new VisorCacheTypeIndexFieldsMetadataTableModel

    protected val detTbl = VisorTable(detMdl, getName, detTotalLb, detSelLb)

    protected val detOvrTbl = VisorOverlayBusyMessage(new com.jidesoft.swing.JideScrollPane(detTbl), "Empty", "No index fields to show")

    // Filter for details table.
    protected val detFilterTf = VisorTableFilterTextField(
        detMdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>Field Name</b> Or <b>Field Type</b> Or <b>Sort Direction</b></html>,
        Some(detTbl)
    )

    detMdl.setOverlay(detOvrTbl)

    tbl.singleSelection()

    tbl.addSelectionListener(_ => {
        value.foreach(v => {
            val row =
                if (tbl.getSelectedRow() >= 0)
                    tbl.getSelectedRow()
                else {
                    if (tbl.getRowCount() == 1) 0 else -1
                }

            val details = if (row >= 0)
                Some(v(mdl.getValueAt(row, 0).toString))
            else
                None

            detMdl.updateModel(details)
        })
    })

    // Creates panel.
    createLayout()

    notResizable(900, 600)

    edtInvokeLater(() => tbl.selectRow(0))

    override protected def createLayout() {
        // Skipped while details components are not initialized yet.
        if (detTotalLb != null)
            VisorMigLayoutHelper(getContentPane, "ins 10, wrap", "[fill,40%][fill,grow,60%]", "[]5[fill,grow]10[]").
                addBanner("view", "Indexes", "Detailed Information About Indexes").
                addPanel("[]15[]5[]15[]5[]", Seq(totalLb, filterTf, tbl.copyRowsAction(), tbl.exportAction())).
                addPanel("[]15[]15[]5[grow]15[]5[]15[]5[]", Seq(detTotalLb, detSelLb, detFilterTf, detTbl.popupActions())).
                add(ovrTbl.layered).
                add(detOvrTbl.layered).
                addButtonsPanel("[]", closeAct)
    }
}
