package org.renvano.visor.gui.tabs.node

import java.util.UUID
import javax.swing._
import org.renvano.grid.events.GridDiscoveryEvent
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.common.{VisorSplitPane, VisorHeaderLabel, VisorStyledLabel}
import org.renvano.visor.gui.nodes.panels.VisorNodesChartsPanel
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorDockableTab}
import org.renvano.visor.gui.VisorGuiUtils._
import java.net._
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.model.data.{VisorEvent, VisorNode, VisorUpdateSource}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.{VisorNodesSelectionEvent, VisorNodesSelector}
import org.renvano.visor.gui.images.VisorImages

/**
 * Visor node tab.
 */
class VisorNodeTab(
     override val owner: JTabbedPane,
     @impl val name: String,
     private[this] val nid: UUID
) extends VisorDockableTab {
    @impl override val label = new VisorTabComponent(this, name, "node", true)

    @impl override val tooltip =
        xmlElementToString(<html>Node: <b>{nid.toString.toUpperCase}</b></html>)

    @impl override val prefName = "tabs.node"

    // Header labels.
    private[this] val uuidLb = VisorHeaderLabel(
        "Node ID:",
        xmlElementToString(<html><b>Node ID</b> => %s</html>)
    )

    private[this] val osLb = VisorHeaderLabel(
        "OS Info:",
        xmlElementToString(<html><b>Node Host OS Description</b> => %s</html>),
        60
    )

    private[this] val jvmLb = VisorHeaderLabel(
        "JVM Info:",
        xmlElementToString(<html><b>Node Host JVM Description</b> => %s</html>),
        60
    )

    private[this] val jvmPidLb = VisorHeaderLabel(
        "JVM PID:",
        xmlElementToString(<html><b>Node Host JVM Process ID</b> => %s</html>)
    )

    private[this] val ipLb = VisorHeaderLabel(
        "IP Address:",
        xmlElementToString(<html><b>Node Host IP Address</b> => %s</html>)
    )

    private[this] val startLb = VisorHeaderLabel(
        "Started:",
        xmlElementToString(<html><b>Node Started At</b> => %s</html>)
    )

    private[this] val coresLb = VisorHeaderLabel(
        "CPUs:",
        xmlElementToString(<html><b>Node Host CPUs Count</b> => %s</html>)
    )

    private[this] val maxHeapLb = VisorHeaderLabel(
        "Max Heap:",
        xmlElementToString(<html><b>Maximum Heap</b> => %s</html>)
    )

    private[this] val sentMsgCntLb = VisorHeaderLabel(
        "Sent Msgs:",
        xmlElementToString(<html><b>Sent Messages Count</b> => %s</html>)
    )

    private[this] val sentBytesCntLb = VisorHeaderLabel(
        "Sent Bytes:",
        xmlElementToString(<html><b>Sent Bytes Count</b> => %s</html>)
    )

    private[this] val rcvMsgCntLb = VisorHeaderLabel(
        "Rcvd Msgs:",
        xmlElementToString(<html><b>Received Messages Count</b> => %s</html>)
    )

    private[this] val rcvBytesCntLb = VisorHeaderLabel(
        "Rcvd Bytes:",
        xmlElementToString(<html><b>Received Bytes Count</b> => %s</html>)
    )

    private[this] val sel = new VisorSingleNodeSelector(nid)

    private[this] val chartsPnl = new VisorNodesChartsPanel(sel, prefName = prefName)

    private[this] val cfgPnl1 = new VisorNodeConfigPanel(nid)
    private[this] val cfgPnl2 = new VisorNodeConfigPanel(nid, "Common")
    private[this] val cfgPnl3 = new VisorNodeConfigPanel(nid, "Environment Variables")

    private[this] val metricsPnl = new VisorNodeMetricsPanel(nid)

    private[this] val logPnl = new VisorLogPanel(
        "Node Events",
        Seq("No Events To Show", "Events get periodically collected from grid."),

        // Filter.
        evtFilter = (e: VisorEvent) => e.source match {
            case de: GridDiscoveryEvent => nid == de.eventNodeId
            case _ => nid == e.nodeId
        }
    )

    private[this] val splitInner = new VisorSplitPane(
        cfgPnl2,
        cfgPnl3
    )

    private[this] val splitOuter = new VisorSplitPane(
        cfgPnl1,
        splitInner
    )

    /** Whether node has left topology. */
    private[this] var isNodeLeft: Boolean = false

    @impl protected def updateTab() {
        // Update charts in background.
        chartsPnl.updateChartsAsync()

        if (!isNodeLeft) {
            // Refresh labels only while connected.
            if (VisorGuiModel.cindy.isConnected) {
                val node = VisorGuiModel.cindy.nodesById.get(nid)

                if (node.isEmpty)
                    eventQueue(onNodeLeft())
                else {
                    eventQueue {
                        updateLabels(node.get)
                    }
                }
            }
            else
                eventQueue {
                    disableTab()
                }
        }
    }

    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        chartsPnl.cleanup()
        metricsPnl.cleanup()
        logPnl.cleanup()
        cfgPnl1.cleanup()
        cfgPnl2.cleanup()
        cfgPnl3.cleanup()
    }

    private def onNodeLeft() {
        disableTab()

        isNodeLeft = true

        VisorGuiModel.cindy.unregister(this)
    }

    private def disableTab() {
        label.setEnabled(false)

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

        sel.selectNode(false)
    }

    /**
      * Initializes header panel.
      */
    private def initHeader() {
        VisorGuiModel.cindy.nodesById.get(nid) match {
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

                try
                    jvmLb.setString(node.attributes("java.vm.name") + " " + node.attributes("java.version"))
                catch {
                    case ignored: Exception => jvmLb.setString("n/a")
                }

                jvmPidLb.setString(node.attributes.getOrElse("org.renvano.jvm.pid", "n/a").toString)

                val m = node.metrics

                coresLb.setNumber(node.cpus)
                maxHeapLb.setMemory(m.heapMemoryMaximum)
                startLb.setYMDHMS(node.startTime)
                sentMsgCntLb.setBigNumber(m.sentMessagesCount)
                sentBytesCntLb.setMemory(m.sentBytesCount)
                rcvMsgCntLb.setBigNumber(m.receivedMessagesCount)
                rcvBytesCntLb.setMemory(m.receivedBytesCount)

                val ipCanonical = node.host.ipCanonical

                ipLb.setString(ipCanonical)

                spawn({
                    /**
                     * Try to resolve host name.
                     *
                     * @param ip IP to resolve.
                     * @return Resolved name or IP if resolution failed.
                     */
                    def resolveHostName(ip: String): String = {
                        try {
                            val addr = InetAddress.getByName(ip)

                            addr.getCanonicalHostName
                        }
                        catch {
                            case ignored: Exception => ip
                        }
                    }

                    val host = node.host

                    val ips = Seq(host.ipV4ClassC, host.ipV4ClassB, host.ipV4ClassA, host.ipV4, host.ipV6).flatten

                    var resolved = false

                    val it = ips.iterator

                    while (!resolved && it.hasNext) {
                        val ip = it.next()

                        val hostName = resolveHostName(ip)

                        if (hostName != ip) {
                            resolved = true

                            eventQueue {
                                ipLb.setString(ipCanonical + " / " + hostName)
                            }
                        }
                    }
                })

        }
    }

    /**
     * Updates header labels.
     *
     * @param node Node.
     */
    private[this] def updateLabels(node: VisorNode) {
        if (label.isEnabled) {
            val m = node.metrics

            sentMsgCntLb.setBigNumber(m.sentMessagesCount)
            sentBytesCntLb.setMemory(m.sentBytesCount)
            rcvMsgCntLb.setBigNumber(m.receivedMessagesCount)
            rcvBytesCntLb.setMemory(m.receivedBytesCount)
        }
        else {
            sel.selectNode(true)

            initHeader()

            label.setEnabled(true)
        }
    }

    // Tab layout with header panel.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[fill,grow]10[]10[190,fill]10[190,fill]")
        .add(
            VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[][]15[][]15[][]15[][]push", "[]2[]2[]")
                .add(VisorStyledLabel(VisorImages.icon48("node")), "spany 3, top").add(uuidLb.nameLabel)
                .add(uuidLb).add(jvmPidLb.nameLabel).add(jvmPidLb)
                .add(maxHeapLb.nameLabel).add(maxHeapLb).add(coresLb.nameLabel).add(coresLb)
                .add(ipLb.nameLabel).add(ipLb).add(startLb.nameLabel).add(startLb)
                .add(sentBytesCntLb.nameLabel).add(sentBytesCntLb).add(sentMsgCntLb.nameLabel).add(sentMsgCntLb)
                .add(jvmLb.nameLabel).add(jvmLb).add(osLb.nameLabel).add(osLb)
                .add(rcvBytesCntLb.nameLabel).add(rcvBytesCntLb).add(rcvMsgCntLb.nameLabel).add(rcvMsgCntLb)
                .add(tabActionsButtons(), "east")
                .container.asInstanceOf[JPanel]
        )
        .add(chartsPnl)
        .add(metricsPnl)
        .add(splitOuter).add(logPnl)

    sel.selectNode(true)

    // Actually initialize.
    initHeader()
    updateTabAsync()

    // Refresh tab on topology changes.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_: VisorUpdateSource.Value) => {
        updateTabAsync()
    })
}

/**
 * Single node selector.
 */
class VisorSingleNodeSelector(private[this] val nid: UUID) extends VisorNodesSelector {
    /** Nodes IDs. */
    private[this] val nodeIds = Seq(nid)

    def selectNode(sel: Boolean) {
        val evt = new VisorNodesSelectionEvent {
            override val source = VisorSingleNodeSelector.this

            /** IDs of selected nodes. */
            override val nodeIds =
                if (VisorGuiModel.cindy.nodesById.get(nid) == None)
                    Seq.empty[UUID]
                else
                    VisorSingleNodeSelector.this.nodeIds
        }

        fireNodesChanged(evt)
    }
}
