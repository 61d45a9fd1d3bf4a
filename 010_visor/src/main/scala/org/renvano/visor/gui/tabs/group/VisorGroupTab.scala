/*
 * Builds a dockable tab for a fixed group of nodes: a nodes table, charts, actions, metrics and an
 * event log, all narrowed to the given node IDs, under a header of group labels. Construction
 * fills the static labels, does a first count, then registers with the model for topology updates.
 * Each update recounts CPUs, RAM, hosts and live nodes and writes them to the labels on the event
 * queue, disabling the tab label once no group node is left. Closing the tab unregisters that
 * listener and cleans up each of the five panels.
 */
package org.renvano.visor.gui.tabs.group

import java.util.UUID
import javax.swing._
import org.renvano.grid.events.GridDiscoveryEvent
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.images.VisorImages._
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.model.{VisorEvent, VisorGuiModel, VisorNode}
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.nodes.panels.{VisorNodesActionsPanel, VisorNodesChartsPanel, VisorNodesMetricsPanel, VisorNodesPanel}
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.common.VisorHeaderLabel
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Group tab.
 *
 * @param owner Parent tabbed pane.
 * @param name Tab name.
 * @param grpName Initial group name.
 * @param nids Initial set of node IDs in this group.
 */
class VisorGroupTab(
    override val owner: JTabbedPane,
    @impl val name: String,
    grpName: String,
    nids: Seq[UUID]) extends VisorDockableTab {
    @impl val label = new VisorTabComponent(this, name, "link.png", true)
    @impl val tooltip = "<html>Static Nodes Group: <b>" + grpName + "</b></html>"

    /**
     * Unregistering comes before the panel cleanups, so the topology listener added in the
     * constructor stops driving label updates on a tab being torn down.
     */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        np.cleanup()
        cp.cleanup()
        ap.cleanup()
        mp.cleanup()
        lp.cleanup()
    }

    /** Node filter. */
    private[this] val nodeFilter = (n: VisorNode) => nids.contains(n.id)

    /** Node panels. */
    private[this] val np = new VisorNodesPanel(
        "Group Nodes",
        MULTIPLE,
        Seq("Node Group Is Empty", "All nodes in this group have left the topology."),
        nodeFilter
    )

    /** Charts panel. */
    private[this] val cp = new VisorNodesChartsPanel(np, nodeFilter)

    /** Actions panel. */
    private[this] val ap = new VisorNodesActionsPanel(np, tasksEnabled = true, cachesEnabled = true)

    /** Metrics panel. */
    private[this] val mp = new VisorNodesMetricsPanel(np, nodeFilter)

    /** Logs panel. */
    private[this] val lp = new VisorLogPanel(
        "Group Events",
        Seq("No Events To Show", "Events get periodically collected from grid."),
        evtFilter = (e: VisorEvent) => e.source match {
            // Discovery events are matched on the node the event concerns (eventNodeId), while all
            // other events are matched on e.nodeId.
            case de: GridDiscoveryEvent => nids.contains(de.eventNodeId)
            case _ => nids.contains(e.nodeId)
        })

    /** Group labels. */
    private[this] val grpNameLb = VisorHeaderLabel("Group Name:", "<b>Group Name</b> => %s")
    private[this] val initialNodesLb = VisorHeaderLabel("Initial Nodes:", "<b>Initial Nodes Count In Group</b> => %s")
    private[this] val grpTypeLb = VisorHeaderLabel("Group Type:", "<b>Group Type</b> => %s")
    private[this] val grpCreatedLb = VisorHeaderLabel("Created On:", "<b>Group Created At</b> => %s")
    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:", "<b>Total CPUs Count In Group</b> => %s")
    private[this] val ramLb = VisorHeaderLabel("Total RAM:", "<b>Total RAM Amount In Group</b> => %s")
    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:", "<b>Total Hosts Count In Group</b> => %s")
    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:", "<b>Total Nodes Count In Group</b> => %s")

    /**
     * @param updateTab Whether or not to update tab label.
     */
    private[this] def updateLabels(updateTab: Boolean) {
        // A host counts if any of its nodes is in nids, so all of its CPUs and RAM go into the
        // totals. For example, an 8-CPU host running one group node and one other node adds 8
        // CPUs.
        val hosts = VisorGuiModel.cindy.hosts.filter(vh => vh.nodes.map(_.id).intersect(nids).nonEmpty)

        // With no matching hosts both folds return their seeds, 0 and 0L; RAM is summed from 0L,
        // so its total is a Long.
        val totalCpus = (0 /: hosts)(_ + _.cpus)
        val totalRam = (0L /: hosts)(_ + _.totalMemory)
        val totalHosts = hosts.size
        // Only IDs still in the topology count: three initial nodes with one gone gives 2, while
        // initialNodesLb keeps showing 3.
        val totalNodes = nids.intersect(VisorGuiModel.cindy.nodeIds).size
        // The constructor passes false, so the first update never disables the tab even if no
        // group node is present.
        val allNodesLeft = updateTab && totalNodes == 0

        // The totals are computed on the calling thread; only the label writes are queued for the
        // event thread.
        eventQueue(() => {
            cpusLb.setNumber(totalCpus)
            ramLb.setMemory(totalRam)
            hostsLb.setNumber(totalHosts)
            nodesLb.setNumber(totalNodes)

            // If last node in this group left topology - disable tab.
            if (updateTab && label.isEnabled && allNodesLeft)
                // Disabling is one-way here: nothing in this class re-enables the label if group
                // nodes come back.
                label.setEnabled(false)
        })
    }

    // Initial labels update.
    grpNameLb.setString(grpName)
    grpTypeLb.setString("Static")
    // The creation time shown is the moment this tab was constructed.
    grpCreatedLb.setYMDHMS(System.currentTimeMillis)
    initialNodesLb.setNumber(nids.size)

    updateLabels(updateTab = false)

    // Register listener.
    VisorGuiModel.cindy.register(this, TOP, src => {
        // The listener is registered for TOP only, and the assertion holds it to that source.
        assert(src == TOP)

        updateLabels(updateTab = true)
    })

    // Show popup from nodes panel.
    np.popupProducer(ap)

    // Five rows: the header, the charts row (which grows), actions and metrics side by side, then
    // the nodes table and the log at 190 each. In the header, the icon spans both rows, four label
    // pairs fill each row, and the button panel is docked east.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[]10[190,fill]10[190,fill]").
        add(VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]20[][]20[][]20[][]push", "[]2[top]").
            add(new JLabel(icon48("link")), "spany 2, top").
            add(grpNameLb.nameLabel).add(grpNameLb).
            add(grpTypeLb.nameLabel).add(grpTypeLb).
            add(cpusLb.nameLabel).add(cpusLb).
            add(hostsLb.nameLabel).add(hostsLb).
            add(initialNodesLb.nameLabel).add(initialNodesLb).
            add(grpCreatedLb.nameLabel).add(grpCreatedLb).
            add(ramLb.nameLabel).add(ramLb).
            add(nodesLb.nameLabel).add(nodesLb).
            add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]").
                add(VisorButton(dockingAction)).
                add(VisorButton(refreshAction)).
                add(VisorButton(closeAction)).
                container, "east").
            container).
        add(cp).
        add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").
            add(ap).
            add(mp).
            container).
        add(np).
        add(lp)
}
