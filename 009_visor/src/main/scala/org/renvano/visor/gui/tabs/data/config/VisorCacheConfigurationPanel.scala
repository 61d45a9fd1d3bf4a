/*
 * Shows one cache's configuration properties in a filterable, exportable table for a node chosen
 * from a combo box. The table model owns the data and the combo's model. The panel wires the
 * combo, filter field, table and a busy overlay to that model. Update listeners turn the overlay
 * on before each model change and off after it.
 */
package org.renvano.visor.gui.tabs.data.config

import org.renvano.visor.gui.common.VisorOverlayBusyIcon
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.VisorButton
import com.jidesoft.swing.JideScrollPane
import java.util.UUID
import javax.swing.JComboBox
import javax.swing.JPanel
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.common.renderers.VisorNodeId8ListCellRenderer
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Cache configuration panel.
 *
 * @param cache Cache name to show configuration for.
 */
class VisorCacheConfigurationPanel(cache: String) extends JPanel {
    private[this] val mdl = new VisorCacheConfigurationTableModel(cache)

    /**
     * The combo's model comes from the table model, so the list of nodes and the selected node are
     * kept in mdl.
     */
    private[this] val nodesCmb = new JComboBox[UUID](mdl.comboModel)

    nodesCmb.setRenderer(new VisorNodeId8ListCellRenderer[UUID](2))

    val filterTf = VisorTableFilterTextField(
        mdl,
        "Filter:",
        "<html>Dynamically <b>Filter</b> Cache Configuration Properties By Name</html>"
    )

    private[this] val tbl = new VisorTable(mdl)

    // The model keeps a reference back to its table.
    mdl.sortableTable = tbl

    /**
     * The busy overlay covers the scrolling table and is switched only by the update listeners
     * below.
     */
    private[this] val overlayIcon = VisorOverlayBusyIcon(new JideScrollPane(tbl))

    VisorMigLayoutHelper(this, "ins 0, wrap", "[][fill, grow][]", "[]5[]10[fill,grow]").
        add(VisorStyledLabel("Node, ID8:")).
        add(nodesCmb).
        add(VisorButton(tbl.exportAction)).
        add(filterTf.nameLabel).
        add(filterTf, "spanx").
        add(overlayIcon.layered, "spanx, growx")

    // The listeners are registered under this panel as owner key. cleanup removes them with the
    // same key, so it must be called when the panel is discarded.
    mdl.addTableModelUpdateListeners(this,
        () => beforeChange(),
        () => afterChange()
    )

    /**
     * Handles before changes.
     */
    private[this] def beforeChange() {
        overlayIcon.setBusy(true)
    }

    /**
     * Handles after changes.
     */
    private[this] def afterChange() {
        overlayIcon.setBusy(false)
    }

    /**
     * Cleanup panel.
     */
    def cleanup() {
        mdl.removeTableModelUpdateListeners(this)
    }

    // The first node is selected only after the listeners exist, so any model update it triggers
    // already toggles the overlay. JComboBox rejects index 0 on an empty list, so the model must
    // list at least one node.
    nodesCmb.setSelectedIndex(0)
}
