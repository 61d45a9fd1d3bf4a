/*
 * Builds a Swing panel showing one node's configuration sections: a combo box picks a section, a
 * table lists its rows, and an export button and a busy overlay sit beside them. Construction
 * order matters. A placeholder "Updating Configuration" section is installed and selected first.
 * Then a remote refresh starts, and its callback reselects the requested section once the real
 * names exist. Picking an entry copies that section's title, tooltip and empty-section messages
 * into the label, combo and overlay.
 */
package org.renvano.visor.gui.tabs.node

import org.renvano.visor.gui.common.renderers._
import org.renvano.visor.gui.common.table._
import com.jidesoft.swing.JideScrollPane
import java.awt.event._
import org.renvano.visor.gui.common._
import org.renvano.grid.util.scala.impl
import javax.swing.{JPanel, JComboBox, ImageIcon, ListSelectionModel}
import java.awt.{Container, Component, Dimension, LayoutManager}
import java.util.UUID
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Node configuration panel.
 *
 * @param nid Node ID.
 * @param selSection Section to select by default.
 */
private[node] class VisorNodeConfigPanel(nid: UUID, selSection: String = "Metrics") extends JPanel {
    /**
     * The panel model feeds both the combo (section names with icons) and the table (rows of the
     * selected section).
     */
    private[this] val mdl = new VisorNodeConfigPanelModel(nid)
    private[this] val cfgCmb = new VisorValueComboBox[(String, ImageIcon)]("", "", mdl.comboModel)
    private[this] val tbl = new VisorTable(mdl)

    tbl.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION)

    tbl.addPopup()

    /**
     * Must be created before the TopLayout built below, because that layout reads the button's
     * preferred size when it is constructed.
     */
    private[this] val exportBtn = VisorButton(tbl.exportAction, 3)
    private[this] val overlayMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "", "")

    mdl.setOverlay(overlayMsg)

    // One column; the top row keeps its height while the overlay-wrapped table takes the remaining
    // space.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .add(VisorMigLayoutHelper(new JPanel(new TopLayout)).
            add(cfgCmb.nameLabel).
            add(cfgCmb).
            add(exportBtn).
            container
        ).
        add(overlayMsg.layered)

    overlayMsg.showIcon()

    cfgCmb.setRenderer(new VisorTextIconListCellRenderer[JComboBox[_]])

    cfgCmb.addActionListener(new ActionListener {
        def actionPerformed(e: ActionEvent) {
            val rec = e.getSource.asInstanceOf[JComboBox[_]].getSelectedItem

            // The combo items are (name, icon) pairs, so the name part is the key used to look up
            // the section.
            val cfg = mdl.config(rec.asInstanceOf[(String, ImageIcon)]._1)

            cfgCmb.nameLabel.setString(cfg.title)
            cfgCmb.setToolTipText(cfg.tooltip)
            overlayMsg.messages = cfg.emptyMsg
        }
    })

    private[this] val emptyMdl = new VisorNodeConfigModel("Updating Configuration",
        "Updating Configuration",
        "<html><b>Please Wait</b> While Node Configuration Is Being Updated</html>")

    emptyMdl.emptyMsg = Seq("Updating Configuration", "Please wait while configuration is fetched from remote node.")

    // Installs the placeholder as the only section, so the combo and overlay have something to
    // show until remote data arrives.
    mdl.updateConfigs(mdl.singletonMap[String, VisorNodeConfigModel](emptyMdl))

    cfgCmb.setSelectedIndex(0)

    mdl.refreshConfiguration(() ⇒ {
        // If selSection is not among the loaded names, indexWhere gives -1 and the current
        // selection is kept.
        val idx = mdl.cfgNames.indexWhere(_._1.equals(selSection))

        if (idx >= 0)
            cfgCmb.setSelectedIndex(idx)
    })

    def cleanup() {
        mdl.cleanup()
    }

    /**
     * Auxiliary layout for top panel.
     */
    private class TopLayout() extends LayoutManager {
        /**
         * The size is captured once, so later changes to the button's preferred size do not affect
         * this layout.
         */
        private[this] val btnSize = exportBtn.getPreferredSize

        private[this] val btnW = btnSize.width
        private[this] val btnH = btnSize.height

        @impl def addLayoutComponent(name: String, comp: Component) {}
        @impl def removeLayoutComponent(comp: Component) {}

        @impl def preferredLayoutSize(parent: Container) = new Dimension(0, btnH)
        /**
         * Combo preferred width, plus button width, plus a 10-pixel gap between them, plus 12
         * pixels of margin.
         */
        @impl def minimumLayoutSize(parent: Container) = new Dimension(cfgCmb.getPreferredSize.width + btnW + 10 + 12, btnH)

        @impl def layoutContainer(parent: Container) {
            val w = parent.getWidth

            val btnX = w - btnW

            exportBtn.setSize(btnSize)
            exportBtn.setLocation(btnX, 0)

            cfgCmb.nameLabel.setLocation(0, 0)

            val comboPrefSize = cfgCmb.getPreferredSize
            val comboPrefW = comboPrefSize.width
            val lblPrefW = cfgCmb.nameLabel.getPreferredSize.width

            // For example, width 500 and button 80 give btnX 420. With label 100 and combo 200,
            // 310 < 420, so the combo stretches to 310 wide at x 105 and ends 5 pixels before the
            // button.
            if (comboPrefW + lblPrefW + 10 < btnX) {
                cfgCmb.nameLabel.setSize(new Dimension(lblPrefW, btnH))

                cfgCmb.setSize(btnX - lblPrefW - 10, btnH)
                cfgCmb.setLocation(lblPrefW + 5, 0)
            }
            else {
                // Otherwise the combo keeps its preferred width, right-aligned 5 pixels before the
                // button, and the label gets whatever width is left.
                cfgCmb.nameLabel.setSize(new Dimension(btnX - 10 - comboPrefW, btnH))

                cfgCmb.setSize(comboPrefSize)
                cfgCmb.setLocation(btnX - 5 - comboPrefW, 0)
            }
        }
    }
}
