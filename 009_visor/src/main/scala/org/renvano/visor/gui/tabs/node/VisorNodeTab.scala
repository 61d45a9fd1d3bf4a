/*
 * Builds a dockable tab for one grid node, identified by nid. It shows a header of labels, charts,
 * actions, metrics, three configuration panels in nested split panes, and an event log limited to
 * that node. Construction lays out the components, selects the node through the single-node
 * selector, fills the header once, then registers with the model for TOP updates. Each update is
 * posted to the event queue. A node missing from the model disables the tab for good and
 * unregisters it. A disconnected model only disables the tab. Otherwise the traffic counters are
 * refreshed, or the whole header is rebuilt if the tab had been disabled.
 */
package org.renvano.visor.gui.tabs.node

import java.net.InetAddress
import java.util.UUID

import org.renvano.grid.events.GridDiscoveryEvent
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.{VisorButton, VisorHeaderLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.nodes.panels.{VisorNodesActionsPanel, VisorNodesChartsPanel}
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}

import javax.swing.border.EmptyBorder
import javax.swing.{JLabel, JPanel, JSplitPane, JTabbedPane}

/**
 * Single node tab.
 */
class VisorNodeTab(val owner: JTabbedPane, val name: String, nid: UUID) extends VisorDockableTab {
    /** Tab label. */
    val label = new VisorTabComponent(this, name, "node", true)

    /**
     * The node ID is upper-cased and shown in bold inside HTML.
     */
    val tooltip = "<html>Node: <b>" + nid.toString.toUpperCase + "</b></html>"

    /** Label with node ID. */
    private[this] val uuidLb = VisorHeaderLabel("Node ID:", "<b>Node ID</b> => %s")

    /** Label with node OS. */
    private[this] val osLb = VisorHeaderLabel("OS:", "<b>Node Host OS Description</b> => %s")

    /** Label with JVM description. */
    private[this] val jvmLb = VisorHeaderLabel("JVM:", "<b>Node Host JVM Description</b> => %s")

    /** Label with JVM process ID. */
    private[this] val jvmPidLb = VisorHeaderLabel("JVM PID:", "<b>Node Host JVM Process ID</b> => %s")

    /** Label with IP address. */
    private[this] val ipLb = VisorHeaderLabel("IP Address:", "<b>Node Host IP Address</b> => %s")

    /** Label with started time. */
    private[this] val startLb = VisorHeaderLabel("Started:", "<b>Node Started At</b> => %s")

    /** Label with number of CPUs. */
    private[this] val coresLb = VisorHeaderLabel("CPUs:", "<b>Node Host CPUs Count</b> => %s")

    /** Label with max. heap memory. */
    private[this] val maxHeapLb = VisorHeaderLabel("Max Heap:", "<b>Max Heap</b> => %s")

    /** Label with sent messages count. */
    private[this] val sentMsgCntLb = VisorHeaderLabel("Sent Msgs:", "<b>Sent Messages Count</b> => %s")

    /** Label with bytes sent messages count. */
    private[this] val sentBytesCntLb = VisorHeaderLabel("Sent Bytes:", "<b>Sent Bytes Count</b> => %s")

    /** Label with received messages count. */
    private[this] val rcvMsgCntLb = VisorHeaderLabel("Rcvd Msgs:", "<b>Received Messages Count</b> => %s")

    /** Label with bytes received messages count. */
    private[this] val rcvBytesCntLb = VisorHeaderLabel("Rcvd Bytes:", "<b>Received Bytes Count</b> => %s")

    /** Node selector. */
    private[this] val sel = new VisorSingleNodeSelector(nid)

    /** Charts panel, */
    private[this] val cp = new VisorNodesChartsPanel(sel)

    /** Actions panel. */
    private[this] val ap = new VisorNodesActionsPanel(sel, showStop = false, showRestart = false, showKill = false,
        showGc = true, showPing = true, showDump = true, showCfg = true, showSysProps = true)

    /** Node configuration panel. */
    private[this] val ncp1 = new VisorNodeConfigPanel(nid)
    /**
     * All three panels read the same node: ncp1 uses the constructor's default, and the other two
     * are given section names.
     */
    private[this] val ncp2 = new VisorNodeConfigPanel(nid, "Common")
    private[this] val ncp3 = new VisorNodeConfigPanel(nid, "Environment Variables")

    /** Node system metrics panel. */
    private[this] val mp = new VisorNodeMetricsPanel(nid)

    /** Node events panel, showing only events of this node. */
    private[this] val lp = new VisorLogPanel("Node Events",
        Seq("No Events To Show", "Events get periodically collected from grid."),
        filter = (e: VisorEvent) => {
            // Discovery events are matched on eventNodeId, the node the event is about, rather
            // than the node that recorded it. This way join and leave events for this node pass
            // the filter. All other events are matched on nodeId.
            if (e.source.isInstanceOf[GridDiscoveryEvent])
                nid == e.source.asInstanceOf[GridDiscoveryEvent].eventNodeId
            else
                nid == e.nodeId
        }
    )

