package org.renvano.visor.gui.tabs.ggfs

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.renderers.VisorNodeId8ListCellRenderer
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import java.util.UUID
import javax.swing.JPanel

/**
 * GGFS configuration panel.
 *
 * @param ggfs GGFS name.
 * @param nid Optional Node ID.
 */
class VisorGgfsConfigurationPanel(ggfs: String, nid: Option[UUID]) extends JPanel {
    private[this] val mdl = new VisorGgfsConfigurationTableModel(ggfs)
    
    /** Nodes model. */
    private[this] val cmbMdl = mdl.comboModel

    /** Combobox with the node IDs. */
    private[this] val nodesCmb = new VisorValueComboBox[UUID](
        "Node ID8:",
        <html><b>Node</b> To Take GGFS Configuration Properties</html>,
        cmbMdl
    )

    nodesCmb.setRenderer(new VisorNodeId8ListCellRenderer[UUID](2))

    /** Filter text field. */
    val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> GGFS Configuration Properties By Name</html>
    )

    /** Table to show configuration properties. */
    private[this] val tbl = new VisorTable(mdl)

    /** Overlay icon for this table. */
    private[this] val overlayIcon = VisorOverlayBusyIcon(new JideScrollPane(tbl))

    VisorMigLayoutHelper(this, "ins 0, wrap", "[][fill, grow][]", "[]5[]10[fill,grow]").
        add(nodesCmb.nameLabel).
        add(nodesCmb).
        add(VisorButton(tbl.exportAction)).
        add(filterTf.nameLabel).
        add(filterTf, "spanx").
        add(overlayIcon.layered, "spanx, growx")

    // Show busy icon while table model changes.
    mdl.addTableModelUpdateListeners(this, beforeChange, afterChange)

    nid match {
        case Some(n) =>
            nodesCmb.setSelectedItem(n)

        case None =>
            nodesCmb.setSelectedIndex(0)
    }

    /**
     * Before table model change.
     */
    private[this] def beforeChange() {
        overlayIcon.setBusy(true)
    }

    /**
     * After table model change.
     */
    private[this] def afterChange() {
        overlayIcon.setBusy(false)
    }

    /**
     * Cleans up resources.
     */
    def cleanup() {
        mdl.removeTableModelUpdateListeners(this)
    }
}
