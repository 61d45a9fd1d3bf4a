package org.renvano.visor.gui.tabs.data.portables

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.binary._
import org.renvano.visor.common.VisorComparator
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers.{VisorNullableNameCellRenderer, VisorTextCellRenderer}
import org.renvano.visor.gui.common.table.{VisorFilterRange, VisorFilterableTableModel, VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.msgbox.VisorMessageBox

import java.awt.Window
import java.util.Comparator
import javax.swing.table.TableCellRenderer

import com.jidesoft.swing.JideScrollPane

import scala.collection.JavaConversions._
import scala.xml.Elem

/**
 * Dialog to explore metadata of binary objects.
 */
final class VisorBinaryMetadataDialog(win: Window) extends VisorDialog(win) {
    private[this] var binaryMeta = Seq.empty[VisorBinaryMetadata]

    // Refresh action.
    private[this] val refreshAct = {
        val a = closeAct

        a.setTooltip(<html><b>Closes</b> Binary Metadata Dialog</html>)

        VisorAction("Refresh",
        <html>
            <b>Refreshes</b> Binary Metadata<br/><br/>
            <b>NOTE:</b> Dialog does not refresh automatically.
        </html>,
            "element_refresh"){_ => refresh()}
    }

    private[this] val typesMdl  = new VisorBinaryMetadataTypesTableModel
    private[this] val typesLb   = VisorNumberLabel("Types:",
        <html><b>Total Number</b> Of Types Showing => %s</html>,
        typesMdl.getRowCount
    )
    private[this] val typesTbl  = VisorTable(typesMdl, getName, typesLb)

    private[this] val typesOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(typesTbl),
        "No Types",
        "No types to show."
    )

    typesMdl.setOverlay(typesOvrMsg)

    private[this] val fieldsSelLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Fields => %s</html>
    )

    private[this] val fieldsMdl  = new VisorBinaryMetadataFieldsTableModel
    private[this] val fieldsLb   = VisorNumberLabel("Fields:",
        <html><b>Total Number</b> Of Fields Showing For Selected Type => %s</html>)
    private[this] val fieldsTbl  = VisorTable(fieldsMdl, getName, fieldsLb, fieldsSelLb)

    private[this] val fieldsOvrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(fieldsTbl),
        "No Fields",
        "No fields to show."
    )

    fieldsMdl.setOverlay(fieldsOvrMsg)

    private[this] val typeFilterTf = VisorTableFilterTextField(
        typesMdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>Type Name</b></html>
    )

    private[this] val fieldFilterTf = VisorTableFilterTextField(
        fieldsMdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>Field Name</b> Or <b>Field Type Name</b> Or <b>Field Id</b></html>
    )

    typesTbl.addPopup(Seq(typesTbl.copyRowsAction, typesTbl.exportAction))
    typesTbl.singleSelection()

    typesTbl.addSelectionListener(e => {
        if (!e.getValueIsAdjusting)
            onTypeSelected()
    })

    typesMdl.addModelChangedListener(_ => updateOverlay())

    fieldsTbl.addSelectionListener(e => {
        if (!e.getValueIsAdjusting)
            fieldsSelLb.setSelected(fieldsTbl.getSelectedRowCount)
    })

    fieldsMdl.addModelChangedListener(_ => updateOverlay())

    /**
     * Shows hint to select type when types exist but none is selected.
     */
    private[this] def updateOverlay() {
        if (typesTbl.getRowCount == 0 || typesTbl.getSelectedRowCount > 0)
            fieldsOvrMsg.setMessage("No Fields", "No fields to show.")
        else
            fieldsOvrMsg.setMessage("No Fields", "Select type to show fields.")

        fieldsOvrMsg.layered.repaint()
    }

    private[this] def onTypeSelected() {
        val selRow = typesTbl.getSelectedRow

        if (selRow >= 0) {
            val selType = typesMdl.typeAt(selRow)

            fieldsMdl.update(binaryMeta.find(_.getTypeName == selType))
        }
        else
            fieldsMdl.update(None)
    }

    // Tables panel.
    private[this] val dataPnl = VisorMigLayoutHelper("ins 0, wrap", "[400,fill]10[fill,grow]", "[fill,grow]")
        .add(VisorMigLayoutHelper("ins 0, wrap", "[]15[]5[]15:push[]5[]")
            .add(typesLb)
            .addNamed(typeFilterTf)
            .addButton(typesTbl.copyRowsAction)
            .addButton(typesTbl.exportAction)
            .add(typesOvrMsg.layered, "spanx, growx")
            .container
        )
        .add(VisorMigLayoutHelper("ins 0,wrap", "[]15[]15[]5[]15:push[]5[]15[]5[]", "[][fill,grow]")
            .add(fieldsLb)
            .add(fieldsSelLb)
            .addNamed(fieldFilterTf)
            .addButton(fieldsTbl.selectAllAction)
            .addButton(fieldsTbl.selectNoneAction)
            .addButton(fieldsTbl.copyRowsAction)
            .addButton(fieldsTbl.exportAction)
            .add(fieldsOvrMsg.layered, "spanx, growx")
            .container
        ).container

    private[this] val ovrData = VisorOverlayBusyIcon(dataPnl)

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[fill,grow]10[]")
        .addBanner("cubes", "Binary Metadata", "Explore Metadata For Binary Objects")
        .add(ovrData.layered)
        .addButtonsPanel("[]15[]", refreshAct, closeAct)

    /**
     * Loads binary metadata in background thread.
     */
    private[this] def refresh() {
        VisorGuiUtils.spawn("update-binary-metadata", {
            VisorGuiUtils.eventQueue {
                ovrData.setBusy(true)
            }

            try {
                binaryMeta = VisorGuiModel.cindy.binaryMetadata()

                typesMdl.update(binaryMeta)
            }
            catch {
                case e: Throwable =>
                    VisorGuiUtils.eventQueue {
                        VisorMessageBox.omg(
                            this,
                            "Visor failed to get binary metadata",
                            e
                        )
                    }
            } finally {
                VisorGuiUtils.eventQueue {
                    ovrData.setBusy(false)
                }
            }
        })
    }

    // Set dialog properties.
    notResizable(1000, 500)

    refresh()
}

