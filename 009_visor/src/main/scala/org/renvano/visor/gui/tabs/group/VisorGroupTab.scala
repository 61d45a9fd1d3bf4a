package org.renvano.visor.gui.tabs.group

import org.renvano.grid.events.GridDiscoveryEvent
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.{VisorGuiModel, VisorNode}
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.nodes.panels.{VisorNodesChartsPanel, VisorNodesMetricsPanel, VisorNodesPanel}
import org.renvano.visor.gui.{VisorGuiManager, VisorGuiUtils}
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.common.{VisorButton, VisorHeaderLabel}
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import java.util.UUID
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.JTabbedPane

/**
 * Group tab.
 */
class VisorGroupTab(override val owner: JTabbedPane, @impl val name: String, grpName: String, var nids: Seq[UUID])
    extends VisorDockableTab {
    /** Tab label. */
    @impl val label = new VisorTabComponent(this, name, "link", close = true)

    /** Tab tooltip. */
    @impl val tooltip = VisorGuiUtils.xmlElementToString(<html>Static Nodes Group: <b>{grpName}</b></html>)

    /** Node's filter function. */
    private[this] val nodeFilter = (n: VisorNode) => nids.contains(n.id)

    /** Nodes panel. */
    private[this] val np = new VisorNodesPanel("Group Nodes", MULTIPLE,
        Seq("Node Group Is Empty", "All nodes in this group have left the topology."), nodeFilter)

    /** Charts panel. */
    private[this] val cp = new VisorNodesChartsPanel(np, nodeFilter)

    /** Metrics panel. */
    private[this] val mp = new VisorNodesMetricsPanel("Group Metrics", nodeFilter)
    
    /** Log panel. */
    private[this] val lp = new VisorLogPanel(
        "Group Events",
        Seq("No Events To Show", "Events get periodically collected from grid."),
        evtFilter = (e: org.renvano.visor.gui.model.VisorEvent) => e.source match {
            case de: GridDiscoveryEvent => nids.contains(de.eventNodeId())
            case _ => nids.contains(e.nodeId)
        }
    )

    // Header labels for various group attributes.
    private[this] val grpNameLb = VisorHeaderLabel("Group Name:",
        VisorGuiUtils.xmlElementToString(<html><b>Group Name</b> => %s</html>))
    private[this] val initialNodesLb = VisorHeaderLabel("Initial Nodes:",
        VisorGuiUtils.xmlElementToString(<html><b>Initial Nodes Count In Group</b> => %s</html>))
    private[this] val grpTypeLb = VisorHeaderLabel("Group Type:",
        VisorGuiUtils.xmlElementToString(<html><b>Group Type</b> => %s</html>))
    private[this] val grpCreatedLb = VisorHeaderLabel("Created On:",
        VisorGuiUtils.xmlElementToString(<html><b>Group Created At</b> => %s</html>))
    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:",
        VisorGuiUtils.xmlElementToString(<html><b>Total CPUs Count In Group</b> => %s</html>))
    private[this] val ramLb = VisorHeaderLabel("Total RAM:",
        VisorGuiUtils.xmlElementToString(<html><b>Total RAM Amount In Group</b> => %s</html>))
    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Hosts Count In Group</b> => %s</html>))
    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Nodes Count In Group</b> => %s</html>))

    grpNameLb.setString(grpName)
    grpTypeLb.setString("Static")
    grpCreatedLb.setYMDHMS(System.currentTimeMillis())
    initialNodesLb.setNumber(nids.size)

    updateLabels(updateTab = false)

    VisorGuiModel.cindy.register(this, TOP, (src: VisorUpdateSource) => {
        assert(src == TOP)

        updateLabels(updateTab = true)
    })

    {
        val layout = VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[]10[190,fill]10[190,fill]")

        val labelsPanel = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]15[][]push", "[]2[top]")
            .add(new JLabel(VisorImages.icon48("link")), "spany 2, top")
            .add(grpNameLb.nameLabel).add(grpNameLb)
            .add(grpTypeLb.nameLabel).add(grpTypeLb)
            .add(cpusLb.nameLabel).add(cpusLb)
            .add(hostsLb.nameLabel).add(hostsLb)
            .add(initialNodesLb.nameLabel).add(initialNodesLb)
            .add(grpCreatedLb.nameLabel).add(grpCreatedLb)
            .add(ramLb.nameLabel).add(ramLb)
            .add(nodesLb.nameLabel).add(nodesLb)

        val buttons = VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]")
            .add(VisorButton(dockingAction))
            .add(VisorButton(refreshAction))
            .add(VisorButton(closeAction))

        val buttonsPanel = labelsPanel
            .add(buttons.container, "east")
            .container

        layout.add(buttonsPanel).add(cp).add(mp, "w pref!").add(np).add(lp)
    }

    /**
     * Tab close callback.
     */
    @impl def onClosed() {
        // Unsubscribe panel from model events.
        VisorGuiModel.cindy.unregister(this)

        // Clean up all panels.
        np.cleanup()
        cp.cleanup()
        mp.cleanup()
        lp.cleanup()

        VisorGuiManager.frame.groupTabs -= this
    }

    /**
     * Add nodes to this tab.
     *
     * @param nodes Sequences of node IDs.
     */
    def addNodes(nodes: Seq[UUID]) {
        nids ++= nodes

        np.updated(changed = true)
    }

    /**
     * Update labels.
     */
    private[this] def updateLabels(updateTab: Boolean) {
        val hosts = VisorGuiModel.cindy.hosts.filter(_.nodes.map(_.id).intersect(nids).nonEmpty)

        val totalCpus = (0 /: hosts)(_ + _.cpus)
        val totalRam = (0L /: hosts)(_ + _.totalMemory)
        val totalHosts = hosts.size
        val totalNodes = nids.intersect(VisorGuiModel.cindy.nodeIds).size

        val allNodesLeft = updateTab && totalNodes == 0

        VisorGuiUtils.eventQueue {
            cpusLb.setNumber(totalCpus)
            ramLb.setMemory(totalRam)
            hostsLb.setNumber(totalHosts)
            nodesLb.setNumber(totalNodes)

            if (updateTab && label.isEnabled && allNodesLeft)
                label.setEnabled(enabled = false)
        }
    }
}
