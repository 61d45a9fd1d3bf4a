package org.renvano.visor.gui.tabs.ggfs

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorValueComboBox, VisorOverlayBusyIcon, VisorButton}
import org.renvano.visor.gui.common.renderers.VisorNodeId8ListCellRenderer
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import com.jidesoft.swing.JideScrollPane

import java.util.UUID
import javax.swing.JPanel

/**
 * GGFS configuration panel.
 *
 * @param ggfs GGFS name to show configuration for.
 * @param nid Optional node ID.
 */
class VisorGgfsConfigurationPanel(ggfs: String, nid: Option[UUID]) extends JPanel {
    /** Model with data. */
    private val mdl = new VisorGgfsConfigurationTableModel(ggfs)

    /** Model of the node selector. */
    private val cmbMdl = mdl.comboModel

    /** Node selector. */
    private val nodesCmb = new VisorValueComboBox[UUID](
        "Node, ID8:",
        xmlElementToString(<html><b>Node</b> To Take GGFS GGFS Configuration Properties</html>),
        cmbMdl
    )

    nodesCmb.setRenderer(new VisorNodeId8ListCellRenderer[UUID](2))

    /** Filter text field. */
    val filterTf = VisorTableFilterTextField(mdl,
        "Filter:",
        xmlElementToString(<html>Dynamically <b>Filter</b> GGFS Configuration Properties By Name</html>))

    /** Property table. */
    private val tbl = new VisorTable(mdl)

    /** Overlay busy icon. */
    private val overlayIcon = VisorOverlayBusyIcon(new JideScrollPane(tbl))

    mdl.sortableTable = tbl

    VisorMigLayoutHelper(this, "ins 0, wrap", "[][fill, grow][]", "[]5[]10[fill,grow]")
        .add(nodesCmb.nameLabel)
        .add(nodesCmb)
        .add(VisorButton(tbl.exportAction))
        .add(filterTf.nameLabel)
        .add(filterTf, "spanx")
        .add(overlayIcon.layered, "spanx, growx")

    mdl.addTableModelUpdateListeners(this, beforeChange, afterChange)

    nid match {
        case Some(v) => nodesCmb.setSelectedItem(v)
        case None => nodesCmb.setSelectedIndex(0)
    }

    /** Shows busy icon while the model is updated. */
    private def beforeChange() {
        overlayIcon.setBusy(true)
    }

    /** Hides busy icon after the model was updated. */
    private def afterChange() {
        overlayIcon.setBusy(false)
    }

    def cleanup() {
        mdl.removeTableModelUpdateListeners(this)
    }
}
