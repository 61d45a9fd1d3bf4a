package org.renvano.visor.gui.tabs.compute

import org.renvano.grid.GridUuid
import org.renvano.visor.gui.model.data.VisorTaskSessionState
import org.renvano.visor.gui.tabs.VisorTabComponent
import org.renvano.visor.gui.tabs.VisorDockableTab
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorHeaderLabel, VisorButton, VisorAction, VisorMasterComplexPanel,
    VisorToggleButtonPanel}
import java.util.UUID
import javax.swing._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui._
import org.renvano.visor.gui.model.VisorGuiModel._

import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import VisorGuiUtils._
import org.renvano.visor.gui.model.data.VisorUpdateSource._
import org.renvano.visor.gui.msgbox.VisorMessageBox

/**
 * Tasks & Sessions panel.
 */
final class VisorTasksTab(override val owner: JTabbedPane) extends VisorDockableTab {
    @impl val name = "Compute"

    @impl val label = new VisorTabComponent(this, "Compute", "gear", false)

    @impl val tooltip: String = VisorTasksTab.TOOLTIP

    /** Tab history name. */
    override def historyName = Some(name)

    /** Preferences name. */
    @impl val prefName = "tabs.compute"

    @impl def onClosed() {
        cindy.unregister(this)

        chartsPnl.cleanup()
        tasksPnl.cleanup()
        sessionsPnl.cleanup()
        nodesPnl.cleanup()
    }

    /** Reset action. */
    private[this] val resetAction = VisorAction(
        name = "Reset",
        tooltip = <html>Reset <b>Metrics</b> For Grid</html>,
        icon = "clock_history",
        body = _ => {
            if (VisorMessageBox.ask(VisorTasksTab.this, "Reset Metrics",
                "Are you sure you want to reset metrics for grid?"))
                VisorTasksResetMetricsDialog.openFor(cindy.nodes, win)
        }
    )

    /** Enable or disable task monitoring action. */
    private[this] val toggleTaskMonitoringAct: VisorAction = VisorAction(
        name = "Monitoring",
        tooltip = <html><b>Enables</b> Or <b>Disables</b> Task Monitoring On All Nodes</html>,
        body = _ => {
            val enabled = cindy.toggleTaskMonitoring()

            chartsPnl.toggleTaskMonitoringEnabled(enabled, cindy.nodeIds)
        }
    )

    /** Sessions panel. */
    private[this] val sessionsPnl = new VisorTasksSessionsPanel(toggleTaskMonitoringAct)

    /** Tasks panel. */
    private[this] val tasksPnl = new VisorTasksPanel(sessionsPnl, toggleTaskMonitoringAct)

    /** Combined tasks and sessions panel. */
    private[this] val tasksSessionsPnl = new VisorMasterComplexPanel[UUID, GridUuid](tasksPnl, sessionsPnl)

    /** Nodes panel. */
    private[this] val nodesPnl = new VisorTasksNodesPanel("Nodes With Tasks")

    /** Charts panel. */
    private[this] val chartsPnl = new VisorTasksChartsPanel(nodesPnl, prefName, owner)

    /** Tasks and sessions panel and nodes panel with switch button between them. */
    private[this] val panels = new VisorToggleButtonPanel[UUID, GridUuid](tasksSessionsPnl, nodesPnl,
        <html><b>Swaps</b> Nodes And Tasks Panels</html>)

    /** Total tasks count header label. */
    val totalTasksLb = VisorHeaderLabel("Total Tasks:",
        <html><b>Total Tasks Count</b> => %s</html>)

    /** Total jobs count header label. */
    val totalJobsLb = VisorHeaderLabel("Total Running Jobs:",
        <html><b>Total Running Jobs Count</b> => %s</html>)

    /** Total CPUs count header label. */
    val totalCpusLb = VisorHeaderLabel("Total CPUs:",
        <html><b>Total CPUs Count</b> => %s</html>)

    /** Total free heap header label. */
    val totalHeapLb = VisorHeaderLabel("Total Free Heap:",
        <html><b>Total Free Heap</b> => %s</html>)

    /**
     * Update labels and labels panel, and the tasks and sessions tables.
     */
    @impl protected def updateTab() {
        tasksPnl.updatePanelAsync()
        sessionsPnl.updatePanelAsync()

        val nodes = cindy.nodes
        val tasks = cindy.tasks

        val totalTasks = tasks.size
        var totalJobs = 0
        var totalCpus = 0
        var totalHeap: Long = 0

        for (task <- tasks; ses <- task.sessions)
            totalJobs += (if (ses.state == VisorTaskSessionState.STARTED) math.max(ses.started() - ses.finished(), 0) else 0)

        for (host <- cindy.hosts)
            totalCpus += host.cpus

        for (node <- nodes) {
            val m = node.metrics

            totalHeap += m.heapMemoryMaximum - m.heapMemoryUsed
        }

        // Refresh labels.
        eventQueue {
            totalTasksLb.setNumber(totalTasks)
            totalJobsLb.setNumber(totalJobs)
            totalCpusLb.setNumber(totalCpus)
            totalHeapLb.setMemory(totalHeap)

            label.setEnabled(tasks.size > 0)
        }
    }

    // Wire up listener for model updates - need to update labels.
    cindy.register(this, TOPOLOGY, _ => updateTabAsync())

    /** Top panel with statistics. */
    private[this] val banner: JPanel = {
        val helper = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]push", "[]2[top]")
            .add(new JLabel(VisorImages.icon48("gear")), "spany 2, top")
            .add(totalTasksLb.nameLabel).add(totalTasksLb)
            .add(totalCpusLb.nameLabel).add(totalCpusLb)
            .add(totalJobsLb.nameLabel).add(totalJobsLb)
            .add(totalHeapLb.nameLabel).add(totalHeapLb)

        helper.add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]")
            .add(VisorButton(dockingAction))
            .add(VisorButton(refreshAction))
            .add(VisorButton(toggleTaskMonitoringAct))
            .add(VisorButton(resetAction))
            .container, "east")
            .container
    }

    VisorMigLayoutHelper(VisorTasksTab.this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[fill,grow]")
        .add(banner)
        .add(chartsPnl)
        .add(panels)

    // Charts show task metrics while task monitoring is enabled.
    chartsPnl.toggleTaskMonitoringEnabled(cindy.taskMonitoringEnabled, cindy.nodeIds)

    updateTabAsync()
}

/**
 * Companion object that hold several constants.
 */
object VisorTasksTab {
    /** Tab tooltip. */
    final val TOOLTIP = <html><b>Compute</b> Dashboard</html>
}
