package org.renvano.visor.gui.tabs.igfs

import org.renvano.visor.gui.common.renderers.VisorNodeId8ListCellRenderer
import org.renvano.visor.gui.common.{VisorOverlayBusyMessage, VisorPanel, VisorValueComboBox}
import java.util.UUID
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.common.table.{VisorTableFilterTextField, VisorTable}
import com.jidesoft.swing.JideScrollPane

/**
 * IGFS configuration panel.
 */
class VisorIgfsConfigurationPanel(igfs: String, nid: Option[UUID]) extends VisorPanel {
    private[this] val mdl = new VisorIgfsConfigurationTableModel(igfs)

    private[this] val cmbMdl = mdl.comboModel

    private[this] val nodesCb = new VisorValueComboBox[UUID](
        "Node ID8:",
        <html><b>Node</b> To Take IGFS Configuration Properties</html>,
        cmbMdl
    )
    nodesCb.setRenderer(new VisorNodeId8ListCellRenderer[UUID])

    val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        <html>Dynamically <b>Filter</b> IGFS Configuration Properties By Name</html>)

    private[this] val tbl = VisorTable(mdl, VisorIgfsConfigurationDialog.getClass.getSimpleName)

    private[this] val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        "No Configuration",
        "IGFS configuration is not available."
    )

    // Make connection between model and overlay message.
    mdl.setOverlay(ovrMsg)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[][fill, grow][]", "[]5[]10[fill,grow]")
        .addNamed(nodesCb)
        .addButton(tbl.exportAction)
        .addNamed(filterTf, "spanx")
        .add(ovrMsg.layered(), "spanx, growx")

    nodesCb.setSelectedItem(nid.getOrElse(0))
}