    /**
     * splitOuter holds ncp1 on the left and splitInner on the right, and splitInner holds ncp2 and
     * ncp3, which gives three side-by-side panels.
     */
    private[this] val splitOuter = new JSplitPane
    private[this] val splitInner = new JSplitPane

    /** Flag set to `true` if node left topology. */
    private[this] var isNodeLeft = false

    splitOuter.setContinuousLayout(true)
    splitInner.setContinuousLayout(true)

    // A weight of 0.5 splits extra space evenly between the two sides when the pane is resized.
    splitOuter.setResizeWeight(0.5)
    splitInner.setResizeWeight(0.5)

    splitOuter.setBorder(new EmptyBorder(0, 0, 0, 0))
    splitInner.setBorder(new EmptyBorder(0, 0, 0, 0))

    // The 5-pixel gaps sit only on inner edges: to the right of ncp1, on both sides of ncp2, and
    // to the left of ncp3.
    ncp1.setBorder(new EmptyBorder(0, 0, 0, 5))
    ncp2.setBorder(new EmptyBorder(0, 5, 0, 5))
    ncp3.setBorder(new EmptyBorder(0, 5, 0, 0))

    splitInner.setLeftComponent(ncp2)
    splitInner.setRightComponent(ncp3)
    splitOuter.setLeftComponent(ncp1)
    splitOuter.setRightComponent(splitInner)