/**
 * Types table model.
 */
private class VisorBinaryMetadataTypesTableModel extends VisorFilterableTableModel {
    /** Rows. */
    private[this] var rows = Seq.empty[VisorBinaryMetadata]

    @impl def getColumnCount(): Int = 2

    @impl def unfilteredRowCount: Int = rows.size

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.getTypeName
            case 1 => r.getAffinityKeyFieldName
        }
    }

    override def getColumnName(col: Int): String = col match {
        case 0 => "Type"
        case 1 => "Affinity Key"
    }

    @impl def getToolTipTextXml(col: Int): Elem = col match {
        case 0 => <html><b>Type Name</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Optional Affinity Key</b>{SORT_TOOLTIP_HTML}</html>
    }

    override def columnWidth(col: Int): Double = col match {
        case 0 => 60
        case 1 => 40
    }

    private[this] val affRenderer = new VisorNullableNameCellRenderer(
        <html><b>Affinity Key</b> => %s</html>,
        row => filterRange(row, 1),
        align = 2
    )

    override protected def filterRow(row: Int): Array[VisorFilterRange] = Array(
        findFirstInString(rows(row).getTypeName),
        findFirstInString(affRenderer.toString(rows(row).getAffinityKeyFieldName))
    )

    @impl def cellRenderer(col: Int): TableCellRenderer = col match {
        case 0 => new VisorTextCellRenderer(maxFractionDigits = 2, formatFilter = row => filterRange(row, 0))
        case 1 => affRenderer
    }

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).getTypeName

    def typeAt(row: Int): String = rows(actualRowAt(row)).getTypeName

    override def columnComparator(col: Int): Option[Comparator[_]] = VisorComparator.IGNORE_CASE_STR_COMP

    override protected def textToFilter(row: Int): String = ""

    def update(data: Seq[VisorBinaryMetadata]) {
        val newRows = data.sortBy(_.getTypeName)

        VisorGuiUtils.eventQueue {
            preserveSelection (() => {
                rows = newRows

                notifyTableDataChanged()
            })

            // Select first type if nothing is selected.
            if (sortableTable.getSelectedRowCount == 0 && sortableTable.getRowCount > 0)
                sortableTable.selectRow(0)
        }
    }
}

/**
 * Table model for binary type fields.
 */
private class VisorBinaryMetadataFieldsTableModel extends VisorFilterableTableModel {
    /** Rows. */
    private[this] var rows = Seq.empty[VisorBinaryMetadataField]

    @impl def unfilteredRowCount: Int = rows.size

    @impl def getColumnCount(): Int = 3

    @impl def unfilteredValueAt(row: Int, col: Int): Any = {
        val r = rows(row)

        col match {
            case 0 => r.getFieldName
            case 1 => r.getFieldTypeName
            case 2 => r.getFieldId
        }
    }

    @impl def getToolTipTextXml(col: Int): Elem = col match {
        case 0 => <html><b>Field Name</b>{SORT_TOOLTIP_HTML}</html>
        case 1 => <html><b>Field Type Name</b>{SORT_TOOLTIP_HTML}</html>
        case 2 => <html><b>Field Id</b>{SORT_TOOLTIP_HTML}</html>
    }

    override def columnWidth(col: Int): Double = col match {
        case 0 => 30
        case 1 => 70
        case 2 => 15
    }

    override def getColumnName(col: Int): String = col match {
        case 0 => "Name"
        case 1 => "Type"
        case 2 => "Id"
    }

    @impl def cellRenderer(col: Int): TableCellRenderer =
        new VisorTextCellRenderer(maxFractionDigits = 2, formatFilter = row => filterRange(row, col))

    /**
     * Update fields table model with new data.
     *
     * @param metadata Binary metadata container with fields to show, or `None` to clear model.
     */
    def update(metadata: Option[VisorBinaryMetadata]) {
        val newRows = metadata match {
            case Some(meta) =>
                meta.getFields.toSeq.sortBy(_.getFieldName)

            case None => Seq.empty
        }

        VisorGuiUtils.eventQueue {
            preserveSelection (() => {
                rows = newRows

                notifyTableDataChanged()
            })
        }
    }

    def fieldAt(row: Int): String = rows(actualRowAt(row)).getFieldName

    @impl def selectionKeyAt(actualRow: Int): String = rows(actualRow).getFieldName

    override def columnComparator(col: Int): Option[Comparator[_]] = col match {
        case 0 | 1 => VisorComparator.IGNORE_CASE_STR_COMP
        case _ => super.columnComparator(col)
    }

    override protected def textToFilter(row: Int): String = ""

    override protected def filterRow(row: Int): Array[VisorFilterRange] = Array(
        findFirstInString(unfilteredValueAt(row, 0).toString),
        findFirstInString(unfilteredValueAt(row, 1).toString),
        findFirstInString(unfilteredValueAt(row, 2).toString)
    )
}
