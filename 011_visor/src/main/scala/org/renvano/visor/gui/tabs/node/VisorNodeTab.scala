package org.renvano.visor.gui.tabs.node

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.common.VisorIPAddressHeaderLabel
import org.renvano.visor.gui.model.data.VisorNode
import org.renvano.visor.gui.model.util.VisorModelUtils
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat._
import java.util.UUID
import javax.swing._
import java.awt.Dimension
import org.renvano.visor.gui.tabs.{VisorTabState, VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.common.{VisorHeaderLabel, VisorSplitPane}
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.nodes.panels._
import org.renvano.visor.gui.nodes.VisorNodesActions
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import VisorNodeTab._

/**
 * Visor 'node' tab.
 *
 * @param name Tab name.
 * @param nid Node ID.
 */
class VisorNodeTab(override val owner: JTabbedPane, @impl val name: String, val nid: UUID) extends VisorDockableTab {
    /** Tab icon name. */
    private[this] val icon = if (VisorGuiModel.cindy.isClientNode(nid)) CLIENT_ICON else SERVER_ICON

    @impl val label = VisorTabComponent(this, name, icon)

    @impl val tooltip = {
        val node = VisorGuiModel.cindy.nodesById.get(nid) match {
            case Some(n) => n.consistentId

            case _ => "n/a"
        }

        <html>
        Node: <b>{nid.toString.toUpperCase}</b><br/>
        Consistent ID: <b>{node}</b>
    </html>
    }

    @impl val prefName = "tabs.node"

    /** Whether or not node for this tab had left. */
    @volatile private[this] var nodeLeft = false

    /** Header labels. */
    private[this] val igniteInstanceNameLb = VisorHeaderLabel("Instance Name:",
        <html><b>Ignite Instance Name</b> => %s</html>,
        30)

    /** Header labels. */
    private[this] val nidLb = VisorHeaderLabel("Node IDs:",
        <html><b>Node ID</b> => %s</html>)

    /** Header labels. */
    private[this] val verLb = VisorHeaderLabel("Version:",
        <html><b>Node Version</b> => %s</html>)

    /** Header labels. */
    private[this] val ipLb = VisorIPAddressHeaderLabel("Address:",
        <html><b>All IP Addresses Node Is Known By:</b>&nbsp;&nbsp;<br/>%s</html>,
        30)

    /** Header labels. */
    private[this] val jvmLb = VisorHeaderLabel("JVM Info/PID:",
        <html><b>Node Host JVM Description</b> => %s</html>)

    /** Header labels. */
    private[this] val osLb = VisorHeaderLabel("OS Info:", <html><b>Node Host OS Description</b> => %s</html>, 30)

    /** Header labels. */
    private[this] val uptimeLb = VisorHeaderLabel("Uptime:",
        <html><b>Node Uptime</b> => %s</html>)

    /** Header labels. */
    private[this] val cpuCntLb = VisorHeaderLabel("CPUs:",
        <html><b>Node Host CPUs Count</b> => %s</html>)

    /** Header labels. */
    private[this] val maxHeapLb = VisorHeaderLabel("Max Heap:",
        <html><b>Maximum Heap</b> => %s</html>)

    /** Header labels. */
    private[this] val sentMsgCntLb = VisorHeaderLabel("Sent Msgs:",
        <html><b>Sent Messages Count</b> => %s</html>)

    /** Header labels. */
    private[this] val sentBytesCntLb = VisorHeaderLabel("Sent Bytes:",
        <html><b>Sent Bytes Count</b> => %s</html>)

    /** Header labels. */
    private[this] val rcvMsgCntLb = VisorHeaderLabel("Rcvd Msgs:",
        <html><b>Received Messages Count</b> => %s</html>)

    /** Header labels. */
    private[this] val rcvBytesCntLb = VisorHeaderLabel("Rcvd Bytes:",
        <html><b>Received Bytes Count</b> => %s</html>)

    /** Header labels. */
    private[this] val busyLb = VisorHeaderLabel("Busy, %:",
        <html><b>Percentage Of Time Node Is Busy Executing Jobs Vs Idling</b> => %s</html>)

    /** Header labels. */
    private[this] val queueLb = VisorHeaderLabel("Queue:",
        <html><b>Outbound Messages Queue Size</b> => %s</html>)

    /** Data panel labels. */
    private[this] val dataLbs =
        Seq(
            nidLb, verLb, osLb, jvmLb, ipLb,

            uptimeLb, cpuCntLb, maxHeapLb,
            sentMsgCntLb, sentBytesCntLb,
            rcvMsgCntLb, rcvBytesCntLb,

            busyLb, queueLb,
            igniteInstanceNameLb
        )

    /** Single node selector for this tab. */
    private[this] val sel = new VisorSingleNodeSelector(nid)

    /** Charts panel. */
    private[this] val chartsPnl = new VisorNodesChartsPanel(sel, prefName = prefName, owner = owner)

    private[this] val cfgPnl1 = new VisorNodeConfigurationPanel(nid, "NodeConfigLeft")

    private[this] val cfgPnl2 = new VisorNodeConfigurationPanel(nid, "NodeConfigRight", "Common Attributes")

    {
        cfgPnl1.setMinimumSize(new Dimension(530, 130))
        cfgPnl2.setMinimumSize(new Dimension(530, 130))
    }

    private[this] val metricsPnl = new VisorNodeMetricsPanel(nid)

    private[this] val logPnl = new VisorLogPanel(
        "Node Events:",
        "NodeTab",
        Seq("No Events To Show", "Events are periodically collected from the grid."),
        evtFilter = (nid == _.nodeId)
    )

    private[this] val split = VisorSplitPane.horizontal(cfgPnl1, cfgPnl2, wideDivider = true)

    {
        // Minimum height of log panel.
        logPnl.setMinimumHeight(130)
    }

    /** Vertical split pane. */
    private[this] val verticalSplit = VisorSplitPane.vertical(split, logPnl, wideDivider = true)

    /** Last selection. */
    private[this] val lastSelUuids = () => Seq(nid)

    private[this] def getLastSelUuids = lastSelUuids

    private[this] val stopAct = VisorNodesActions.stopAction(
        getLastSelUuids,
        this,
        tooltip = <html><b>Stops</b> Current Node</html>
    )

    private[this] val restartAct = VisorNodesActions.restartAction(
        getLastSelUuids,
        this,
        tooltip = <html><b>Restarts</b> Current Node</html>
    )

    private[this] val hostAct = VisorNodesActions.hostAction(() => nid,
        tooltip = <html>Open <b>Host</b> Tab For Current Node</html>)

    private[this] val grpAct = VisorNodesActions.joinToGroupAction(getLastSelUuids, this,
        tooltip = <html><b>Adds</b> Current Node To Group</html>)

    private[this] val pingAct = VisorNodesActions.pingAction(getLastSelUuids, this,
        tooltip = <html><b>Pings</b> Current Node</html>)

    private[this] val gcAct = VisorNodesActions.gcAction(getLastSelUuids, this,
        tooltip = <html>Runs <b>GC</b> On Current Node</html>)

    private[this] val threadDumpAct = VisorNodesActions.threadDumpAction(getLastSelUuids,
        tooltip = <html>Show <b>Thread Dump</b> For Current Node</html>)

    private[this] val licAct = VisorNodesActions.licAction(getLastSelUuids, this)

    private[this] val logAct = VisorNodesActions.logAction(() => nid, this,
        tooltip = <html>Open <b>Log Viewer</b> Tab For Current Node</html>)

    private[this] val logSearchAct = VisorNodesActions.logSearchAction(getLastSelUuids, this,
        tooltip = <html>Open <b>Log Search</b> Tab For Current Node</html>)

    private[this] val exportAct = VisorNodesActions.exportConfigAction(getLastSelUuids, this,
        tooltip = <html>Export <b>Config</b> For Current Node</html>)

    /** Actions enabled while the node is present. */
    private[this] val acts = Seq(
        stopAct,
        restartAct,
        hostAct,
        grpAct,
        pingAct,
        gcAct,
        threadDumpAct,
        logAct,
        logSearchAct,
        exportAct
    )

    /** Tab actions & buttons panel. */
    tabActionsButtons = {
        val helper = VisorMigLayoutHelper("ins 0, wrap", "[]15[]5[]", "[]push[]")
            .add(refreshBtn)
            .add(dockBtn)
            .addButton(closeAction)

        val buttonsPnl = VisorMigLayoutHelper("ins 0", "[]push[right]")
            .addButton(exportAct)
            .add(infoLb)

        helper.add(buttonsPnl.container, "spanx,growx").container
    }

    // Tab layout: header, charts, actions with metrics, configuration and events.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]10[fill,25%]10[]10[fill,50%]")
        .add(VisorMigLayoutHelper("ins 0, wrap", "[]\u2194[][]\u2194[][]\u2194[][]\u2194[][]\u2194[][]push", "[]2[]2[]")
            .add(VisorStyledLabel(VisorImages.icon48(icon)), "spany 3, top")
            .addNamed(nidLb)
            .addNamed(igniteInstanceNameLb)
            .addNamed(maxHeapLb)
            .addNamed(cpuCntLb)
            .addNamed(uptimeLb)
            .addNamed(verLb)
            .addNamed(osLb)
            .addNamed(sentBytesCntLb)
            .addNamed(rcvBytesCntLb)
            .addNamed(busyLb)
            .addNamed(ipLb)
            .addNamed(jvmLb)
            .addNamed(sentMsgCntLb)
            .addNamed(rcvMsgCntLb)
            .addNamed(queueLb)
            .add(tabActionsButtons, "east")
            .container)
        .add(chartsPnl)
        .add(VisorMigLayoutHelper("ins 0", "[]15[]", "[fill]")
            .add(VisorMigLayoutHelper("ins 0, wrap", "[fill]9[fill]9[fill]9[fill]9[fill]", "[]9[]")
                .setBorder(VisorTheme.titledBorder("Node Actions"))
                .addButton(restartAct)
                .addButton(stopAct)
                .addButton(hostAct)
                .addButton(grpAct)
                .addButton(pingAct)
                .addButton(gcAct)
                .addButton(threadDumpAct)
                .addButton(licAct)
                .addButton(logAct)
                .addButton(logSearchAct)
                .container)
            .add(metricsPnl)
            .container)
        .add(verticalSplit, "push")

    /** Whether or not refresh action is enabled. */
    override protected def refreshActionEnabled =
        VisorGuiModel.cindy.isConnected && !nodeLeft

    /** Focuses default active control. */
    override protected def internalFocusDefaultActiveControl() {
        cfgPnl1.focusDefaultActiveComponent()
    }

    /** Initialize */
    sel.selectNode()
    initHeader()
    updateTabAsync()

    // Add to cindy.
    VisorGuiModel.cindy.addListener(this, updateTabAsync())

    /**
     * Initialize JVM labels.
     *
     * @param node Node to get data from.
     */
    private[this] def initJvmLabels(node: VisorNode) {
        val jvmPid = node.attributes.getOrElse("org.apache.ignite.jvm.pid", "n/a").toString

        try {
            val jvmVer = node.attributes("java.version").asInstanceOf[String]
            val jvmName = node.attributes("java.vm.name") + " " + jvmVer

            jvmLb.setString(jvmVer + " / " + jvmPid)

            jvmLb.setToolTipText(
                arrow(
                    <html>
                    <b>Node Host JVM Description</b> => {jvmName}<br/>
                    <b>Node Host JVM Process ID</b> => {jvmPid}
                </html>
                )
            )
        }
        catch {
            case _: Exception =>
                jvmLb.setString(jvmPid)

                jvmLb.setToolTipText(
                    arrow(
                        <html>
                        <b>Node Host JVM Description</b> => &lt;n/a&gt;<br/>
                        <b>Node Host JVM Process ID</b> => {jvmPid}
                    </html>
                    )
                )
        }
    }

    /**
     * Initialize Ids labels.
     *
     * @param node Node to get data from.
     */
    private[this] def initIdLabels(node: VisorNode) {
        nidLb.setString(shortUUID(node.id) + " / " + shorten(Option(node.consistentId).getOrElse("n/a"), 20, firstToken = true))

        nidLb.setToolTipText(
            arrow(
                <html>
            <b>Node ID</b> {"\u27af"} {fullUUID(node.id)}<br/>
            <b>Consistent ID</b> {"\u27af"} {Option(node.consistentId).getOrElse("n/a")}
        </html>
            )
        )
    }

    /**
     * Initializes header.
     */
    private[this] def initHeader() =
        VisorGuiModel.cindy.nodesById.get(nid) match {
            case None =>
                dataLbs.foreach(_.na())

                changeTabState(VisorTabState.ACTIVE)

            case Some(node) =>
                igniteInstanceNameLb.setString(node.igniteInstanceName)

                initIdLabels(node)

                verLb.setString(node.verString)
                osLb.setString(node.os)

                initJvmLabels(node)

                // Update IP.
                ipLb.setAddresses(node.addresses)

                // Update CPU cores count.
                cpuCntLb.setNumber(node.cpus)

                // Update heap, non-heap, uptime, metrics.
                updateMetrics(node)

                spawn("resolveHostNameForNodeTab", {
                    // Try resolve host name and update label.
                    val hostName = VisorModelUtils.resolveNodeHostName(node)

                    if (hostName.resolved)
                        eventQueue(ipLb.setAddresses(node.addresses, hostName.name))
                })
        }

    /**
     * @param node New node data.
     */
    private[this] def updateMetrics(node: VisorNode) {
        val m = node.metrics

        // Update uptime.
        uptimeLb.setString(dhmsSpan(node.upTime))
        uptimeLb.setToolTipHtml(
            <html>
                <b>Node Uptime</b> {"\u27af"} {dhmsSpan(node.upTime)}<br/>
                <b>Node Started At</b> {"\u27af"} {ymdhms(node.startTime)}
            </html>
        )

        cpuCntLb.setNumber(node.cpus)

        maxHeapLb.setMemory(m.heapMemoryMaximum)

        sentMsgCntLb.setBigNumber(m.sentMessagesCount)
        sentBytesCntLb.setMemory(m.sentBytesCount)

        rcvMsgCntLb.setBigNumber(m.receivedMessagesCount)
        rcvBytesCntLb.setMemory(m.receivedBytesCount)

        busyLb.setPercentPositive(m.busyTimePercentage * 100, 2)

        queueLb.setBigNumber(m.outboundMessagesQueueSize)
    }

    /**
     * Updates labels.
     *
     * @param node Node to take data from.
     */
    private[this] def updateLabels(node: VisorNode) {
        eventQueue {
            if (label.isEnabled) {
                // Update heap, non-heap, uptime, metrics.
                updateMetrics(node)
            }
            // Late update after node activation.
            else {
                // Set up static headers for the first time.
                initHeader()

                label.setEnabled(true)

                changeTabState(VisorTabState.ACTIVE)

                // Header panel listeners.
                chartsPnl.headersActive(true)

                refreshAction.setEnabled(true)
            }
        }
    }

    /**
     * Disables tab UI as node of this tab is gone.
     */
    private[this] def disableTab() {
        eventQueue {
            label.setEnabled(false)

            refreshAction.setEnabled(false)

            updateActions()
        }
    }

    /**
     * Called when node of this tab is present in topology.
     */
    private[this] def onNodeJoin() {
        nodeLeft = false

        eventQueue {
            chartsPnl.headersActive(true)

            refreshAction.setEnabled(true)

            changeTabState(VisorTabState.ACTIVE)

            updateActions()
        }
    }

    /**
     * Called when node of this tab left topology.
     */
    private[this] def onNodeLeft() {
        nodeLeft = true

        changeTabState(VisorTabState.NODE_LEFT)

        disableTab()
    }

    /**
     * Called when disconnected.
     */
    private[this] def onDisconnect() {
        if (!nodeLeft)
            changeTabState(VisorTabState.DISCONNECTED)

        nodeLeft = true

        disableTab()
    }

    /** Updates tab. */
    @impl protected def updateTab() {
        val enabled = if (VisorGuiModel.cindy.isConnected) {
            VisorGuiModel.cindy.nodesById.get(nid) match {
                case Some(node) =>
                    onNodeJoin()

                    chartsPnl.updateChartsAsync()

                    metricsPnl.updatePanelAsync()

                    updateLabels(node)

                    cfgPnl1.updatePanelAsync()

                    cfgPnl2.updatePanelAsync()

                    true

                case None =>
                    onNodeLeft()

                    false
            }
        }
        else {
            onDisconnect()

            false
        }

        eventQueue(chartsPnl.headersActive(enabled))
    }

    /** Updates actions state. */
    private[this] def updateActions() {
        acts.foreach(_.setEnabled(!nodeLeft))

        val hasLic = VisorGuiModel.cindy.licenses.get(nid).isDefined

        licAct.setEnabled(!nodeLeft && hasLic)

        licAct.setTooltip(VisorNodesActions.licTooltip(!nodeLeft, hasLic))
    }

    /**
     * Called when tab is closed.
     */
    @impl def onClosed() {
        VisorGuiModel.cindy.removeListener(this)

        // Cleanup panels timers.
        chartsPnl.cleanup()
        logPnl.cleanup()
    }
}

/**
 * Node tab icons.
 */
object VisorNodeTab {
    final val SERVER_ICON = "node"
    final val CLIENT_ICON = "plug"
}
