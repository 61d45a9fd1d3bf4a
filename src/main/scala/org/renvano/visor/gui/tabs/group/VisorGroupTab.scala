package org.renvano.visor.gui.tabs.group

import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiManager._
import org.renvano.visor.gui._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import org.renvano.visor.gui.common.{VisorHeaderLabel, VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorEvent, VisorNode, VisorUpdateSource}
import org.renvano.visor.gui.nodes.panels.{VisorNodesChartsPanel, VisorNodesMetricsPanel, VisorNodesPanel}
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent, VisorTabState}

import java.util.UUID

/**
 * ==Overview==
 * Visor GUI 'Static Group' tab.
 */
class VisorGroupTab(
    override val owner: JTabbedPane,
    @impl val name: String,
    var nids: Seq[UUID]
) extends VisorDockableTab {
    override val dockTitle = "Group: " + name

    @impl val label = new VisorTabComponent(this, dockTitle, "link")
    @impl val tooltip: String = <html>Static Nodes Group: <b>{name}</b></html>
    @impl val prefName = "tabs.group"

    /** Filter for nodes panel. */
    private[this] val nodeFilter = (n: VisorNode) => nids.contains(n.id)

    /** Nodes selection panel. */
    private[this] val nodesPnl = new VisorNodesPanel(
        "Group Nodes:",
        MULTIPLE,
        Seq("Nodes Group Is Empty", "You may add nodes from Dashboard tab."),
        nodeFilter,
        grpName = Some(name)
    )

    /** Charts panel. */
    private[this] val chartsPnl = new VisorNodesChartsPanel(nodesPnl, nodeFilter, prefName, owner)

    /** Compute metrics panel. */
    private[this] val metricsPnl = new VisorNodesMetricsPanel(nodesPnl, "Group Metrics", nodeFilter)

    /** Group events log panel. */
    private[this] val logPnl = new VisorLogPanel(
        "Group Events:",
        Seq("No Events For Group", "Events are periodically collected from the grid."),
        evtFilter = (e: VisorEvent) => nids.contains(e.nodeId)
    )

    /** Group name label. */
    private[this] val grpNameLb = VisorHeaderLabel("Group Name:", <html><b>Group Name</b> => %s</html>)

    /** Initial nodes count in this group. */
    private[this] val initNodesLb = VisorHeaderLabel("Initial Nodes:", <html><b>Initial Nodes Count In Group</b> => %s</html>)

    /** Group type label. */
    private[this] val grpTypeLb = VisorHeaderLabel("Group Type:", <html><b>Group Type</b> => %s</html>)

    /** Time when group was created. */
    private[this] val grpCreatedLb = VisorHeaderLabel("Created On:", <html><b>Group Created At</b> => %s</html>)

    /** Total CPUs. */
    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:", <html><b>Total CPUs Count In Group</b> => %s</html>)

    /** Total RAM. */
    private[this] val ramLb = VisorHeaderLabel("Total RAM:", <html><b>Total RAM Amount In Group</b> => %s</html>)

    /** Total hosts. */
    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:", <html><b>Total Hosts Count In Group</b> => %s</html>)

    /** Total nodes. */
    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:", <html><b>Total Nodes Count In Group</b> => %s</html>)

    // Initialize static group details.
    grpNameLb.setString(name)
    grpTypeLb.setString("Static")
    grpCreatedLb.setYMDHMS(System.currentTimeMillis())
    initNodesLb.setNumber(nids.size)

    // Add tab UI.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[]10[190,fill]10[190,fill]")
        // Group details.
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]15[][]push", "[]2[top]")
            .add(VisorStyledLabel(VisorImages.icon48("link")), "spany 2, top")
            .add(grpNameLb.nameLabel)
            .add(grpNameLb)
            .add(grpTypeLb.nameLabel)
            .add(grpTypeLb)
            .add(cpusLb.nameLabel)
            .add(cpusLb)
            .add(hostsLb.nameLabel)
            .add(hostsLb)
            .add(initNodesLb.nameLabel)
            .add(initNodesLb)
            .add(grpCreatedLb.nameLabel)
            .add(grpCreatedLb)
            .add(ramLb.nameLabel)
            .add(ramLb)
            .add(nodesLb.nameLabel)
            .add(nodesLb)
            .add(tabActionsButtons, "east")
            .container)
        .add(chartsPnl)
        .add(metricsPnl, "w pref!")
        .add(nodesPnl)
        .add(logPnl)

    // Initialize panel data.
    updateTabAsync()

    // Register visor tab model listener.
    VisorGuiModel.cindy.register(
        this,
        VisorUpdateSource.TOPOLOGY,
        _ => updateTabAsync()
    )

    /**
     * Called when tab is closed.
     */
    @impl def onClosed() {
        // Unregister model listeners.
        VisorGuiModel.cindy.unregister(this)

        chartsPnl.cleanup()
        metricsPnl.cleanup()
        nodesPnl.cleanup()
        logPnl.cleanup()

        // Remove tab from parent.
        frame.grpTabs -= this
    }

    /**
     * Adds nodes to group.
     *
     * @param nodes Nodes to add to this group.
     */
    def addNodes(nodes: Seq[UUID]) {
        nids = (nids ++ nodes).distinct

        updateTab()

        nodesPnl.updated()
        nodesPnl.forceUpdate()
    }

    /**
     * Removes nodes from group.
     *
     * @param nodes Nodes to remove from this group.
     * @param close Whether to close tab when no node of this group is left in topology.
     */
    def removeNodes(nodes: Seq[UUID], close: Boolean = false) {
        nids = nids.diff(nodes)

        nodesPnl.updated()

        if (close && VisorGuiModel.cindy.nodeIds.intersect(nids).isEmpty)
            closeTab()
        else {
            updateTab()

            nodesPnl.forceUpdate()
        }
    }

    /**
     * Updates group tab.
     */
    @impl protected def updateTab() {
        val nodeIds = VisorGuiModel.cindy.nodeIds.intersect(nids)

        val nonEmpty = nodeIds.nonEmpty

        if (nonEmpty) {
            chartsPnl.updateChartsAsync()
            metricsPnl.updatePanelAsync()
        }

        val hosts = VisorGuiModel.cindy.hosts.filter(_.nodes.map(_.id).intersect(nids).nonEmpty)

        val totalCpus = (0 /: hosts)(_  + _.cpus)
        val totalRam = (0L /: hosts)(_ + _.totalMemory)
        val totalHosts = hosts.size
        val totalNodes = nodeIds.size

        val connected = VisorGuiModel.cindy.isConnected

        VisorGuiUtils.eventQueue {
            cpusLb.setNumberIf(connected, totalCpus)
            ramLb.setMemoryIf(connected, totalRam)
            hostsLb.setNumberIf(connected, totalHosts)
            nodesLb.setNumberIf(connected, totalNodes)

            label.setEnabled(totalNodes > 0)

            // Toggle charts panel headers.
            chartsPnl.headersActive(nonEmpty)

            if (VisorGuiModel.cindy.isConnected) {
                if (nonEmpty)
                    changeTabState(VisorTabState.ACTIVE)
                else
                    changeTabState(VisorTabState.NODE_LEFT, "{No Nodes In Group:b}")
            }
            else
                changeTabState(VisorTabState.DISCONNECTED)
        }
    }

    /**
     * Focuses component that should be initially active.
     */
    override protected def internalFocusDefaultActiveControl() {
        nodesPnl.focusDefaultActiveComponent()
    }
}
