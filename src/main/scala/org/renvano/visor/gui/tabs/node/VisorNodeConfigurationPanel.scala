package org.renvano.visor.gui.tabs.node

import java.awt.event.{ActionEvent, ActionListener}
import java.util.UUID

import com.jidesoft.swing.JideScrollPane
import javax.swing.{ImageIcon, JComboBox}
import org.renvano.visor.gui.VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.common.renderers.VisorTextIconListCellRenderer
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import scala.collection.Seq
import scala.util.control.Breaks._

/**
 * Node 'Configuration' panel.
 */
private[node] class VisorNodeConfigurationPanel(nid: UUID, prefName: String, dfltCategory: String = "Node Metrics")
    extends VisorPanel {
    private[this] final val mdl = new VisorNodeConfigurationPanelModel(nid)

    private[this] final val cfgCb = new VisorValueComboBox[(String, ImageIcon)]("Category:", null, mdl.comboModel())

    cfgCb.setRenderer(new VisorTextIconListCellRenderer)

    private[this] final val filterTf = VisorTableFilterTextField(mdl, "Filter:",
        <html>Filter Table By <b>Property Name</b></html>)

    private[this] final val tbl = VisorTable(mdl, prefName)

    private[this] final val exportBtn = VisorButton(tbl.exportAction, 3)

    private[this] final val overlayMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl), "No Configuration", "Node configuration is not available.")

    mdl.setOverlay(overlayMsg)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .add(VisorMigLayoutHelper("ins 0", "[]5[fill,grow]15[]5[]15[]")
            .addNamed(cfgCb)
            .addNamed(filterTf)
            .add(exportBtn)
            .container)
        .add(overlayMsg.layered)

    overlayMsg.showIcon()

    /** Placeholder configuration shown until the real one is fetched. */
    private[this] final val emptyMdl = new VisorNodeConfigurationModel("Updating Configuration",
        <html>Updating Configuration</html>,
        xmlElementToString(<html><b>Please Wait</b> While Node Configuration Is Being Updated</html>))

    emptyMdl.emptyMsg = Seq("Updating Configuration", "Please wait while configuration is fetched from remote node.")

    mdl.updateConfigs(mdl.singletonMap(emptyMdl))

    private[this] var selCategory: String = dfltCategory

    cfgCb.addActionListener(new ActionListener() {
        def actionPerformed(e: ActionEvent) {
            val selItem = e.getSource.asInstanceOf[JComboBox[(String, ImageIcon)]].getSelectedItem.
                asInstanceOf[(String, ImageIcon)]

            if (selItem != null) {
                val cfg = mdl.config(selItem._1)

                selCategory = selItem._1

                cfgCb.setToolTipHtml(cfg.tooltip)
                overlayMsg.setMessage(cfg.emptyMsg)
            }
        }
    })

    /**
     * Refreshes configuration asynchronously and restores the selected category.
     */
    def updatePanelAsync() {
        mdl.refreshConfigurationAsync(() => {
            breakable {
                for (((ttl, _), i) <- mdl.cfgTitles.zipWithIndex if ttl == selCategory) {
                    cfgCb.setSelectedIndex(i)

                    break
                }
            }
        })
    }

    /**
     * Sets focus to default active component.
     */
    override def focusDefaultActiveComponent() {
        cfgCb.requestFocusInWindow()
    }
}
