package org.renvano.visor.gui.tabs.dr

import com.jidesoft.swing.JideScrollPane
import org.apache.ignite.internal.util.scala.impl
import org.renvano.grid.internal.visor.dr.VisorDrSenderHubConnectionConfiguration
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.dialogs.{VisorValueTableModel, VisorValueDialog}
import org.renvano.visor.gui.common.renderers.VisorTextCellRenderer
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import java.awt.Window
import java.util
import scala.collection.JavaConversions._
import javax.swing.table._

/**
 * Connection configuration details dialog.
 */
class VisorDrSenderHubConnectionConfigurationsDialog(
    private[this] val win: Window)
    extends VisorValueDialog[java.lang.Iterable[VisorDrSenderHubConnectionConfiguration]](
        win,
        "Connection Configurations",
        "Configurations",
        <html>Dynamically <b>Filter</b> Table By <b>Remote Center ID</b></html>,
        new VisorDrSenderHubConnectionConfigurationsTableModel
) {
    protected val detTotalLb = VisorNumberLabel(
        "Configurations:",
        <html><b>Total Number</b> Of Connection Configuraitons Showing => %s</html>)

    protected val detSelLb = VisorSelectedNumberLabel(
        <html><b>Number Of Selected</b> Connection Configuraitons => %s</html>)

    /** Addresses table model. */
    private[this] val detMdl = new VisorDrSenderHubConnectionAddressesTableModel

    /** Addresses table. */
    protected val detTbl = VisorTable(detMdl, "DrSenderTab", detTotalLb, detSelLb)

    /** Overlay table with message label. */
    protected val detOvrTbl = VisorOverlayBusyMessage(new JideScrollPane(detTbl), "Empty", s"No Addresses to show")

    /** Address filter field. */
    protected val detFilterTf = VisorTableFilterTextField(
        detMdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Table By <b>Connection address</b></html>,
        Some(detTbl)
    )

    detMdl.setOverlay(detOvrTbl)

    /**
     * Handler for table selection and compound update.
     */
    private[this] def onSelectionOrDataChanged() {
        value.foreach(_ => {
            val row =
                if (tbl.getSelectedRow >= 0)
                    tbl.getSelectedRow
                else if (tbl.getRowCount == 1)
                    0
                else
                    -1

            val details = if (row >= 0) {
                value.flatMap(v => {
                    val id = mdl.selectionKeyAt(tbl.getActualRowAt(row)).toString

                    v.find(_.getDataCenterId.toString == id).map(_.getReceiverHubAddresses) })
            }
            else
                None

            detMdl.updateModel(details)
        })
    }

    // Add listener.
    tbl.singleSelection()
    tbl.addSelectionAndCompoundUpdateListener(onSelectionOrDataChanged)

    // Create dialog layout.
    createLayout()

    // Size of dialog.
    notResizable(900, 600)

    // Select first row later on EDT.
    VisorGuiUtils.edtInvokeLater {
        tbl.selectRow(0)
    }

    /**
     * Creates panel layout.
     */
    protected override def createLayout() {
        // Skip until own fields are initialized.
        if (detTotalLb != null) {
            VisorMigLayoutHelper(getContentPane, "ins 10, wrap", "[fill,40%][fill,grow,60%]", "[]5[fill,grow]10[]")
                .addBanner(
                    "view", "Connection Configurations", s"Detailed Information About Connection Configurations")
                .addPanel("[]15[]5[]15[]5[]", totalLb, filterTf, tbl.copyRowsAction, tbl.exportAction)
                .addPanel("[]15[]15[]5[grow]15[]5[]15[]5[]",
                    detTotalLb, detSelLb, detFilterTf, detTbl.popupActions)
                .add(ovrTbl.layered)
                .add(detOvrTbl.layered)
                .addButtonsPanel("[]", closeAct)
        }
    }
}

/**
 * Connection Configurations table model.
 */
class VisorDrSenderHubConnectionConfigurationsTableModel
    extends VisorValueTableModel[java.lang.Iterable[VisorDrSenderHubConnectionConfiguration]] {
    /** Displayed Data Center IDs. */
    private[this] var rows = Seq.empty[String]

    /** {@inheritDoc} */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        new VisorTextCellRenderer(2, filterRange = (row: Int) => filterRange(row, col))

    /** {@inheritDoc} */
    @impl def selectionKeyAt(row: Int): Any = rows(row)

    /** {@inheritDoc} */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = rows(row)

    /** {@inheritDoc} */
    @impl def getToolTipTextXml(col: Int) =
        <html><b>Data Center ID</b>{SORT_TOOLTIP_HTML}</html>

    /** {@inheritDoc} */
    @impl def unfilteredRowCount = rows.size

    /** {@inheritDoc} */
    @impl def getColumnCount() = 1

    /** {@inheritDoc} */
    override def getColumnName(col: Int) = "Data Center ID"

    /** {@inheritDoc} */
    @impl def updateModel(values: java.lang.Iterable[VisorDrSenderHubConnectionConfiguration]) {
        VisorGuiUtils.eventQueue(() => {
            rows = values.toSeq.map(_.getDataCenterId.toString).sorted

            notifyTableDataChanged()
        })
    }

    /** {@inheritDoc} */
    @impl protected def textToFilter(row: Int) = rows(row)
}

/**
 * Selected connection configuration addresses table model.
 */
class VisorDrSenderHubConnectionAddressesTableModel extends VisorFilterableTableModel {
    /** Displayed Addresses. */
    private[this] var rows = Seq.empty[String]

    /** {@inheritDoc} */
    @impl def cellRenderer(col: Int): TableCellRenderer =
        new VisorTextCellRenderer(2, filterRange = (row: Int) => filterRange(row, col))

    /** {@inheritDoc} */
    @impl def selectionKeyAt(row: Int): Any = rows(row)

    /** {@inheritDoc} */
    @impl def unfilteredValueAt(row: Int, col: Int): Any = rows(row)

    /** {@inheritDoc} */
    @impl def getToolTipTextXml(col: Int) =
        <html><b>Connection Configuration Remote Center Address</b>{SORT_TOOLTIP_HTML}</html>

    /** {@inheritDoc} */
    @impl def unfilteredRowCount = rows.size

    /** {@inheritDoc} */
    @impl def getColumnCount() = 1

    /** {@inheritDoc} */
    override def getColumnName(col: Int) = "Address"

    /** {@inheritDoc} */
    @impl def updateModel(values: Option[util.Collection[String]]) {
        VisorGuiUtils.eventQueue(() => {
            values match {
                case Some(v) => rows = v.toSeq.sorted
                case None => rows = Seq.empty[String]
            }

            notifyTableDataChanged()
        })
    }

    /** {@inheritDoc} */
    @impl protected def textToFilter(row: Int) = rows(row)
}
