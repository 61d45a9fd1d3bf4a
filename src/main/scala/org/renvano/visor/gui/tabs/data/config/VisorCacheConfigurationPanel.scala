package org.renvano.visor.gui.tabs.data.config

import java.util.UUID

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.renderers.VisorNodeId8ListCellRenderer
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.common.{VisorButton, VisorOverlayBusyIcon, VisorValueComboBox}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

import javax.swing.JPanel

/**
 * Cache configuration panel.
 *
 * @param cacheName Cache name.
 * @param nid node ID.
 */
class VisorCacheConfigurationPanel(cacheName: String, nid: Option[UUID]) extends JPanel {
    private[this] val mdl = new VisorCacheConfigurationTableModel(cacheName)

    private[this] val nodesCmb= new VisorValueComboBox[UUID](
        "Node ID8:",
        <html><b>Node</b> To Take Cache Configuration Properties</html>,
        mdl.comboModel
    )

    nodesCmb.setRenderer(new VisorNodeId8ListCellRenderer[UUID](2))

    private[this] val tbl = new VisorTable(mdl)

    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        <html>Dynamically <b>Filter</b> Cache Configuration Properties By Name</html>
    )

    private[this] val overlayIcon = VisorOverlayBusyIcon(new JideScrollPane(tbl))

    VisorMigLayoutHelper(this, "ins 0, wrap", "[][fill, grow][]", "[]5[]10[fill,grow]").
        add(nodesCmb.nameLabel).
        add(nodesCmb).
        add(VisorButton(tbl.exportAction)).
        add(filterTf.nameLabel).
        add(filterTf, "spanx").
        add(overlayIcon.layered, "spanx, growx")

    mdl.addTableModelUpdateListeners(this, beforeChange, afterChange)

    nid match {
        case Some(n) ⇒ nodesCmb.setSelectedItem(n)
        case None ⇒ nodesCmb.setSelectedIndex(0)
    }

    /**
     * Listener before model changes.
     */
    private[this] def beforeChange() {
        overlayIcon.setBusy(true)
    }

    /**
     * Listener on model changes.
     */
    private[this] def afterChange() {
        overlayIcon.setBusy(false)
    }

    /**
     * Cleanup model resources.
     *
     * This method should always be called.
     */
    def cleanup() {
        mdl.removeTableModelUpdateListeners(this)
    }
}