    // The outer layout is a single full-width column with 10-pixel gaps. Its rows are the header,
    // the growing charts panel, actions with metrics, and then the split panes and the log at 190
    // pixels each. The header grid has nine columns: the icon spans three rows, and four
    // name/value pairs fill each row. The button panel is docked east.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[fill,grow]10[]10[190,fill]10[190,fill]")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]20[][]20[][]20[][]push", "[]2[]2[]")
                .add(new JLabel(VisorImages.icon48("node")), "spany 3, top")
                .add(uuidLb.nameLabel).add(uuidLb)
                .add(jvmPidLb.nameLabel).add(jvmPidLb)
                .add(maxHeapLb.nameLabel).add(maxHeapLb)
                .add(coresLb.nameLabel).add(coresLb)
                .add(ipLb.nameLabel).add(ipLb)
                .add(startLb.nameLabel).add(startLb)
                .add(sentBytesCntLb.nameLabel).add(sentBytesCntLb)
                .add(sentMsgCntLb.nameLabel).add(sentMsgCntLb)
                .add(jvmLb.nameLabel).add(jvmLb)
                .add(osLb.nameLabel).add(osLb)
                .add(rcvBytesCntLb.nameLabel).add(rcvBytesCntLb)
                .add(rcvMsgCntLb.nameLabel).add(rcvMsgCntLb)
                .add(
                    VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]")
                        .add(VisorButton(dockingAction))
                        .add(VisorButton(refreshAction))
                        .add(VisorButton(closeAction))
                        .container, "east")
                .container)
        .add(cp)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]15[]").add(ap).add(mp).container)
        .add(splitOuter)
        .add(lp)

    // The event lists nid only if the model already knows the node, so the charts and actions
    // panels start on this node or on nothing.
    sel.selectNode(true)

    // Initial tab update.
    initHeader()

    // Register for model updates.
    cindy.register(this, VisorUpdateSource.TOP, nt => if (!isNodeLeft)
        if (cindy.isConnected) {
            // The callback does nothing once isNodeLeft is set. Every UI change is deferred
            // through VisorGuiUtils.eventQueue rather than done inline.
            val node = cindy.nodesById.get(nid)

            // While the model is connected, a node missing from nodesById counts as having left
            // the topology, and that state is permanent.
            if (node.isEmpty)
                VisorGuiUtils.eventQueue {
                    onNodeLeft()
                }
            else
                VisorGuiUtils.eventQueue {
                    updateLabels(node.get)
                }
        }
        else
            VisorGuiUtils.eventQueue {
                // A disconnect only disables the tab: isNodeLeft stays false and registration is
                // kept. A later update that finds the node therefore reaches updateLabels, which
                // sees the disabled label and restores the header.
                disableTab()
            }
    )

    @impl def onClosed() {
        // Unregistering comes before the child panels are cleaned up.
        cindy.unregister(this)

        cp.cleanup()
        ap.cleanup()
        mp.cleanup()
        lp.cleanup()
        ncp1.cleanup()
        ncp2.cleanup()
        ncp3.cleanup()
    }

    /**
     * Node left topology.
     */
    private def onNodeLeft() {
        // The tab is disabled first. Setting the flag and unregistering then keep any further
        // callback from re-enabling it.
        disableTab()

        isNodeLeft = true

        cindy.unregister(this)
    }

    /**
     * Disable tab.
     */
    private def disableTab() {
        // The label's enabled state doubles as the tab's live flag, and updateLabels branches on
        // it. uuidLb is left alone here, so the node ID stays visible.
        label.setEnabled(false)

        // Disable refresh tab action.
        refreshAction.setEnabled(false)

        osLb.setString("n/a")
        jvmLb.setString("n/a")
        coresLb.setString("n/a")
        maxHeapLb.setString("n/a")
        ipLb.setString("n/a")
        jvmPidLb.setString("n/a")
        startLb.setString("n/a")
        sentMsgCntLb.setString("n/a")
        sentBytesCntLb.setString("n/a")
        rcvMsgCntLb.setString("n/a")
        rcvBytesCntLb.setString("n/a")

        // Mark selector as not selected.
        sel.selectNode(false)
    }

    /**
     * Init header.
     */
    private def initHeader() {
        // The header is filled from the model's current snapshot. When the node is unknown, every
        // value label except jvmLb shows n/a.
        cindy.nodesById.get(nid) match {
            case None =>
                uuidLb.setString("n/a")
                osLb.setString("n/a")
                coresLb.setString("n/a")
                maxHeapLb.setString("n/a")
                ipLb.setString("n/a")
                jvmPidLb.setString("n/a")
                startLb.setString("n/a")
                sentMsgCntLb.setString("n/a")
                sentBytesCntLb.setString("n/a")
                rcvMsgCntLb.setString("n/a")
                rcvBytesCntLb.setString("n/a")

            case Some(node) =>
                uuidLb.setString(node.id.toString.toUpperCase)
                osLb.setString(node.os)

                // The JVM text needs both attributes. If either lookup throws, the label shows
                // n/a.
                try
                    jvmLb.setString(node.attributes("java.vm.name") + " " + node.attributes("java.version"))
                catch {
                    case ignored: Exception => jvmLb.setString("n/a")
                }

                // The PID attribute is optional. toString turns whatever value is stored, or the
                // default, into label text.
                jvmPidLb.setString(node.attributes.getOrElse("org.renvano.jvm.pid", "n/a").toString)

                val m = node.metrics

                coresLb.setNumber(node.cpus)
                maxHeapLb.setMemory(m.heapMemoryMaximum)
                startLb.setYMDHMS(node.startTime)
                sentMsgCntLb.setBigNumber(m.sentMessagesCount)
                sentBytesCntLb.setMemory(m.sentBytesCount)
                rcvMsgCntLb.setBigNumber(m.receivedMessagesCount)
                rcvBytesCntLb.setMemory(m.receivedBytesCount)

                // The canonical IP is shown at once, and a resolved host name may be appended
                // later.
                val ipCanonical = node.host.ipCanonical

                ipLb.setString(ipCanonical)

                // Resolve host name in background.
                VisorGuiUtils.spawn {
                    // This block runs in the background through spawn. flatten drops address
                    // candidates that are absent.
                    val host = node.host

                    // Candidate addresses, tried in this order until one resolves to a host name.
                    val ips = Seq(host.ipV4ClassC, host.ipV4ClassB, host.ipV4ClassA, host.ipV4, host.ipV6).flatten

                    // getCanonicalHostName returns the address text when no name is found, and
                    // exceptions fall back to that text as well. So hostName equal to the head
                    // means failure, and the tail is tried. If the first candidate fails and the
                    // second yields a name, the label becomes canonical IP, then " / ", then that
                    // name. An empty list leaves the plain IP.
                    @annotation.tailrec
                    def resolve(ips: Seq[String]) {
                        if (ips.isEmpty)
                            return

                        val hostName = try InetAddress.getByName(ips.head).getCanonicalHostName catch {case e: Exception => ips.head }

                        if (hostName != ips.head)
                            // The label is set from the background thread through edtInvokeLater.
                            VisorGuiUtils.edtInvokeLater {
                                ipLb.setString(ipCanonical + " / " + hostName)
                            }
                        else
                            resolve(ips.tail)
                    }

                    resolve(ips)
                }
        }
    }

    /**
     * Update labels with actual information from node.
     *
     * @param node Actual node.
     */
    private def updateLabels(node: VisorNode) {
        // A live tab refreshes only the four traffic counters. A disabled one, left that way by a
        // disconnect, gets a full initHeader, then refresh is re-enabled and the label is enabled
        // last.
        if (label.isEnabled) {
            val m = node.metrics

            sentMsgCntLb.setBigNumber(m.sentMessagesCount)
            sentBytesCntLb.setMemory(m.sentBytesCount)
            rcvMsgCntLb.setBigNumber(m.receivedMessagesCount)
            rcvBytesCntLb.setMemory(m.receivedBytesCount)
        }
        else {
            // Mark selector as selected again.
            sel.selectNode(true)

            initHeader()

            // Enable refresh tab action.
            refreshAction.setEnabled(true)

            label.setEnabled(true)
        }
    }
}
