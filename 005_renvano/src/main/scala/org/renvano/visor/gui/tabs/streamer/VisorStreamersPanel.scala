package org.renvano.visor.gui.tabs.streamer

import com.jidesoft.swing.JideScrollPane
import java.awt.event.ItemEvent
import java.awt.event.ItemListener
import javax.swing.event.{ListSelectionEvent, ListSelectionListener}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelectionListener}
import org.renvano.visor.gui.common.table.{VisorDynamicTableModelListener, VisorTable, VisorTableFilterTextField}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.msgbox.VisorMessageBox
import java.util.UUID
import javax.swing.JPanel

/**
 * Streamers panel.
 */
class VisorStreamersPanel(title: String) extends VisorPanel with VisorDynamicTableModelListener
    with VisorNodesSelectionListener {
    /** Whether node selection changes are passed to the table model. */
    @volatile var nodesOnTop = false

    @volatile private[this] var nids = Seq.empty[UUID]

    private[this] val configAct = VisorAction("Config", icon = "rocket_info",
        enabled = false)(_ => config())

    private[this] val resetAct = VisorAction("Reset Streamer", icon = "bullet_ball_glass_blue",
        tip = xmlElementToString(
            <html>
                Reset Selected <b>Streamers</b><br/>
                NOTE: This Will Cleans Windows And Local Spaces For Selected Streamers
            </html>
        ), enabled = false)(_ => reset())

    private[this] val resetMetricsAct = VisorAction("Reset Metrics", icon = "clock_history",
        tip = xmlElementToString(
            <html>
                Reset <b>Metrics</b> For Selected Streamers<br/>
                NOTE: This Will Reset Metrics Counters For Selected Streamers
            </html>
        ), enabled = false)(_ => resetMetrics())

    private[this] val titleLb = VisorStyledLabel("",
        xmlElementToString(<html><b>Total</b> Number Of Streamers Showing => %s</html>))
        .setNumberTitled(title, 0)

    private[this] val selLb = VisorStyledLabel("",
        xmlElementToString(<html>Number Of <b>Selected</b> Streamers</html>)).setSelected(0)

    private[streamer] val mdl = new VisorStreamersTableModel()
    private[streamer] val tbl = new VisorTable(mdl)

    private[this] val filterTf = VisorTableFilterTextField(mdl, "Name Filter:",
        xmlElementToString(<html>Dynamically <b>Filter</b> Streamers and Stages Tables By Streamer Name</html>))

    private[this] val ovrMsg = VisorOverlayBusyMessage(new JideScrollPane(tbl),
        "No Streamers", "Were any streamers configured?")

    private[this] val btns = new VisorRadioButtonGroup()

    private[this] val pipelineBtn = btns.radioButton(
        "Pipeline", "Show Pipeline Metrics", true)

    private[this] val queryBtn = btns.radioButton(
        "Query", "Show Query Metrics", false)

    private[this] val toggleLsnr = new ItemListener {
        override def itemStateChanged(e: ItemEvent) {
            if (e.getStateChange == ItemEvent.SELECTED)
                mdl.toggleMetrics()
        }
    }

    pipelineBtn.addItemListener(toggleLsnr)
    queryBtn.addItemListener(toggleLsnr)

    /** Streamers update listeners. */
    @volatile private[this] var lsnrs = Set.empty[VisorStreamersUpdateListener]

    /** Selected streamers. */
    private[streamer] var selStreamers = Seq.empty[String]

    VisorMigLayoutHelper(this, "ins 0, wrap", "[fill,grow]", "[][fill,grow]")
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]15[][]15[]15[]push[]15[]5[]15[]5[]15[]5[]", "[center]")
            .add(titleLb)
            .add(selLb)
            .add(filterTf.nameLabel())
            .add(filterTf)
            .add(pipelineBtn)
            .add(queryBtn)
            .add(VisorButton(configAct))
            .add(VisorButton(resetAct))
            .add(VisorButton(resetMetricsAct))
            .add(VisorButton(tbl.selectAllAction))
            .add(VisorButton(tbl.selectNoneAction))
            .add(VisorButton(tbl.copyRowsAction))
            .add(VisorButton(tbl.exportAction))
            .container
        )
        .add(ovrMsg.layered)

    mdl.dynamicListener = this
    mdl.setOverlay(ovrMsg)

    tbl.sortColumn(0)
    tbl.addPopup()

    tbl.getSelectionModel.addListSelectionListener(new ListSelectionListener {
        def valueChanged(evt: ListSelectionEvent) {
            if (!evt.getValueIsAdjusting && !isUpdating) {
                onTableSelectionOrDataChange(sel = true)
            }
        }
    })

    override def updated(changed: Boolean) = {
        super.updated(changed)

        if (changed)
            eventQueue(() => onTableSelectionOrDataChange())
    }

    @impl def onChange(e: VisorNodesSelectionEvent) {
        nids = e.nodeIds

        if (nodesOnTop) mdl.onChange(e)
    }

    /**
     * Add listener for streamers update events.
     *
     * @param lsnr Listener.
     */
    private[streamer] def addListener(lsnr: VisorStreamersUpdateListener) {
        lsnrs += lsnr
    }

    /**
     * @param chartsPnl Streamers chart panel.
     * @param stagesPnl Streamers stages panel.
     * @param nodesPnl Streamers nodes panel.
     */
    private[streamer] def drivenPanels(chartsPnl: VisorStreamersChartsPanel, stagesPnl: VisorStreamersStagesPanel,
        nodesPnl: VisorStreamersNodesPanel) {
        addListener(chartsPnl.cntsMdl)
        addListener(chartsPnl.timesMdl)
        addListener(chartsPnl.loadsMdl)
        addListener(chartsPnl.speedsMdl)
        addListener(stagesPnl.mdl)
        addListener(nodesPnl)

        stagesPnl.mdl.filterText = () => Option(mdl.filterText)
    }

    /**
     * Selection change handler.
     */
    private[this] def onTableSelectionOrDataChange(sel: Boolean = false) {
        titleLb.setNumberTitled(title, mdl.getRowCount)
        selLb.setSelected(tbl.getSelectedRowCount)

        // With no selection all rows count as selected.
        selStreamers = (0 until tbl.getRowCount)
            .filter(row => tbl.getSelectedRowCount == 0 || tbl.isRowSelected(row))
            .map(row => mdl.getValueAt(tbl.getActualRowAt(row), 0).asInstanceOf[String])

        // Notify listeners.
        if (sel)
            lsnrs foreach(_.onStreamersSelectionChanged(selStreamers))
        else
            lsnrs foreach(_.onStreamersDataChanged(selStreamers))

        // Enable/disable actions.
        val hasStreamers = selStreamers.nonEmpty

        resetAct.setEnabled(hasStreamers)
        resetMetricsAct.setEnabled(hasStreamers)

        configAct.setEnabledAndTip(selStreamers.size == 1, <span>Open <b>Config Dialog</b> For Selected Streamer</span>,
            <span>Select <b>Single</b> Streamer To Show Its Configuration</span>)
    }

    /**
     * Show selected streamer configuration.
     */
    private[this] def config() {
        selStreamers.headOption match {
            case Some(s) =>
                VisorStreamerConfigurationDialog.openFor(s, nids.headOption, win)

            case None => // No-op.
        }
    }

    /**
     * Reset selected streamers action listener.
     */
    private[this] def reset() {
        if (VisorMessageBox.ask(this, "Reset Streamers", "Are you sure you want to reset selected streamers?")) {
            VisorStreamersResetDialog.openFor(selStreamers, win)
        }
    }

    /**
     * Reset selected streamers metrics action listener.
     */
    private[this] def resetMetrics() {
        if (VisorMessageBox.ask(this, "Reset Streamers Metrics", "Are you sure you want to reset metrics for selected streamers?")) {
            VisorStreamersMetricsResetDialog.openFor(selStreamers, win)
        }
    }
}
