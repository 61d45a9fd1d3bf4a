package org.renvano.visor.gui.tabs.host

import javax.swing.{JTabbedPane, JPanel}

import scala.collection.mutable

import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.nodes.panels.{VisorNodesChartsPanel, VisorNodesMetricsPanel, VisorNodesPanel}
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorDockableTab}
import org.renvano.visor.gui.model.data.{VisorEvent, VisorNode}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.miglayout.{VisorMigLayoutHelper => mig}
import org.renvano.visor.gui.VisorGuiUtils

/**
 * "Host" tab.
 */
class VisorHostTab(override val owner: JTabbedPane, @impl val name: String, host: org.renvano.visor.gui.model.data.VisorHost)
    extends VisorDockableTab {
    @impl val label = new VisorTabComponent(this, name, "server", true)
    @impl val tooltip: String = VisorGuiUtils.xmlElementToString(<html><b>{name}</b></html>)
    @impl val prefName = "tabs.host"

    /**
     * Calculate count of A, B and C subnets.
     *
     * @param ips Subnets IPs.
     */
    private[this] def countSubnets(ips: Seq[String]) = {
        (
            ips.foldLeft(0)((cnt, ip) => checkSubnet(VisorHostTab.SUBNET_A_MASK, VisorHostTab.SUBNET_A_PREFIX, cnt, ip)),
            ips.foldLeft(0)((cnt, ip) => checkSubnet(VisorHostTab.SUBNET_B_MASK, VisorHostTab.SUBNET_B_PREFIX, cnt, ip)),
            ips.foldLeft(0)((cnt, ip) => checkSubnet(VisorHostTab.SUBNET_C_MASK, VisorHostTab.SUBNET_C_PREFIX, cnt, ip))
        )
    }

    /**
     * Check whether IP belongs to passed subnet.
     *
     * @param mask Mask.
     * @param cls Subnet class.
     * @param cnt Count.
     * @param ip IP to check.
     */
    private[this] def checkSubnet(mask: Int, cls: Int, cnt: Int, ip: String): Int = {
        val dotIdx = ip.indexOf(".")

        if (dotIdx >= 0) {
            try {
                val high = ip.take(dotIdx).toInt

                if ((high & mask) == cls) cnt + 1 else cnt
            }
            catch {
                case ignore: Exception => cnt
            }
        }
        else
            cnt
    }

    /**
     * Node filter.
     */
    private[this] val nodeFilter = (n: VisorNode) => {
        host.sameAs(n.host)
    }

    // Nodes panel.
    private[this] val nodesPnl = new VisorNodesPanel(
        "Host Nodes:",
        VisorTableSelectionMode.MULTIPLE,
        Seq("No Host Nodes", "There are no nodes started on this host."),
        nodeFilter,
        showHostBtn = false
    )

    /**
     * Charts panel.
     */
    private[this] val chartsPnl = new VisorNodesChartsPanel(nodesPnl, nodeFilter, prefName, owner)

    /**
     * Metrics panel.
     */
    private[this] val metricsPnl = new VisorNodesMetricsPanel(nodesPnl, "Host Metrics", nodeFilter)

    /**
     * Events panel.
     */
    private[this] val logPnl = new VisorLogPanel(
        "Host Events:",
        Seq("No Events For Host", "Events get periodically collected from grid."),
        evtFilter = (e: VisorEvent) => {
            if (e.macs != null && host.sameAs(e.macs))
                true
            else
                VisorGuiModel.cindy.nodesById.get(e.nodeId) match {
                    case None => false
                    case Some(node) => host.sameAs(node.host)
                }
        },
        width = VisorPreferences.getMainFrameSize.width - 300
    )

    /**
     * Table model for IPs.
     */
    private[this] val ipsTblMdl = new VisorHostIPsTableModel(mutable.IndexedSeq(host.ips.map((_, None)): _*))

    /**
     * Table model for MACs.
     */
    private[this] val macsTblMdl = new VisorHostMACsTableModel(host.macs)

    private[this] val netNums = countSubnets(host.ips)

    private[this] val ipsPanel = new VisorTablePanel(s"Host IPs: {${host.ips.size}:b}", ipsTblMdl)
    private[this] val macsPanel = new VisorTablePanel(s"Host MACs: {${host.macs.size}:b}", macsTblMdl)

    private[this] val split = new VisorSplitPane(ipsPanel, macsPanel)

    private[this] val osLb = VisorHeaderLabel("OS Info:", VisorGuiUtils.xmlElementToString(<html><b>Host OS Description</b> => %s</html>), 60)
    private[this] val abcLb = VisorHeaderLabel("Subnets A/B/C:", VisorGuiUtils.xmlElementToString(<html><b>Subnets A/B/C</b> => %s</html>))
    private[this] val cpusLb = VisorHeaderLabel("CPUs:", VisorGuiUtils.xmlElementToString(<html><b>Host CPUs Count</b> => %s</html>))
    private[this] val ramLb = VisorHeaderLabel("RAM:", VisorGuiUtils.xmlElementToString(<html><b>Host Memory Amount</b> => %s</html>))

    osLb.setString(host.osName + " " + host.osArch + " " + host.osVersion)
    abcLb.setStyledText(s"{${netNums._1}:b} / {${netNums._2}:b} / {${netNums._3}:b}").
        setToolTipByTemplate(s"${netNums._1} / ${netNums._2} / ${netNums._3}")
    cpusLb.setNumber(host.cpus)
    ramLb.setMemory(host.totalMemory)

    mig(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[]10[190,fill]10[190,fill]").
        // Header panel.
        add(mig(new JPanel(), "ins 0, wrap", "[]15[][]15[][]push", "[]2[top]")
            .add(VisorStyledLabel(VisorImages.icon48("server")), "spany 2, top")
            .add(osLb.nameLabel)
            .add(osLb)
            .add(cpusLb.nameLabel)
            .add(cpusLb)
            .add(abcLb.nameLabel)
            .add(abcLb)
            .add(ramLb.nameLabel)
            .add(ramLb)
            .add(tabActionsButtons, "east")
            .container).
        add(chartsPnl).
        add(metricsPnl, "w pref!").
        add(nodesPnl).
        // Events and IPs/MACs panel.
        add(mig(new JPanel(), "ins 0", "[fill,grow]10[440,fill]", "[fill,grow]").
            add(logPnl).
            add(split).
            container)

    // Start resolving host names for IPs task.
    ipsTblMdl.resolveHostNames()

    updateTabAsync()
    nodesPnl.forceUpdate()

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_) => updateTabAsync())

    /**
     * Stops refresh of nodes related data.
     */
    @impl def onClosed() {
        VisorGuiModel.cindy.unregister(this)

        chartsPnl.cleanup()
        metricsPnl.cleanup()
        nodesPnl.cleanup()
        logPnl.cleanup()
    }

    @impl protected def updateTab() {
        chartsPnl.updateChartsAsync()

        val cnt = VisorGuiModel.cindy.nodes.count(nodeFilter)

        VisorGuiUtils.eventQueue({
            label.setEnabled(cnt > 0)
        })
    }
}

/**
 * Companion object.
 */
object VisorHostTab {
    /** Subnet A mask. */
    private final val SUBNET_A_MASK = 0x80

    /** Subnet B mask. */
    private final val SUBNET_B_MASK = 0xC0

    /** Subnet C mask. */
    private final val SUBNET_C_MASK = 0xE0

    /** Subnet A class. */
    private final val SUBNET_A_PREFIX = 0x0

    /** Subnet B class. */
    private final val SUBNET_B_PREFIX = 0x80

    /** Subnet C class. */
    private final val SUBNET_C_PREFIX = 0xC0
}
