package org.renvano.visor.gui.tabs.node

import java.util.UUID
import javax.swing._
import org.renvano.grid.events.GridDiscoveryEvent
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model._
import org.renvano.visor.gui.model.data.{VisorEvent, VisorNode}
import org.renvano.visor.gui.nodes.VisorNodesActions._
import org.renvano.visor.gui.nodes.panels.VisorNodesChartsPanel
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.VisorGuiUtils
import VisorGuiUtils.xmlElementToString
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.model.data.VisorUpdateSource

/**
 * Separate node tab.
 *
 * @param owner Owner tabbed pane.
 * @param name Tab name.
 * @param nid Node Id.
 */
class VisorNodeTab(override val owner: JTabbedPane, @impl val name: String, val nid: UUID) extends VisorDockableTab {
    /** This tab label. */
    @impl val label = new VisorTabComponent(this, name, "node", true)

    /** This tab tooltip. */
    @impl val tooltip = xmlElementToString(
        <html>Node: <b>{nid.toString.toUpperCase}</b></html>
    )

    @impl val prefName = "tabs.node"
    
    /** Node left flag. */
    @volatile private[this] var nodeLeft = false
    
    /** UUID of the node */
    private[this] val uuidLb = VisorHeaderLabel("Node ID:", xmlElementToString(
        <html><b>Node ID</b> => %s</html>
    ))

    /** OS description. */
    private[this] val osLb = VisorHeaderLabel("OS Info:", xmlElementToString(
        <html><b>Node Host OS Description</b> => %s</html>
    ), 60)

    /** JVM description. */
    private[this] val jvmLb = VisorHeaderLabel("JVM Info:", xmlElementToString(
        <html><b>Node Host JVM Description</b> => %s</html>
    ), 60)

    /** JVM process ID. */
    private[this] val jvmPidLb= VisorHeaderLabel("JVM PID:", xmlElementToString(
        <html><b>Node Host JVM Process ID</b> => %s</html>
    ))

    /** Addresses. */
    private[this] val ipLb = VisorIPAddressHeaderLabel("IP Address:",
        <html><b>All IP Addresses Node Is Known By:</b>&nbsp;&nbsp;<br/>%s</html>
    )

    /** Node start time. */
    private[this] val startLb = VisorHeaderLabel("Started:", xmlElementToString(
        <html><b>Node Started At</b> => %s</html>
    ))

    /** CPUs count. */
    private[this] val cpuCntLb = VisorHeaderLabel("CPUs:", xmlElementToString(
        <html><b>Node Host CPUs Count</b> => %s</html>
    ))

    /** Heap. */
    private[this] val maxHeapLb = VisorHeaderLabel("Max Heap:", xmlElementToString(
        <html><b>Maximum Heap</b> => %s</html>
    ))

    /** Sent messages count. */
    private[this] val sentMsgCntLb = VisorHeaderLabel("Sent Msgs:", xmlElementToString(
        <html><b>Sent Messages Count</b> => %s</html>
    ))

    /** Sent bytes count. */
    private[this] val sentBytesCntLb = VisorHeaderLabel("Sent Bytes:", xmlElementToString(
        <html><b>Sent Bytes Count</b> => %s</html>
    ))

    /** Received messages count. */
    private[this] val rcvMsgCntLb = VisorHeaderLabel("Rcvd Msgs:", xmlElementToString(
        <html><b>Received Messages Count</b> => %s</html>
    ))

    /** Received bytes count. */
    private[this] val rcvBytesCntLb = VisorHeaderLabel("Rcvd Bytes:", xmlElementToString(
        <html><b>Received Bytes Count</b> => %s</html>
    ))

    /** Node data labels sequence. */
    private[this] val dataLbs = Seq(
        osLb, jvmLb, jvmPidLb, ipLb, startLb, cpuCntLb, maxHeapLb, sentMsgCntLb,
        sentBytesCntLb, rcvMsgCntLb, rcvBytesCntLb
    )

    /** Node selector. */
    private[this] val sel = new VisorSingleNodeSelector(nid)

    /** Node charts panel. */
    private[this] val chartsPnl = new VisorNodesChartsPanel(sel, prefGrp = prefName, owner = owner)

    /** Node configuration panel. */
    private[this] val cfgPnl1 = new VisorNodeConfigPanel(nid)

    /** Node configuration panel. */
    private[this] val cfgPnl2 = new VisorNodeConfigPanel(nid, "Common Attributes")

    /** Node configuration panel. */
    private[this] val cfgPnl3 = new VisorNodeConfigPanel(nid, "Environment Variables")
    
    /** Node metrics panel. */
    private[this] val metricsPnl = new VisorNodeMetricsPanel(nid)

    /** Events panel. */
    private[this] val logPnl = new VisorLogPanel(
        "Node Events:",
        Seq("No Events To Show", "Events get periodically collected from grid."),
        evtFilter = (te: VisorEvent) => {
            te.source match {
                case de: GridDiscoveryEvent => nid == de.eventNodeId
                case _ => nid == te.nodeId
            }
        }
    )

    /** Split pane. */
    private[this] val splitInner = new VisorSplitPane(cfgPnl2, cfgPnl3)

