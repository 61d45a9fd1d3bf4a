package org.renvano.visor.gui.tabs.node

import org.renvano.visor.gui.model.VisorUpdateSource._
import java.util.UUID
import javax.swing._

import org.renvano.grid.events.GridDiscoveryEvent
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorButton, VisorSplitPane}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.model.{VisorEvent, VisorGuiModel, VisorNode}
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.panels.VisorNodesChartsPanel
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}

import VisorGuiModel.cindy
import org.renvano.visor.gui.common.VisorHeaderLabel

import java.net._

/**
 * ******************************************
 * Dockable tab for specific node.
 * ******************************************
 */
class VisorNodeTab(val owner: JTabbedPane, val name: String, nid: UUID) extends VisorDockableTab {
    /**
     * Tab label and tooltip.
     */
    val label = new VisorTabComponent(this, name, "node", true)

    val tooltip = xmlElementToString(
        <html>Node: <b>{nid.toString.toUpperCase}</b></html>
    )

    /**
     * Label with node ID.
     */
    private val uuidLb = VisorHeaderLabel("Node ID:",
        xmlElementToString(<html><b>Node ID</b> => %s</html>))

    /**
     * Label with node OS information.
     */
    private val osLb = VisorHeaderLabel("OS:",
        xmlElementToString(<html><b>Node Host OS Description</b> => %s</html>))

    /**
     * Label with node JVM information.
     */
    private val jvmLb = VisorHeaderLabel("JVM:",
        xmlElementToString(<html><b>Node Host JVM Description</b> => %s</html>))

    /**
     * Label with node JVM PID information.
     */
    private val jvmPidLb = VisorHeaderLabel("JVM PID:",
        xmlElementToString(<html><b>Node Host JVM Process ID</b> => %s</html>))

    /**
     * Label with node IP information.
     */
    private val ipLb = VisorHeaderLabel("IP Address:",
        xmlElementToString(<html><b>Node Host IP Address</b> => %s</html>))

    /**
     * Label with node started information.
     */
    private val startLb = VisorHeaderLabel("Started:",
        xmlElementToString(<html><b>Node Started At</b> => %s</html>))

    /**
     * Label with number of CPUs.
     */
    private val coresLb = VisorHeaderLabel("CPUs:",
        xmlElementToString(<html><b>Node Host CPUs Count</b> => %s</html>))

    /**
     * Label with maximum heap memory.
     */
    private val maxHeapLb = VisorHeaderLabel("Max Heap:",
        xmlElementToString(<html><b>Maximum Heap</b> => %s</html>))

    /**
     * Label with sent messages count.
     */
    private val sentMsgCntLb = VisorHeaderLabel("Sent Msgs:",
        xmlElementToString(<html><b>Sent Messages Count</b> => %s</html>))

    /**
     * Label with sent bytes count.
     */
    private val sentBytesCntLb = VisorHeaderLabel("Sent Bytes:",
        xmlElementToString(<html><b>Sent Bytes Count</b> => %s</html>))

    /**
     * Label with received messages count.
     */
    private val rcvMsgCntLb = VisorHeaderLabel("Rcvd Msgs:",
        xmlElementToString(<html><b>Received Messages Count</b> => %s</html>))

    /**
     * Label with received bytes count.
     */
    private val rcvBytesCntLb = VisorHeaderLabel("Rcvd Bytes:",
        xmlElementToString(<html><b>Received Bytes Count</b> => %s</html>))

    /**
     * Node selector for this tab.
     */
    private val sel = new VisorSingleNodeSelector(nid)

    /**
     * Node charts panel.
     */
    private val cp = new VisorNodesChartsPanel(sel)

    /**
     * Node config panel.
     */
    private val ncp1 = new VisorNodeConfigPanel(nid)

    /**
     * Node config panel.
     */
    private val ncp2 = new VisorNodeConfigPanel(nid, "Common")

    /**
     * Node environment panel.
     */
    private val ncp3 = new VisorNodeConfigPanel(nid, "Environment Variables")

    /**
     * Node metrics panel.
     */
    private val mp = new VisorNodeMetricsPanel(nid)

