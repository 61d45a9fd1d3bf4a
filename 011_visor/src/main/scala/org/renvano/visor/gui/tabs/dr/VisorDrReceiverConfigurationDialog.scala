package org.renvano.visor.gui.tabs.dr

import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common.VisorOverlayBusyMessage
import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table.{VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.common.{VisorDialog, VisorValueComboBox}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.data.config.VisorNodeObjectConfigurationTableModel
import org.renvano.visor.gui.tabs.node.VisorNodeConfigurationRecord
import java.util.UUID
import java.awt.Window

/**
 * Dialog showing data replication receiver hub configuration.
 *
 * @param nid Specified node ID.
 * @param win Parent window.
 */
private class VisorDrReceiverConfigurationDialog(nid: Option[UUID], win: Window)
    extends VisorDialog(win) {
    assert(nid != null)

    closeAct.setTooltip(<html>
        <b>Closes</b> Data Replication Receiver Hub Configuration Dialog
    </html>)

    private[this] val mdl = new VisorDrReceiverConfigurationTableModel
    private[this] val nodesCb =
        new VisorValueComboBox[UUID]("Node ID8:",
            <html>
                <b>Node</b> To Take Data Replication Receiver Hub Configuration Properties
            </html>, mdl.comboModel)
    nodesCb.setRenderer(new VisorNodeId8ListCellRenderer[UUID]())

    private[this] val tbl = VisorTable(mdl, getName)
    private[this] val filterTf = VisorTableFilterTextField(mdl,
        "Filter:",
        <html>
            Dynamically <b>Filter</b> Receiver Hub Configuration Properties By Name
        </html>)

    private[this] val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl), "No Configuration",
        "Data replication receiver hub configuration is not available.")
    mdl.setOverlay(ovrMsg)

    nodesCb.setSelectedItem(nid.getOrElse(0))

    // Setup layout.
    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[]10[fill,grow]10[]").
        addBanner("data_cloud_information", "Data Replication Receiver Hub Configuration",
            "Various Properties For Data Replication Receiver Hub").
        add {
            VisorMigLayoutHelper("ins 0, wrap", "[][fill,grow]15[]5[]15[]5[]").
                addNamed(nodesCb).
                addButton(tbl.selectAllAction).
                addButton(tbl.selectNoneAction).
                addButton(tbl.copyRowsAction).
                addButton(tbl.exportAction).
                addNamed(filterTf, "grow, spanx").
                container
        }.
        add(ovrMsg.layered, "spanx, growx").
        addButtonsPanel("[]", closeAct)

        setDefaultAction(closeAct, focused = false)
        setEscAction(closeAct)
        setActiveControl(filterTf)
        notResizable(width = 500, height = 500)
}

/**
 * Companion object that does utility job.
 */
object VisorDrReceiverConfigurationDialog {
    def openFor(nid: Option[UUID], win: Window) {
        new VisorDrReceiverConfigurationDialog(nid, win) centerShow()
    }
}

/**
 * Data replication receiver hub configuration model.
 */
class VisorDrReceiverConfigurationTableModel extends VisorNodeObjectConfigurationTableModel {
    override protected def availableNodes(): Seq[UUID] = VisorGuiModel.cindy.drReceiverHubs

    override protected def extractModelRows(nid: UUID): Seq[VisorNodeConfigurationRecord] =
        VisorGuiModel.cindy.nodeConfigurationEnt(nid) match {
            case Some(cfg) => VisorNodeConfigurationRecord(cfg.getDrReceiverHub)
            case None => emptyModel
        }
}
