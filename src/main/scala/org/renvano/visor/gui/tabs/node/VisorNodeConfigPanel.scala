package org.renvano.visor.gui.tabs.node

import java.awt.event._
import java.awt.Dimension
import java.util.UUID
import javax.swing._

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common.table.VisorTable
import org.renvano.visor.gui.common.renderers.VisorTextIconListCellRenderer
import org.renvano.visor.gui.common.{VisorOverlayBusyMessage, VisorButton, VisorPanel, VisorValueComboBox}
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Node configuration panel.
 */
private[node] class VisorNodeConfigPanel(nid: UUID, dfltCategory: String = "Node Metrics") extends VisorPanel {
    private[this] val mdl = new VisorNodeConfigPanelModel(nid)
    private[this] val cfgCmb = new VisorValueComboBox[(String, ImageIcon)]("Category:", "", mdl.comboModel)
    cfgCmb.setRenderer(new VisorTextIconListCellRenderer)

    private[this] val tbl = VisorTable(mdl)
    private[this] val exportBtn = VisorButton(tbl.exportAction, 3)

    private[this] val overlayMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        "No Configuration",
        "Node configuration is unavailable."
    )

    mdl.setOverlay(overlayMsg)

    // Configuration panel.
    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .add(VisorMigLayoutHelper(new JPanel, "ins 0", "[]5[fill,grow]5[]")
            .add(cfgCmb.nameLabel)
            .add(cfgCmb)
            .add(exportBtn)
            .container)
        .add(overlayMsg.layered)

    setPreferredSize(new Dimension(400, 0))

    overlayMsg.showIcon()

    // Make dummy model for start up.
    private[this] val emptyMdl = new VisorNodeConfigModel(
        "Updating Configuration",
        "Updating Configuration",
        xmlElementToString(<html><b>Please Wait</b> While Node Configuration Is Being Updated</html>)
    )

    emptyMdl.emptyMsg = Seq("Updating Configuration", "Please wait while configuration is fetched from remote node.")

    mdl.updateConfigs(mdl.singletonMap(emptyMdl))

    private[this] var selCategory: String = dfltCategory

    cfgCmb.addActionListener(new ActionListener {
        def actionPerformed(e: ActionEvent) {
            val selItem = e.getSource.asInstanceOf[JComboBox[(String, ImageIcon)]].getSelectedItem.asInstanceOf[(String, ImageIcon)]

            if (selItem != null) {
                val cfg = mdl.config(selItem._1)

                selCategory = selItem._1

                cfgCmb.setToolTipText(cfg.tooltip)

                overlayMsg.messages = cfg.emptyMsg
            }
        }
    })

    /**
     * Updates configuration for current Node ID.
     */
    def updatePanelAsync() {
        mdl.refreshConfigurationAsync(() => {
            val idx = mdl.cfgTitles.indexWhere(ttl => ttl._1.equals(selCategory))

            if (idx >= 0)
                cfgCmb.setSelectedIndex(idx)
        })
    }

    /**
     * Focuses on default component.
     */
    override def focusDefaultActiveComponent() {
        cfgCmb.requestFocusInWindow()
    }
}