    /**
     * Node-specific log panel.
     */
    private val lp: VisorLogPanel= new VisorLogPanel(
        "Node Events",
        Seq(
            "No Events To Show",
            "Events get periodically collected from grid."
        ),
        filter = (e: VisorEvent) => e.source match {
            case e: GridDiscoveryEvent => nid == e.eventNodeId()

            case _ => nid == e.nodeId
        }
    )

    /**
     * Inner split pane.
     */
    private val splitInner = new VisorSplitPane(ncp2, ncp3)

    /**
     * Outer split pane.
     */
    private val splitOuter = new VisorSplitPane(ncp1, splitInner)

    /** Tracker for node left topology event. */
    private var isNodeLeft = false

    /**
     * Layout node information and button panel.
     */
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[fill,grow]10[]10[190,fill]10[190,fill]")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]15[][]push", "[]2[]2[]")
            .add(new JLabel(VisorImages.icon48("node")), "spany 3, top")
            .add(uuidLb.nameLabel())
            .add(uuidLb)
            .add(jvmPidLb.nameLabel())
            .add(jvmPidLb)
            .add(maxHeapLb.nameLabel())
            .add(maxHeapLb)
            .add(coresLb.nameLabel())
            .add(coresLb)
            .add(ipLb.nameLabel())
            .add(ipLb)
            .add(startLb.nameLabel())
            .add(startLb)
            .add(sentBytesCntLb.nameLabel())
            .add(sentBytesCntLb)
            .add(sentMsgCntLb.nameLabel())
            .add(sentMsgCntLb)
            .add(jvmLb.nameLabel())
            .add(jvmLb)
            .add(osLb.nameLabel())
            .add(osLb)
            .add(rcvBytesCntLb.nameLabel())
            .add(rcvBytesCntLb)
            .add(rcvMsgCntLb.nameLabel())
            .add(rcvMsgCntLb)
            .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]")
                .add(VisorButton(dockingAction))
                .add(VisorButton(refreshAction))
                .add(VisorButton(closeAction))
                .container, "east")
            .container.asInstanceOf[JPanel])
        .add(cp)
        .add(mp)
        .add(splitOuter)
        .add(lp)

    sel.selectNode(sel = true)

    initHeader()

    /**
     * Updates labels for given node.
     *
     * @param node Node to update label for.
     */
    private def updateLabels(node: VisorNode) {
        if (label.isEnabled) {
            val m = node.metrics

            sentMsgCntLb.setBigNumber(m.sentMessagesCount)
            sentBytesCntLb.setMemory(m.sentBytesCount)
            rcvMsgCntLb.setBigNumber(m.receivedMessagesCount)
            rcvBytesCntLb.setMemory(m.receivedBytesCount)
        }
        else {
            sel.selectNode(sel = true)

            initHeader()

            refreshAction.setEnabled(true)
            label.setEnabled(true)
        }
    }

    @impl protected def onClosed() {
        cindy.unregister(this)

        cp.cleanup()
        mp.cleanup()
        lp.cleanup()
        ncp1.cleanup()
        ncp2.cleanup()
        ncp3.cleanup()
    }

    /**
     * Called when node left topology.
     */
    private def onNodeLeft() {
        disableTab()

        isNodeLeft = true

        cindy.unregister(this)
    }

    /**
     * Disables tab and appropriate label.
     */
    private def disableTab() {
        label.setEnabled(false)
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

        sel.selectNode(sel = false)
    }

    /**
     * Initializes header labels.
     */
    private def initHeader() {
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
                
                try {
                    jvmLb.setString(node.attributes("java.vm.name") + 
                        " " + node.attributes("java.version"))
                }
                catch {
                    case e: Exception => jvmLb.setString("n/a")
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

                // Resolve host name in background and append it to the IP label.
                spawn({
                    def resolveHostName(ip: String) = {
                        try {
                            InetAddress.getByName(ip).getCanonicalHostName
                        }
                        catch {
                            case e: Exception => ip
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

                            eventQueue(ipLb.setString(ipCanonical + " / " + hostName))
                        }
                    }
                })
        }
    }

    // Allow update from top-level only.
    cindy.register(this, TOP, s => if (!isNodeLeft) {
        if (cindy.isConnected) {
            val node = cindy.nodesById.get(nid)

            if (node.isEmpty)
                eventQueue(onNodeLeft)
            else
                eventQueue(updateLabels(node.get))
        }
        else
            eventQueue(disableTab)
    })
}
