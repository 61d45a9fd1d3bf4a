package org.renvano.visor.gui.tabs.group

import org.renvano.grid.events.GridDiscoveryEvent
import org.renvano.visor.gui._
import org.renvano.visor.gui.nodes.panels._
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import VisorGuiUtils._
import org.renvano.visor.gui.common.VisorHeaderLabel
import javax.swing.{JPanel, JTabbedPane}
import java.util.UUID
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.{VisorEvent, VisorNode, VisorUpdateSource}
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import collection.Seq
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorDockableTab}

/**
 * Tab showing a static group of nodes.
 */
class VisorGroupTab(
    override val owner: JTabbedPane,
    @impl val name: String,
    var nids: Seq[UUID]
) extends VisorDockableTab {
    /** Preferences name. */
    @impl val prefName = "tabs.group"
    
    /** Panel label. */
    override val dockTitle = "Group: " + name

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, dockTitle, "link", closable = true)

    /** Tab tooltip. */
    @impl val tooltip = xmlElementToString(<html>Static Nodes Group: <b>{name}</b></html>)

    /** Node filter. */
    private[this] val nodeFilter = (n: VisorNode) => nids.contains(n.id)

    /** Nodes panel. */
    private[this] val nodesPnl = new VisorNodesPanel(
        "Group Nodes:",
        VisorTableSelectionMode.MULTIPLE,
        Seq("Node Group Is Empty", "All nodes in this group have left the topology."),
        nodeFilter,
        groupName = Some(name)
    )
    
    /** Charts panel. */
    private[this] val chartsPnl = new VisorNodesChartsPanel(nodesPnl, nodeFilter, prefName)

    /** Metrics panel. */
    private[this] val metricsPnl = new VisorNodesMetricsPanel(
        "Group Metrics",
        nodeFilter
    )

    /** Log panel. */
    private[this] val logPnl = new VisorLogPanel(
        "Group Events:",
        Seq("No Events For Group", "Events get periodically collected from grid."),
        filter = (e: VisorEvent) => e.source match {
            case de: GridDiscoveryEvent => nids.contains(de.eventNodeId)
            case _ => nids.contains(e.nodeId)
        })

    // Header labels. 
    private[this] val grpNameLb = VisorHeaderLabel("Group Name:",
        xmlElementToString(<html><b>Group Name</b> => %s</html>))
    private[this] val initialNodesLb = VisorHeaderLabel("Initial Nodes:",
        xmlElementToString(<html><b>Initial Nodes Count In Group</b> => %s</html>))
    private[this] val grpTypeLb = VisorHeaderLabel("Group Type:",
        xmlElementToString(<html><b>Group Type</b> => %s</html>))
    private[this] val grpCreatedLb = VisorHeaderLabel("Created On:",
        xmlElementToString(<html><b>Group Created At</b> => %s</html>))
    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:",
        xmlElementToString(<html><b>Total CPUs Count In Group</b> => %s</html>))
    private[this] val ramLb = VisorHeaderLabel("Total RAM:",
        xmlElementToString(<html><b>Total RAM Amount In Group</b> => %s</html>))
    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:",
        xmlElementToString(<html><b>Total Hosts Count In Group</b> => %s</html>))
    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:",
        xmlElementToString(<html><b>Total Nodes Count In Group</b> => %s</html>))

    grpNameLb.setString(name)
    grpTypeLb.setString("Static")
    grpCreatedLb.setYMDHMS(System.currentTimeMillis())
    initialNodesLb.setNumber(nids.size)
    
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[]10[190,fill]10[190,fill]").
        add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]15[][]push", "[]2[top]").
                add(VisorStyledLabel(VisorImages.icon48("link")), "spany 2, top").
                add(grpNameLb.nameLabel).
                add(grpNameLb).
                add(grpTypeLb.nameLabel).
                add(grpTypeLb).
                add(cpusLb.nameLabel).
                add(cpusLb).
                add(hostsLb.nameLabel).
                add(hostsLb).
                add(initialNodesLb.nameLabel).
                add(initialNodesLb).
                add(grpCreatedLb.nameLabel).
                add(grpCreatedLb).
                add(ramLb.nameLabel).
                add(ramLb).
                add(nodesLb.nameLabel).
                add(nodesLb).
                add(tabActionsButtons, "east").container).
        add(chartsPnl).
        add(metricsPnl, "w pref!").
        add(nodesPnl).
        add(logPnl)

    updateTabAsync()

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => updateTabAsync())

    /**
     * Handler for closing group tab.
     */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        chartsPnl.cleanup()
        metricsPnl.cleanup()
        nodesPnl.cleanup()
        logPnl.cleanup()

        VisorGuiManager.frame.groupTabs -= this
    }

    /**
     * Add collection of nodes to this tab.
     *
     * @param nodes Collection of nodes to add.
     */
    def addNodes(nodes: Seq[UUID]) {
        nids = (nids ++ nodes).distinct
        
        nodesPnl.updated()
        nodesPnl.forceUpdate()
    }

    /**
     * Removes collection of nodes from this tab.
     * 
     * @param nodes Collection of nodes to remove.
     */
    def removeNodes(nodes: Seq[UUID]) {
        nids = nids.diff(nodes)

        nodesPnl.updated()

        if (VisorGuiModel.cindy.nodeIds.intersect(nids).isEmpty)
            closeTab()
        else {
            updateTab()

            nodesPnl.forceUpdate()
        }
    }

    /**
     * Tab update function.
     */
    @impl protected def updateTab() {
        chartsPnl.updateChartsAsync()

        val hosts = VisorGuiModel.cindy.hosts.filter(host => !host.nodes.map(_.id).intersect(nids).isEmpty)

        val totalCpus = hosts.foldLeft(0)((sum, host) => sum + host.cpus)
        val totalRam = hosts.foldLeft(0L)((sum, host) => sum + host.totalMemory)
        val totalHosts = hosts.size
        val totalNodes = nids.intersect(VisorGuiModel.cindy.nodeIds).size

        eventQueue(() => {
            cpusLb.setNumber(totalCpus)
            ramLb.setMemory(totalRam)
            hostsLb.setNumber(totalHosts)
            nodesLb.setNumber(totalNodes)
            
            label.setEnabled(totalNodes > 0)
        })
    }
}
