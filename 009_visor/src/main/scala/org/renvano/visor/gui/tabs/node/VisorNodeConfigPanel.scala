/*
 * Builds a node configuration view: a top bar with a title label, a combo of configuration
 * sections and a CSV export button, above a table shown under a busy/empty overlay. A custom
 * layout manager places the top bar. Choosing a section in the combo looks up that section's
 * config in the shared model and updates the title, tooltips and overlay messages. At construction
 * the model holds one placeholder "Updating Configuration" section. A refresh is then started, and
 * its callback selects the requested section and wires row-count checks.
 */
package org.renvano.visor.gui.tabs.node

import java.awt._
import java.awt.event._
import java.util.UUID
import javax.swing._
import javax.swing.event._

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorTextIconListCellRenderer
import org.renvano.visor.gui.common.{VisorAction, VisorButton, VisorOverlayBusyMessage}
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * ==Overview==
 * Encapsulate visualisation of node configuration panel.
 */
private[node] class VisorNodeConfigPanel(nid: UUID, selSection: String = "Metrics") extends JPanel {
    /** */
    private[this] val titleLbl = new JLabel()

    /** */
    private[this] val cfgModel = new VisorNodeConfigPanelModel(nid)

    /** */
    private[this] val confCombo = new JComboBox[(String, ImageIcon)](cfgModel.comboModel)

    /** */
    private[this] val exportBtn = VisorButton(VisorAction(
        name = "Export",
        tooltip = "<html><b>Export</b> Entire Table To CSV Format</html>",
        icon = "export",
        hideActionText = true,
        body = _ => cfgTable.exportToCsv()
    ), 3)

    /** */
    private[this] val cfgTable = new VisorTable(cfgModel)

    cfgTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)
    cfgTable.addPopup()

    /** */
    private[this] val overlayMsg = VisorOverlayBusyMessage(
        new JideScrollPane(cfgTable), "", ""
    )

    /**
     * Top panel layout manager.
     */
    private class TopLayout extends LayoutManager {
        /** */
        private[this] val btnSize = exportBtn.getPreferredSize()
        /** */
        private[this] val btnW = btnSize.width
        /** */
        private[this] val btnH = btnSize.height

        /**
         * @param name - Name of component.
         * @param comp - Component.
         */
        @impl def addLayoutComponent(name: String, comp: Component) {}

        /**
         * @param comp - Component to remove.
         */
        @impl def removeLayoutComponent(comp: Component) {}

        /**
         * @param parent Parent container.
         */
        @impl def preferredLayoutSize(parent: Container): Dimension = {
            // Width 0 lets the parent stretch the bar; height follows the export button.
            new Dimension(0, btnH)
        }

        /**
         * @param parent Parent container.
         */
        @impl def minimumLayoutSize(parent: Container): Dimension = {
            // Minimum width is the combo's preferred width plus the button width plus 10 for the
            // label/combo gaps plus a further 12.
            new Dimension(confCombo.getPreferredSize.width + btnW + 10 + 12, btnH)
        }

        /**
         * @param parent Parent container.
         */
        @impl def layoutContainer(parent: Container) {
            val w = parent.getWidth

            // The export button is pinned to the right edge, so it always keeps its full preferred
            // size.
            val btnX = w - btnW

            exportBtn.setSize(btnSize)
            exportBtn.setLocation(btnX, 0)

            titleLbl.setLocation(0, 0)

            val comboPrefSize = confCombo.getPreferredSize

            val comboPrefW = comboPrefSize.width

            val lblPrefW = titleLbl.getPreferredSize.width

            // Example: with w=400, btnW=24 (btnX=376), combo 150 and label 100, 260 < 376 holds.
            // The label gets 100, and the combo is stretched to 266 and starts at 105, ending 5
            // pixels before the button. Otherwise the combo keeps its preferred width,
            // right-aligned 5 pixels left of the button, and the label shrinks to fill what
            // remains.
            if (comboPrefW + lblPrefW + 10 < btnX) {
                titleLbl.setSize(new Dimension(lblPrefW, btnH))

                confCombo.setSize(btnX - lblPrefW - 10, btnH)

                confCombo.setLocation(lblPrefW + 5, 0)
            }
            else {
                titleLbl.setSize(new Dimension(btnX - 10 - comboPrefW, btnH))

                confCombo.setSize(comboPrefSize)

                confCombo.setLocation(btnX - 5 - comboPrefW, 0)
            }
        }
    }

    /**
     * @return New top panel.
     */
    private[this] def topPanel: JPanel = {
        val p = new JPanel(new TopLayout())

        p.add(titleLbl)
        p.add(confCombo)
        p.add(exportBtn)

        p
    }

    // Configure.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").
        add(topPanel).
        add(overlayMsg.layered)

    overlayMsg.showIcon()

    confCombo.setRenderer(new VisorTextIconListCellRenderer)

    // Finds the chosen section by the name part of the (name, icon) pair.
    confCombo.addActionListener(new ActionListener {
        def actionPerformed(e: ActionEvent) {
            val cfg = cfgModel.config(e.getSource.asInstanceOf[JComboBox[AnyRef]].getSelectedItem.asInstanceOf[(String, ImageIcon)]._1)

            titleLbl.setText(cfg.title)
            titleLbl.setToolTipText(cfg.tooltip)

            confCombo.setToolTipText(cfg.tooltip)

            overlayMsg.messages = cfg.emptyMsg
        }
    })

    // Show configuration loading progress.
    private[this] val emptyMdl = new VisorNodeConfigModel(
        "Updating Configuration",
        "Updating Configuration",
        "<html><b>Please Wait</b> While Node Configuration Is Being Updated</html>"
    )

    emptyMdl.emptyMsg = Seq(
        "Updating Configuration",
        "Please wait while configuration is fetched from remote node."
    )

    // Placeholder section shown until the real configuration arrives.
    cfgModel.updateConfigs(cfgModel.singletonMap(emptyMdl))

    // The listener above fills in the title, tooltips and overlay messages for the placeholder.
    confCombo.setSelectedIndex(0)

    /**
     * Check if table is empty and show appropriate message.
     */
    def checkRowCount() {
        // With no rows, the overlay message replaces the table and export is disabled, so empty
        // tables cannot be exported.
        if (cfgModel.getRowCount == 0) {
            overlayMsg.showMessage(true)

            exportBtn.setEnabled(false)
        }
        else {
            overlayMsg.hide()

            exportBtn.setEnabled(true)
        }
    }

    // Runs after configuration is fetched; if selSection is not among the section names, the
    // current selection is kept.
    cfgModel.refreshConfiguration(() => {
        val idx = cfgModel.cfgNames.indexWhere(_._1 == selSection)

        if (idx >= 0)
            confCombo.setSelectedIndex(idx)

        // Row checks only start after the first load, so the busy icon stays up until then.
        cfgModel.addTableModelListener(new TableModelListener {
            def tableChanged(e: TableModelEvent) {
                checkRowCount()
            }
        })

        checkRowCount()
    })

    /**
     * Cleanup panel.
     */
    def cleanup() {
        // Delegates to the model; the panel keeps no other resources.
        cfgModel.cleanup()
    }
}