    /** Split pane. */
    private[this] val splitOuter = new VisorSplitPane(cfgPnl1, splitInner)

    /** Ref for last selected node IDs. */
    private[this] val lastSelUuids = () => Seq(nid)

    private[this] def getLastSelUuids: () => Seq[UUID] = lastSelUuids

    /** Stop action. */
    private[this] val stopAct = stopAction(getLastSelUuids, this,
        tip = xmlElementToString(
            <html><b>Stops</b> Current Node</html>
        )
    )

    /** Restart action. */
    private[this] val restartAct = restartAction(getLastSelUuids, this,
        tip = xmlElementToString(
            <html><b>Restarts</b> Current Node</html>
        )
    )

    /** Node host tab open action. */
    private[this] val hostAct = hostAction(() => nid,
        tip = xmlElementToString(
            <html>Open <b>Host</b> Tab For Current Node</html>
        )
    )

    /** Add node to group action. */
    private[this] val grpAct = joinToGroupAction(getLastSelUuids, this,
        tip = xmlElementToString(
            <html><b>Adds</b> Current Node To Group</html>
        )
    )

    /** Pings action. */
    private[this] val pingAct = pingAction(getLastSelUuids, this,
        tip = xmlElementToString(
            <html><b>Pings</b> Current Node</html>
        )
    )

    /** GC action. */
    private[this] val gcAct = gcAction(getLastSelUuids, this,
        tip = xmlElementToString(
            <html>Runs <b>GC</b> On Current Node</html>
        )
    )

    /** Thread dump action. */
    private[this] val threadDumpAct = threadDumpAction(getLastSelUuids,
        tip = xmlElementToString(
            <html>Show <b>Thread Dump</b> For Current Node</html>
        )
    )

    /** New license action. */
    private[this] val licAct = licAction(getLastSelUuids, this)

    /** Node log tab open action. */
    private[this] val logAct = logAction(() => nid, this,
        tip = xmlElementToString(
            <html>Open <b>Log Viewer</b> Tab For Current Node</html>
        )
    )

    /** Node log search tab open action. */
    private[this] val logSearchAct = logSearchAction(getLastSelUuids, this,
        tip = xmlElementToString(
            <html>Open <b>Log Search</b> Tab For Current Node</html>
        )
    )

    /** All node actions. */
    private[this] val acts = Seq(
        stopAct,
        restartAct,
        hostAct,
        grpAct,
        pingAct,
        gcAct,
        threadDumpAct,
        licAct,
        logAct,
        logSearchAct
    )
    
    /**
      * Disables tab with given message.
      *
      * @param s Message to show.
      */
    private[this] def disableTab(s: String) {
        VisorGuiUtils.eventQueue {
            label.setEnabled(false)
            chartsPnl.setActive(false)
            refreshAction.setEnabled(false)
            
            infoLb.setString("{" + s + ":b}")
            infoLb.setVisible(true)
            
            updateActions()
        }
    }

    /**
      * Updates node tab content.
      */
    @impl protected def updateTab() {
        if (VisorGuiModel.cindy.isConnected) {
            // Lookup if node exists in topology model.
            val nodeOpt = VisorGuiModel.cindy.nodesById.get(nid)

            // Node is alive.
            if (nodeOpt.isDefined) {
                // Node has come back.
                if (nodeLeft)
                    onNodeJoin()

                chartsPnl.updateChartsAsync()
                metricsPnl.updatePanelAsync()
                updateLabels(nodeOpt.get)
                cfgPnl1.updatePanelAsync()
                cfgPnl2.updatePanelAsync()
                cfgPnl3.updatePanelAsync()
            }
            else if (!nodeLeft)
                onNodeLeft()
        }
        else
            onDisconnect()
    }

    /**
      * @return `True` if connected and node has not left.
      */
    override protected def refreshActionEnabled = VisorGuiModel.cindy.isConnected && !nodeLeft

    /**
      * ON node left.
      */
    private[this] def onNodeLeft() {
        nodeLeft = true

        disableTab("Node Left")
    }
    
    /**
      * ON node join.
      */
    private[this] def onNodeJoin() {
        nodeLeft = false

        VisorGuiUtils.eventQueue {
            chartsPnl.setActive(true)
            refreshAction.setEnabled(true)
            
            infoLb.setVisible(false)

            updateActions()
        }
    }
    
    /**
      * ON disconnect.
      */
    private[this] def onDisconnect() {
        nodeLeft = true

        VisorGuiUtils.eventQueue {
            if (label.isEnabled())
                disableTab("Disconnected")
        }
    }

