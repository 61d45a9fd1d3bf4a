package org.renvano.visor.gui.tabs.compute

import org.renvano.visor.gui.model.{VisorTaskSessionState, VisorNode}
import org.renvano.visor.gui.tabs.VisorTabComponent
import org.renvano.visor.gui.tabs.VisorDockableTab
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorHeaderLabel, VisorButton, VisorAction}
import javax.swing.event.{DocumentEvent, DocumentListener}
import java.util.UUID
import javax.swing._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui._
import org.renvano.visor.gui.model.VisorGuiModel._

import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import VisorGuiUtils._
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.msgbox.VisorMessageBox

/**
 * Tasks & Sessions panel.
 */
final class VisorTasksTab(override val owner: JTabbedPane) extends VisorDockableTab with VisorTasksDriverSelector {
    @impl val name = "Compute"

    @impl val label = new VisorTabComponent(this, "Compute", "gear", false)

    @impl val tooltip: String = VisorTasksTab.TOOLTIP

    @impl def onClosed() {}

    /** Whether or not we have nodes panel on the top. */
    @volatile private[this] var nodesOnTop = false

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

    /** Tasks panel. */
    private[this] val tasksPnl = new VisorTasksPanel()

    /** Sessions panel. */
    private[this] val sessionsPnl = new VisorTasksSessionsPanel()

    /** Combined tasks and sessions panel. */
    private[this] val tasksSessionsPnl = VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[fill,grow]", "[fill,grow]10[fill,grow]")
        .add(tasksPnl)
        .add(sessionsPnl)
        .container

    /** Function listener passed into nodes panel. */
    private[this] val nodesFilter = (n: VisorNode) => {
        assert(n != null)

        var ret = false

        val sessions = cindy.sessions

        if (nodesOnTop)
            ret = sessions.exists(_.nodeIds.contains(n.id))
        else
            // Breaks on the first selected session executed on the `n`.
            sessions.filter(ses => sessionsPnl.lastSelectedSesIds.contains(ses.id)).forall(ses =>
                if (ses.nodeIds.contains(n.id)) {
                    ret = true

                    false
                }
                else
                    true
            )

        ret
    }

    /** Nodes panel. */
    private[this] val nodesPnl = new VisorTasksNodesPanel("Nodes With Tasks", nodesFilter)

    /** Charts panel. */
    private[this] val chartsPnl = new VisorTasksChartsPanel(nodesPnl)

    // Add listener to process changes in filter by task name and
    // reflect them to sessions panel.
    tasksPnl.filterTf.getDocument.addDocumentListener(new DocumentListener {
        def changedUpdate(p1: DocumentEvent) {}

        def removeUpdate(p1: DocumentEvent) {
            sessionsPnl.mdl.filterByTaskName(p1.getDocument.getText(0, p1.getDocument.getLength))
        }

        def insertUpdate(p1: DocumentEvent) {
            sessionsPnl.mdl.filterByTaskName(p1.getDocument.getText(0, p1.getDocument.getLength))
        }
    })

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
     * Update labels and labels panel.
     */
    private[this] def updateLabels() {
        val nodes = cindy.nodes
        val tasks = cindy.tasks

        val totalTasks = tasks.size
        var totalJobs = 0
        var totalCpus = 0
        var totalHeap: Long = 0

        for (task <- tasks; ses <- task.sessions)
            totalJobs += (if (ses.state == VisorTaskSessionState.STARTED) math.max(ses.started - ses.finished, 0) else 0)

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

            label.setEnabled(if (nodesOnTop) nodes.filter(nodesFilter).size > 0 else tasks.size > 0)
        }
    }

    updateLabels()

    // Wire up change for nodes with tasks panel.
    tasksPnl.nodesSrc = nodesPnl
    sessionsPnl.nodesSrc = nodesPnl

    tasksPnl.addTasksSelectionListener(sessionsPnl)
    sessionsPnl.addTasksSessionsSelectionListener(nodesPnl)

    addDriverListener(nodesPnl)
    addDriverListener(tasksPnl)
    addDriverListener(sessionsPnl)

    /** Switch action. */
    private[this] val switchAct = VisorAction(
        name = "Switch",
        tooltip = <html><b>Swaps</b> Nodes And Tasks Panels</html>,
        icon = "sort_up_down",
        body = _ => switch()
    )

    /** Switch button. */
    private[this] val switchBtn = VisorButton(switchAct)

    /**
     * Switch nodes panel and tasks/sessions panel.
     */
    private def switch() {
        nodesOnTop = !nodesOnTop

        resetComponents()

        nodesPnl.notifyListeners(cindy.nodeIds, nodesPnl, true)

        fireDriverChanged(nodesOnTop)

        revalidate()
        repaint()
    }

    // Wire up listener for model updates - need to update labels.
    cindy.register(this, TOP, _ => updateLabels())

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
            .add(VisorButton(resetAction))
            .container, "east")
            .container
    }

    /**
     * Lays out components in the current order of the panels.
     */
    private[this] def resetComponents() {
        // Cleanup.
        removeAll()

        // Create new layout.
        VisorMigLayoutHelper(VisorTasksTab.this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[fill,grow]15[]15[fill,grow]")
            .add(banner)
            .add(chartsPnl)
            .add(if (nodesOnTop) nodesPnl else tasksSessionsPnl)
            .add(switchBtn, "w pref!")
            .add(if (nodesOnTop) tasksSessionsPnl else nodesPnl)
    }

    // Initial components setup.
    resetComponents()

    /**
     * Select given nodes in this panel.
     *
     * @param nids Node IDs to select.
     */
    def select(nids: Seq[UUID]) {
        if (!nodesOnTop)
            switch()

        nodesPnl.select(nids)
    }
}

/**
 * Companion object that hold several constants.
 */
object VisorTasksTab {
    /** Tab tooltip. */
    final val TOOLTIP = <html><b>Compute</b> Dashboard</html>
}
