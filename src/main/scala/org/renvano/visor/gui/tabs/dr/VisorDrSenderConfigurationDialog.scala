package org.renvano.visor.gui.tabs.dr

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common.renderers.VisorNodeId8ListCellRenderer
import org.renvano.visor.gui.common.{VisorDialog, VisorOverlayBusyMessage, VisorValueComboBox}
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.data.config.VisorNodeObjectConfigurationTableModel
import org.renvano.visor.gui.tabs.node.VisorNodeConfigurationRecord

import java.awt._
import java.util.UUID

/**
  * Data replication sender hub configuration dialog.
  */
private class VisorDrSenderConfigurationDialog(nid:Option[UUID], win: Window) extends VisorDialog(win) {
    assert(nid != null)

    closeAct.setTooltip(
        <html><b>Closes</b> Data Replication Sender Hub Configuration Dialog</html>
    )

    private[this] val mdl = new VisorDrSenderConfigurationTableModel

    private[this] val nodesCb = new VisorValueComboBox[UUID](
        "Node ID8:",
        <html><b>Node</b> To Take Data Replication Sender Hub Configuration Properties</html>,
        mdl.comboModel
    )

    nodesCb.setRenderer(new VisorNodeId8ListCellRenderer)

    private[this] val tbl = VisorTable(mdl, getName)

    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Sender Hub Configuration Properties By Name</html>
    )

    private[this] val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        "No Configuration",
        "Data replication sender hub configuration is not available."
    )

    mdl.setOverlay(ovrMsg)

    nodesCb.setSelectedItem(nid.getOrElse(0))

    VisorMigLayoutHelper(this, "ins 10, wrap", "[fill,grow]", "[]10[fill,grow]10[]").
        addBanner(
            "data_cloud_information",
            "Data Replication Sender Hub Configuration",
            "Various Properties For Data Replication Sender Hub"
        ).
        add(VisorMigLayoutHelper("ins 0, wrap", "[][fill,grow]15[]5[]15[]5[]")
            .addNamed(nodesCb)
            .addButton(tbl.selectAllAction)
            .addButton(tbl.selectNoneAction)
            .addButton(tbl.copyRowsAction)
            .addButton(tbl.exportAction)
            .addNamed(filterTf, "grow, spanx")
            .container).
        add(ovrMsg.layered, "spanx, growx").
        addButtonsPanel("[]", closeAct)

    setDefaultAction(closeAct, focused = false)
    setEscAction(closeAct)

    setActiveControl(filterTf)
    
    notResizable(500, 500)
}

/**
  * Dialog accompanying code.
  */
object VisorDrSenderConfigurationDialog {
    def openFor(nid: Option[UUID], win: Window) {
        new VisorDrSenderConfigurationDialog(nid, win).centerShow()
    }
}

/**
  * Table model for data replication sender hub configuration.
  */
class VisorDrSenderConfigurationTableModel extends VisorNodeObjectConfigurationTableModel {
    /**
      * Returns list of nodes that have configuration parameters.
      *
      * @return Data replication sender hub nodes.
      */
    override protected def availableNodes(): Seq[UUID] = VisorGuiModel.cindy.drSenderHubs()

    /**
      * Extracts configuration parameters from node with given ID.
      *
      * @param nid Node ID.
      * @return collection of properties records.
      */
    override protected def extractModelRows(nid: UUID): Seq[VisorNodeConfigurationRecord] =
        VisorGuiModel.cindy.nodeConfigurationEnt(nid) match {
            case Some(cfg) => VisorNodeConfigurationRecord(cfg.getDrSenderHub)

            case None => emptyModel
        }
}
