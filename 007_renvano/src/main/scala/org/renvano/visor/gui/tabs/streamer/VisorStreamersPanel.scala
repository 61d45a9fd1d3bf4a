package org.renvano.visor.gui.tabs.streamer

import com.jidesoft.swing.JideScrollPane
import org.renvano.visor.gui.common._
import javax.swing.JPanel
import javax.swing.event.ListSelectionEvent
import java.awt.event.{ActionEvent, ItemEvent, ItemListener}
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

class VisorStreamersPanel(title: String, details: VisorStreamersStagesPanel)
    extends VisorPanel with VisorCompoundUpdateListener with VisorMasterPanel[UUID, String] {
    private[this] val cfgAct = VisorAction("Config", icon = "rocket_info", enabled = false,
        f = (e: ActionEvent) => config())

    private[this] val resetAct = VisorAction("Reset Streamer", icon = "bullet_ball_glass_blue",
        tip = <html>
                Reset Selected <b>Streamers</b><br/><br/>
                <b>NOTE:</b> This will cleans windows and local spaces for selected streamers.
            </html>,
        enabled = false,
        f = (e: ActionEvent) => reset())

    private[this] val resetMetricsAct = VisorAction("Reset Metrics", icon = "clock_history",
        tip = <html>
                Reset <b>Metrics</b> For Selected Streamers<br/><br/>
                <b>NOTE:</b> This will reset metrics counters for selected streamers.
            </html>,
        enabled = false,
        f = (e: ActionEvent) => resetMetrics())

    /** Label with total streamers count. */
    private[this] val titleLb =
        VisorNumberLabel(title,
            xmlElementToString(<html><b>Total Number</b> Of Streamers Showing => %s</html>))

    /** Label with selected streamers count. */
    private[this] val selLb =
        VisorSelectedNumberLabel(
            xmlElementToString(<html><b>Number Of Selected</b> Streamers => %s</html>))

    /** Streamers table model. */
    private[streamer] val mdl = new VisorStreamersTableModel

    /** Streamers table. */
    private[streamer] val tbl = VisorTable(mdl)

    /** Streamers table filter. */
    private[this] val filterTf = VisorTableFilterTextField(mdl,
        "Name Filter:",
        xmlElementToString(<html>Dynamically <b>Filter</b> Streamers and Stages Tables By Streamer Name</html>))

    /** Overlay message to show when table has no data. */
    private[this] val ovrMsg: VisorOverlayBusyMessage[JideScrollPane] =
        VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Streamers", "Were any streamers configured?")

    {
        mdl.addCompoundUpdateListener(this)
        mdl.setOverlay(ovrMsg)
    }

    /** Pipeline or query metrics selection buttons. */
    private[this] val btns = new VisorRadioButtonGroup()
    private[this] val pipelineBtn = btns.radioButton("Pipeline", "Show Pipeline Metrics", selected = true)
    private[this] val qryBtn = btns.radioButton("Query", "Show Query Metrics", false)

    private[this] val toggleLsnr = new ItemListener {
        override def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED) {
                mdl.toggleMetrics()
            }
        }
    }

    pipelineBtn.addItemListener(toggleLsnr)
    qryBtn.addItemListener(toggleLsnr)

    /** List of streamers selected in streamers table. */
    private[streamer] var selStreamers: Seq[String] = Seq(null)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]15[]15[]push[]15[]5[]15[]5[]15[]5[]", "[center]")
                .add(titleLb)
                .add(selLb)
                .add(filterTf.nameLabel())
                .add(filterTf)
                .add(pipelineBtn)
                .add(qryBtn)
                .add(VisorButton(cfgAct))
                .add(VisorButton(resetAct))
                .add(VisorButton(resetMetricsAct))
                .add(VisorButton(tbl.selectAllAction))
                .add(VisorButton(tbl.selectNoneAction))
                .add(VisorButton(tbl.copyRowsAction))
                .add(VisorButton(tbl.exportAction))
                .container.asInstanceOf[JPanel])
        .add(ovrMsg.layered())

    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate)
            updateActionsAndLabels()
    })

    addRelated(details)

    /**
     * Change handler.
     */
    @impl def updated() {
        VisorGuiUtils.eventQueue {
            updateActionsAndLabels()
        }
    }

    /** Update button enable/disable mode and labels. */
    private[this] def updateActionsAndLabels() {
        titleLb.setNumber(mdl.getRowCount)
        selLb.setSelected(tbl.getSelectedRowCount)

        // All rows when nothing is selected, otherwise only the selected ones.
        selStreamers = (0 until tbl.getRowCount).filter(row => tbl.getSelectedRowCount == 0 || tbl.isRowSelected(row))
            .map(row => mdl.getValueAt(tbl.getActualRowAt(row), 0).asInstanceOf[String])

        details.mdl.filter(mdl.filterText())

        fireFiltered(selStreamers)

        val hasStreamers = selStreamers.nonEmpty

        resetAct.setEnabled(hasStreamers)
        resetMetricsAct.setEnabled(hasStreamers)

        cfgAct.setEnabledAndTip(selStreamers.size == 1,
            <span>Open <b>Config Dialog</b> For Selected Streamer</span>,
            <span>Select <b>Single</b> Streamer To Show Its Configuration</span>)
    }

    /**
     * Show streamer configurations for selected streamer.
     */
    private[this] def config() {
        selStreamers.headOption match {
            case Some(streamerName) =>
                VisorStreamerConfigurationDialog.openFor(streamerName, mdl.nids().headOption, win)
            case None =>
        }
    }

    /**
     * Reset selected streamers.
     */
    private[this] def reset() {
        if (VisorMessageBox.ask(this, "Reset Streamers", "Are you sure you want to reset " + format(selStreamers.size) + "?")) {
            VisorStreamersResetDialog.openFor(selStreamers, win)
        }
    }

    /**
     * Reset metrics for selected streamers.
     */
    private[this] def resetMetrics() {
        if (VisorMessageBox.ask(this, "Reset Streamers Metrics",
            "Are you sure you want to reset metrics for " + format(selStreamers.size) + "?")) {
            VisorStreamersMetricsResetDialog.openFor(selStreamers, win)
        }
    }

    /**
     * Cleanup sub-panel.
     */
    def cleanup() {
        filterTf.clear()

        tbl.clearSelection()

        mdl.cleanup()
    }

    /**
     * Grammar helper.
     *
     * @param cnt Count of selected streamers.
     */
    private[this] def format(cnt: Int) = "<b>" + cnt + "</b> " + plural(cnt, "streamer", "streamers")

    /**
     * Clears selection and filters and shows streamers of all nodes.
     */
    override def switch() {
        tbl.clearSelection()

        filterTf.clear()

        mdl.filterByNodeIds(Seq.empty)

        updateActionsAndLabels()
    }

    @impl def onMasterChanged(parents: Seq[UUID]) {
        tbl.clearSelection()

        mdl.filterByNodeIds(parents)
    }

    /**
      * Sets default focus.
      */
    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }
}
