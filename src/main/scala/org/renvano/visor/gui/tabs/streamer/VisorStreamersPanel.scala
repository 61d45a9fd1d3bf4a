package org.renvano.visor.gui.tabs.streamer

import com.jidesoft.swing.JideScrollPane

import java.awt.event._
import java.util.UUID

import javax.swing._
import javax.swing.event._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.common.table.{VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox

/**
 * ==Overview==
 * Visor GUI Streamers Panel.
 */
class VisorStreamersPanel(title: String, details: VisorStreamersStagesPanel) extends VisorPanel with VisorCompoundUpdateListener with VisorMasterPanel[UUID, String] {
    private[this] val cfgAct = VisorAction("Config", icon = "rocket_info", initialEnabled = false,
        body = _ => config())

    private[this] val resetAct = VisorAction(
        "Reset Streamer",
        <html>
                Reset Selected <b>Streamers</b><br/>
                NOTE: This Will Cleans Windows And Local Spaces For Selected Streamers
            </html>,
        "bullet_ball_glass_blue", initialEnabled = false, body = _ => reset())

    private[this] val resetMetricsAct = VisorAction(
        "Reset Metrics",
        <html>
                Reset <b>Metrics</b> For Selected Streamers<br/>
                NOTE: This Will Reset Metrics Counters For Selected Streamers
            </html>,
        "clock_history", initialEnabled = false, body = _ => resetMetrics())

    private[this] val titleLb = VisorNumberLabel(title, <html><b>Total Number</b> Of Streamers Showing => %s</html>)
    private[this] val selLb = VisorSelectedNumberLabel(<html><b>Number Of Selected</b> Streamers => %s</html>)

    private[streamer] val mdl = new VisorStreamersTableModel
    private[streamer] val tbl = VisorTable(mdl)
    private[this] val filterTf = VisorTableFilterTextField(
        mdl,
        "Name Filter:",
        <html>Dynamically <b>Filter</b> Streamers and Stages Tables By Streamer Name</html>)

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl), "No Streamers",
        "Were any streamers configured?")

    mdl.setCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    private[this] val btns = new VisorRadioButtonGroup

    private[this] val pipelineBtn = btns.radioButton("Pipeline", "Show Pipeline Metrics", selected = true)
    private[this] val qryBtn = btns.radioButton("Query", "Show Query Metrics", selected = false)
    
    /** Toggles shown metrics when a metrics radio button gets selected. */
    private[this] val toggleLsnr = new ItemListener {
        override def itemStateChanged(e: ItemEvent) = if (e.getStateChange == ItemEvent.SELECTED) mdl.toggleMetrics()
    }

    pipelineBtn.addItemListener(toggleLsnr)
    qryBtn.addItemListener(toggleLsnr)
    
    /** Streamer update listeners. */
    @volatile private[this] var lsnrs = Set.empty[VisorStreamersUpdateListener]

    /** Selected streamers. */
    private[streamer] var selStreamers = Seq[String](null)

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]").
        add(VisorMigLayoutHelper(new JPanel(), "ins 0",
            "[]15[]15[][]15[]15[]push[]15[]5[]15[]5[]15[]5[]",
            "[center]").

            add(titleLb).
            add(selLb).
            add(filterTf.nameLabel).
            add(filterTf).
            add(pipelineBtn).
            add(qryBtn).
            add(VisorButton(cfgAct)).
            add(VisorButton(resetAct)).
            add(VisorButton(resetMetricsAct)).
            add(VisorButton(tbl.selectAllAction)).
            add(VisorButton(tbl.selectNoneAction)).
            add(VisorButton(tbl.copyRowsAction)).
            add(VisorButton(tbl.exportAction)).

            container).
        add(ovrMsg.layered)

    tbl.addSelectionListener((e: ListSelectionEvent) => {
        if (!e.getValueIsAdjusting && !isCompoundUpdate) updateActionsAndLabels()
    })

    addRelated(details)

    /**
     * Update subscribers
     */
    @impl def updated() {
        eventQueue {
            updateActionsAndLabels()
        }
    }

    private[streamer] def subscribeCharts(chartsPnl: VisorStreamersChartsPanel) = {
        lsnrs += chartsPnl.cntsMdl
        lsnrs += chartsPnl.timesMdl
        lsnrs += chartsPnl.loadsMdl
        lsnrs += chartsPnl.speedsMdl
    }

    private[this] def updateActionsAndLabels() {
        titleLb.setNumber(mdl.getRowCount)

        selLb.setSelected(tbl.getSelectedRowCount)

        selStreamers = (0 until tbl.getRowCount).filter(
            row => tbl.getSelectedRowCount == 0 || tbl.isRowSelected(row)).map(
                row => mdl.getValueAt(tbl.getActualRowAt(row), 0).asInstanceOf[String])

        details.mdl.filter(mdl.filterText)

        fireFiltered(selStreamers)

        lsnrs foreach(_.filterByStreamerNames(selStreamers))

        val hasStreamers = selStreamers.nonEmpty

        resetAct.setEnabled(hasStreamers)

        resetMetricsAct.setEnabled(hasStreamers)

        cfgAct.setEnabledAndTip(selStreamers.size == 1,
            <span>Open <b>Config Dialog</b> For Selected Streamer</span>,
            <span>Select <b>Single</b> Streamer To Show Its Configuration</span>)
    }

    private[this] def config() {
        selStreamers.headOption match {
            case Some(streamerName) => VisorStreamerConfigurationDialog.openFor(streamerName, mdl.nids.headOption, win)
            case None =>
        }
    }

    private[this] def reset() {
        if (VisorMessageBox.ask(this, "Reset Streamers",
            "Are you sure you want to reset " + format(selStreamers.size) + "?"))
            VisorStreamersResetDialog.openFor(selStreamers, win)
    }

    private[this] def resetMetrics() {
        if (VisorMessageBox.ask(this, "Reset Streamers Metrics",
            "Are you sure you want to reset metrics for " + format(selStreamers.size) + "?"))
            VisorStreamersMetricsResetDialog.openFor(selStreamers, win)
    }
    
    def cleanup() {
        lsnrs = Set.empty
        
        filterTf.clear()
        
        tbl.clearSelection()

        mdl.cleanup()
    }
    
    private[this] def format(cnt: Int) = "<b>" + cnt + "</b> " + plural(cnt, "streamer", "streamers")
    
    override def switch() {
        tbl.clearSelection()
        filterTf.clear()
        mdl.filterByNodeIds(Seq.empty[UUID])
    }

    @impl def onMasterChanged(parents: Seq[UUID]) {
        tbl.clearSelection()

        mdl.filterByNodeIds(parents)
    }

    /**
     * Focuses the name filter field.
     */
    override def focusDefaultActiveComponent() {
        filterTf.requestFocusInWindow()
    }
}