    /**
      * Init static node details.
      */
    private[this] def initHeader() {
        val nodeOpt = VisorGuiModel.cindy.nodesById.get(nid)

        if (nodeOpt.isEmpty) {
            uuidLb.na()

            dataLbs.foreach(_.na())

            infoLb.setVisible(false)
        }
        else {
            val node = nodeOpt.get

            uuidLb.setString(node.id.toString.toUpperCase)

            osLb.setString(node.os)

            try
                jvmLb.setString(node.attributes("java.vm.name") + " " + node.attributes("java.version"))
            catch {
                case _: Exception => jvmLb.setString("n/a")
            }

            jvmPidLb.setString(node.attributes.getOrElse("org.renvano.jvm.pid", "n/a").toString)

            val m = node.metrics

            cpuCntLb.setNumber(node.cpus)
            maxHeapLb.setMemory(m.heapMemoryMaximum)
            startLb.setYMDHMS(node.startTime)
            sentMsgCntLb.setBigNumber(m.sentMessagesCount)
            sentBytesCntLb.setMemory(m.sentBytesCount)
            rcvMsgCntLb.setBigNumber(m.receivedMessagesCount)
            rcvBytesCntLb.setMemory(m.receivedBytesCount)
            ipLb.setAddresses(node.addresses)
        
            // Resolve host name in background and show it once known.
            VisorGuiUtils.spawn {
                val hostName = VisorModelUtils.resolveNodeHostName(node)

                if (hostName.resolved)
                    VisorGuiUtils.eventQueue {
                        ipLb.setAddresses(node.addresses, hostName.name)
                    }
            }
        }
    }

    /**
      * ON data update.
      */
    private[this] def updateLabels(node: VisorNode) {
        VisorGuiUtils.eventQueue {
            if (label.isEnabled) {
                val m = node.metrics

                cpuCntLb.setNumber(node.cpus)
                maxHeapLb.setMemory(m.heapMemoryMaximum)
                sentMsgCntLb.setBigNumber(m.sentMessagesCount)
                sentBytesCntLb.setMemory(m.sentBytesCount)
                rcvMsgCntLb.setBigNumber(m.receivedMessagesCount)
                rcvBytesCntLb.setMemory(m.receivedBytesCount)
            }
            else {
                initHeader()

                label.setEnabled(true)
                infoLb.setVisible(false)
            
                chartsPnl.setActive(true)
                refreshAction.setEnabled(true)
            }
        }
    }
    
    /**
      * Focuses default control of this tab.
      */
    override protected def internalFocusDefaultActiveControl() {
        cfgPnl1.focusDefaultActiveComponent()
    }

    /**
      * Updates enabled state of node-related actions.
      */
    private[this] def updateActions() {
        acts.foreach(_.setEnabled(!nodeLeft))
    }

    /**
      * On tab closed.
      */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        // Process tab close event.
        chartsPnl.cleanup()
        logPnl.cleanup()
    }

    // Add panels to tab.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[fill,grow]10[]10[190,fill]10[190,fill]").
        add(
            VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[][]15[][]15[][]15[][]push", "[]2[]2[]").
                add(VisorStyledLabel(VisorImages.icon48("node")), "spany 3, top").
                add(uuidLb.nameLabel).
                add(uuidLb).
                add(jvmPidLb.nameLabel).
                add(jvmPidLb).
                add(maxHeapLb.nameLabel).
                add(maxHeapLb).
                add(cpuCntLb.nameLabel).
                add(cpuCntLb).
                add(ipLb.nameLabel).
                add(ipLb).
                add(startLb.nameLabel).
                add(startLb).
                add(sentBytesCntLb.nameLabel).
                add(sentBytesCntLb).
                add(sentMsgCntLb.nameLabel).
                add(sentMsgCntLb).
                add(jvmLb.nameLabel).
                add(jvmLb).
                add(osLb.nameLabel).
                add(osLb).
                add(rcvBytesCntLb.nameLabel).
                add(rcvBytesCntLb).
                add(rcvMsgCntLb.nameLabel).
                add(rcvMsgCntLb).
                add(tabActionsButtons, "east").
                container
        ).
        add(chartsPnl).
        add(
            VisorMigLayoutHelper(new JPanel, "ins 0", "[]15[]", "[fill]").
                add(
                    VisorMigLayoutHelper(new JPanel, "ins 0, wrap",
                        "[fill]9[fill]9[fill]9[fill]9[fill]", "[]9[]").
                        setBorder(VisorTheme.titledBorder("Node Actions")).
                        add(VisorButton(restartAct)).
                        add(VisorButton(stopAct)).
                        add(VisorButton(hostAct)).
                        add(VisorButton(grpAct)).
                        add(VisorButton(pingAct)).
                        add(VisorButton(gcAct)).
                        add(VisorButton(threadDumpAct)).
                        add(VisorButton(licAct)).
                        add(VisorButton(logAct)).
                        add(VisorButton(logSearchAct)).
                        container
                ).
                add(metricsPnl).
                container
        ).
        add(splitOuter).
        add(logPnl)

    sel.selectNode()
    initHeader()
    updateTabAsync()
    
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_) => updateTabAsync())
}

/**
 * Utility class to select a single alive node.
 */
class VisorSingleNodeSelector(nid: UUID) extends VisorRelatedPanelObserver[UUID] {
    /** Array with node ID inside. */
    private[this] val nodeIds = Seq(nid)

    /**
     * Select node if it is still alive.
     */
    def selectNode() {
        val nids =
            VisorGuiModel.cindy.nodesById.get(nid) match {
                case None => Seq.empty
                case Some(_) => nodeIds
            }

        fireFiltered(nids)
    }
}
