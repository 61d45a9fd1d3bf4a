package org.renvano.visor.gui.tabs.ggfs

import java.util.UUID
import javax.swing.JPanel

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorValueComboBox
import org.renvano.visor.gui.common.renderers.VisorNodeId8ListCellRenderer
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.common.{VisorButton, VisorOverlayBusyIcon}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import com.jidesoft.swing.JideScrollPane

/**
 * Panel with GGFS configuration properties table.
 */
class VisorGgfsConfigurationPanel(ggfs: String, nid: Option[UUID]) extends JPanel {
    /* Configuration properties table model. */
    private[this] val mdl = new VisorGgfsConfigurationTableModel(ggfs)

    /** Change node ID handler. */
    private[this] def beforeChange() {
        overlayIcon.setBusy(true)
    }

    /** Change node ID handler. */
    private[this] def afterChange() {
        overlayIcon.setBusy(false)
    }

    /** Node for configuration properties. */
    private[this] val cmbMdl = mdl.comboModel()

    private[this] val nodesCmb = new VisorValueComboBox[UUID](
        "Node, ID8:",
        xmlElementToString(<html><b>Node</b> To Take GGFS Configuration Properties</html>),
        cmbMdl
    )

    nodesCmb.setRenderer(new VisorNodeId8ListCellRenderer[UUID](2))

    /**
     * Cleanup panel.
     */
    def cleanup() {
        mdl.removeTableModelUpdateListeners(this)
    }

    val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        xmlElementToString(<html>Dynamically <b>Filter</b> GGFS Configuration Properties By Name</html>))

    /* Configuration table. */
    private[this] val tbl = new VisorTable(mdl)

    private[this] val overlayIcon = VisorOverlayBusyIcon(new JideScrollPane(tbl))

    VisorMigLayoutHelper(this, "ins 0, wrap", "[][fill, grow][]", "[]5[]10[fill,grow]")
        .add(nodesCmb.nameLabel)
        .add(nodesCmb)
        .add(VisorButton(tbl.exportAction))
        .add(filterTf.nameLabel)
        .add(filterTf, "spanx")
        .add(overlayIcon.layered, "spanx, growx")

    mdl.addTableModelUpdateListeners(this, beforeChange, afterChange)

    nid match {
        case Some(n) => nodesCmb.setSelectedItem(n)
        case None => nodesCmb.setSelectedIndex(0)
    }
}
