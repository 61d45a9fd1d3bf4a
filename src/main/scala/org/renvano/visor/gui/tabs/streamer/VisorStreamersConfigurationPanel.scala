package org.renvano.visor.gui.tabs.streamer

import com.jidesoft.swing.JideScrollPane
import java.util.UUID
import javax.swing.JPanel
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.{VisorButton, VisorOverlayBusyMessage, VisorValueComboBox}
import org.renvano.visor.gui.common.renderers.VisorNodeId8ListCellRenderer
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
  * `Configuration` panel for streamer node.
  *
  * @param streamerName Unique streamer name.
  * @param nid Optional node to select initially.
  */
class VisorStreamersConfigurationPanel(streamerName: String, nid: Option[UUID]) extends JPanel {
    /** */
    private[this] val mdl = new VisorStreamersConfigurationTableModel(streamerName)

    /** */
    private[this] val cmbMdl = mdl.comboModel

    /** */
    private[this] val nodesCmb = new VisorValueComboBox[UUID]("Node, ID8:",
        VisorGuiUtils.xmlElementToString(
            <html><b>Node</b> To Take Streamer Configuration Properties</html>
        ),
        cmbMdl
    )

    nodesCmb.setRenderer(new VisorNodeId8ListCellRenderer[UUID](2))

    /** Filter. */
    val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        VisorGuiUtils.xmlElementToString(
            <html>Dynamically <b>Filter</b> Streamer Configuration Properties By Name</html>
        )
    )

    /** */
    private[this] val tbl = new VisorTable(mdl)

    /** */
    private[this] val overMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl), "No Properties", "Configuration has no properties"
    )

    mdl.setOverlay(overMsg)

    // Add layout.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[][fill, grow][]", "[]5[]10[fill,grow]")
        .add(nodesCmb.nameLabel)
        .add(nodesCmb)
        .add(VisorButton(tbl.exportAction))
        .add(filterTf.nameLabel)
        .add(filterTf, "spanx")
        .add(overMsg.layered, "spanx, growx")

    // Select initial node.
    nid match {
        case Some(n) ⇒ nodesCmb.setSelectedItem(n)
        case None ⇒ nodesCmb.setSelectedIndex(0)
    }
}
