package org.renvano.visor.gui.tabs.mongo

import java.util.UUID

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common.renderers.VisorNodeId8ListCellRenderer
import org.renvano.visor.gui.common.table.VisorTableFilterTextField
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils

/**
 * Visor mongo configuration panel.
 *
 * @param nid Node ID to show configuration for.
 */
class VisorMongoConfigurationPanel(nid: Option[UUID]) extends VisorPanel {
    private[this] val mdl = new VisorMongoConfigurationTableModel()
    private[this] val cmbMdl = mdl.comboModel

    /** Node field. */
    private[this] val nodesCmb = new VisorValueComboBox[UUID](
        "Node, ID8:",
        VisorGuiUtils.xmlElementToString(<html><b>Node</b> To Take Mongo Configuration Properties</html>),
        cmbMdl
    )

    nodesCmb.setRenderer(new VisorNodeId8ListCellRenderer(2))

    val filterTf = VisorTableFilterTextField(mdl,
        "Filter:",
        VisorGuiUtils.xmlElementToString(<html>Dynamically <b>Filter</b> Mongo Configuration Properties By Name</html>)
    )

    private[this] val tbl = new VisorTable(mdl)

    tbl.addPopup()

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Properties", "Configuration has no properties")

    mdl.setOverlay(ovrMsg)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[][fill, grow][]", "[]5[]10[fill,grow]").
        add(nodesCmb.nameLabel).
        add(nodesCmb).
        add(VisorButton(tbl.exportAction)).
        add(filterTf.nameLabel).
        add(filterTf, "spanx").
        add(ovrMsg.layered(), "spanx, growx")

    nid match {
        case Some(n) ⇒ nodesCmb.setSelectedItem(n)
        case None ⇒ nodesCmb.setSelectedIndex(0)
    }
}
