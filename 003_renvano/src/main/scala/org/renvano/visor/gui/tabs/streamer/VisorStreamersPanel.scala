package org.renvano.visor.gui.tabs.streamer

import java.awt.event._
import java.util.UUID
import javax.swing.JPanel
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}

import com.jidesoft.swing.JideScrollPane
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorButton, VisorRadioButtonGroup, VisorStyledLabel, _}
import org.renvano.visor.gui.common.table.{VisorTableFilterTextField, VisorTable}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.msgbox.VisorMessageBox
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}

import VisorStreamerConfigurationDialog._

/**
  * Streamers panel.
  */
class VisorStreamersPanel(title: String) extends VisorPanel with VisorCompoundUpdateListener
    with VisorNodesSelectionListener {
    @volatile var nodesOnTop = false

    @volatile private [this] var nids = Seq.empty[UUID]

    private[this] val configAct = VisorAction("Config", icon = "rocket_info", initialEnabled = false,
        body = _ ⇒ config())

    private[this] val resetAct = {
        val html = xmlElementToString(
            <html>
                Reset Selected <b>Streamers</b><br/>
                NOTE: This Will Cleans Windows And Local Spaces For Selected Streamers
            </html>
        )

        VisorAction("Reset Streamer", html, "bullet_ball_glass_blue", initialEnabled = false, body = _ ⇒ reset())
    }

    private[this] val resetMetricsAct = {
        val html = xmlElementToString(
            <html>
                Reset <b>Metrics</b> For Selected Streamers<br/>
                NOTE: This Will Reset Metrics Counters For Selected Streamers
            </html>
        )

        VisorAction("Reset Metrics", html, "clock_history", initialEnabled = false, body = _ ⇒ resetMetrics())
    }

    private[this] val titleLb = VisorStyledLabel("",
        xmlElementToString(
            <html><b>Total</b> Number Of Streamers Showing =&gt; %s</html>
        )
    ).setNumberTitled(title, 0)

    private[this] val selLb = VisorStyledLabel("",
        xmlElementToString(
            <html>Number Of <b>Selected</b> Streamers</html>
        )
    ).setSelected(0)

    private[streamer] val mdl = new VisorStreamersTableModel

    private[streamer] val tbl = new VisorTable(mdl)

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Name Filter:",
        xmlElementToString(
            <html>Dynamically <b>Filter</b> Streamers and Stages Tables By Streamer Name</html>
        )
    )

    private[this] val ovrMsg = VisorOverlayBusyMessage(
        new JideScrollPane(tbl),
        "No Streamers",
        "Were any streamers configured?"
    )

    mdl.setCompoundUpdateListener(this)
    mdl.setOverlay(ovrMsg)

    private[this] val btns = new VisorRadioButtonGroup

    private[this] val pipelineBtn = btns.radioButton("Pipeline", "Show Pipeline Metrics", true)

    private[this] val queryBtn = btns.radioButton("Query", "Show Query Metrics", false)

    // Switches the table between pipeline and query metrics.
    private[this] val toggleLsnr = new ItemListener() {
        override def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED)
                mdl.toggleMetrics()
        }
    }

    pipelineBtn.addItemListener(toggleLsnr)
    queryBtn.addItemListener(toggleLsnr)

    //
    // Listeners acceptance.
    //

    @volatile private[this] var lsnrs = Set.empty[VisorStreamersUpdateListener]

    private[streamer] var selStreamers = Seq.empty[String]

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0",
            "[]15[]15[][]15[]15[]push[]15[]5[]15[]5[]15[]5[]",
            "[center]")
            // Stats.
            .add(titleLb)
            .add(selLb)

            // Filter.
            .add(filterTf.nameLabel())
            .add(filterTf)

            // Buttons.
            .add(pipelineBtn)
            .add(queryBtn)

            .add(VisorButton(configAct))
            .add(VisorButton(resetAct))
            .add(VisorButton(resetMetricsAct))
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction)).container())
        .add(ovrMsg.layered)

    tbl.sortColumn(0)

    tbl.addPopup()

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        override def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && !isCompoundUpdate)
                updateActionsAndLabels()
        }
    })

    @impl def updated() {
        eventQueue(() => updateActionsAndLabels())
    }

    @impl def onNodesSelectionChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        if (nodesOnTop)
            mdl.onNodesSelectionChange(e)
    }

    private[streamer] def addListener(lsnr: VisorStreamersUpdateListener) {
        lsnrs += lsnr
    }

    private[streamer] def drivenPanels(
        chartsPnl: VisorStreamersChartsPanel,
        stagesPnl: VisorStreamersStagesPanel,
        nodesPnl: VisorStreamersNodesPanel
    ) {
        addListener(chartsPnl.cntsMdl)
        addListener(chartsPnl.timesMdl)
        addListener(chartsPnl.loadsMdl)
        addListener(chartsPnl.speedsMdl)

        addListener(stagesPnl.mdl)

        addListener(nodesPnl)

        stagesPnl.mdl.filterText_=(() => Option(mdl.filterText))
    }

    private[this] def updateActionsAndLabels() {
        titleLb.setNumberTitled(title, mdl.getRowCount)

        selLb.setSelected(tbl.getSelectedRowCount)

        selStreamers = (0 until tbl.getRowCount).
            filter(row ⇒ tbl.getSelectedRowCount == 0 || tbl.isRowSelected(row)).
            map(row ⇒ mdl.getValueAt(tbl.getActualRowAt(row), 0).asInstanceOf[String])

        lsnrs.foreach(_.onStreamersSelectionChanged(selStreamers))

        val hasStreamers = selStreamers.nonEmpty

        resetAct.setEnabled(hasStreamers)
        resetMetricsAct.setEnabled(hasStreamers)
        configAct.setEnabledAndTip(selStreamers.size == 1,
            <span>Open <b>Config Dialog</b> For Selected Streamer</span>,
            <span>Select <b>Single</b> Streamer To Show Its Configuration</span>)
    }

    private[this] def config() {
        selStreamers.headOption match {
            case Some(streamer) ⇒ openFor(streamer, nids.headOption, win)
            case _ ⇒ // No-op.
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

        mdl.cleanup()
    }

    /**
      * Formats streamers count message.
      *
      * @param cnt Streamers count.
      */
    private[this] def format(cnt: Int) = "<b>" + cnt + "</b> " + (if (cnt == 1) "streamer" else "streamers")
}
