package org.renvano.visor.gui.tabs.streamer

import org.renvano.visor.gui.common.renderers.VisorNodeId8ListCellRenderer
import org.renvano.visor.gui.common.{VisorOverlayBusyMessage, VisorValueComboBox}
import org.renvano.visor.gui.common.VisorSwingImplicits._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import javax.swing._
import java.util.UUID

import com.jidesoft.swing.JideScrollPane

/**
  * Streamer configuration panel.
  *
  * @param streamerName Name of streamer.
  * @param nid Node ID for streamer configuration.
  */
class VisorStreamersConfigurationPanel(streamerName: String, nid: Option[UUID]) extends JPanel {
    private[this] val mdl = new VisorStreamersConfigurationTableModel(streamerName)

    private[this] val cmbMdl = mdl.comboModel

    private[this] val nodesCmb = new VisorValueComboBox[UUID]("Node ID8:",
        <html><b>Node</b> To Take Streamer Configuration Properties</html>, cmbMdl)

    nodesCmb.setRenderer(new VisorNodeId8ListCellRenderer[UUID](2))

    val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Streamer Configuration Properties By Name</html>)

    private[this] val tbl = new VisorTable(mdl)

    private[this] val overMsg =
        VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Properties", "Configuration has no properties.")

    mdl.setOverlay(overMsg)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[][fill, grow][]", "[]5[]10[fill,grow]")
        .addNamed(nodesCmb)
        .addButton(tbl.exportAction)
        .addNamed(filterTf, "spanx")
        .add(overMsg.layered(), "spanx, growx")

    if (nid.isDefined)
        nodesCmb.setSelectedItem(nid.get)
    else
        nodesCmb.setSelectedIndex(0)
}
