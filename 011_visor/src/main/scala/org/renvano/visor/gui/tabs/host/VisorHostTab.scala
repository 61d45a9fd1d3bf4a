package org.renvano.visor.gui.tabs.host

import javax.swing._

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.VisorSplitPane._
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorDockableTab}
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.{VisorHost, VisorNode}
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.nodes.panels.{VisorNodesPanel, VisorNodesChartsPanel, VisorNodesMetricsPanel}
import org.renvano.visor.gui.pref.VisorPreferencesTabType
import VisorPreferencesTabType._

/**
 * ==Overview==
 * Visor GUI host view.
 */
class VisorHostTab(override val owner: JTabbedPane, @impl val name: String, host: VisorHost) extends VisorDockableTab {
    /** */
    @impl val label = VisorTabComponent(this, name, VisorHostTab.ICON)

    /** */
    @impl val tooltip = <html><b>{name}</b></html>

    /** */
    @impl val prefName = "tabs.host"

    /** */
    override val prefType = CPU_RAM
    
    /** Filter for nodes started on this host. */
    private[this] val nodeFilter = (n: VisorNode) => host.sameAs(n.host)

    /** */
    private[this] val nodesPnl = new VisorNodesPanel("Host Nodes:", "HostTab",
        Seq(
            "No Host Nodes",
            "There are no nodes started on this host."
        ), nodeFilter, showHost = false)

    /** */
    private[this] val chartsPnl = new VisorNodesChartsPanel(nodesPnl, nodeFilter, prefName, owner)

    /** */
    private[this] val metricsPnl = new VisorNodesMetricsPanel(nodesPnl, "Host Metrics", nodeFilter)

    /** */
    private[this] val logPnl =  new VisorLogPanel("Host Events:", "HostTab",
        Seq(
            "No Events For Host",
            "Events are periodically collected from the grid."
        ),
        filter = e => {
            e.macs != null && host.sameAs(e.macs) ||
                (VisorGuiModel.cindy.nodesById.get(e.nodeId) match {
                    case None => false
                    case Some(node) => host.sameAs(node.host)
                })
        },
        noOpt = true
    )

    /** IPs table model. */
    private[this] val ipsTblMdl = new VisorHostIPsTableModel(host)

    /** MACs table model. */
    private[this] val macsTblMdl = new VisorHostMACsTableModel(host.macs)

    /** IPs subnets counts. */
    private[this] val netNums = countSubnets(host.ips)

    /** IPs table panel. */
    private[this] val ipsPanel = new VisorTablePanel(
        "Host IPs: {" + host.ips.size + ":b}", ipsTblMdl, "HostTab")

    /** MACs table panel. */
    private[this] val macsPanel = new VisorTablePanel(
        "MACs: {" + host.macs.size + ":b}", macsTblMdl, "HostTab")

    /** */
    private[this] val split = horizontal(ipsPanel, macsPanel)

    /** */
    private[this] val osLb = VisorHeaderLabel("OS Info:", <html><b>Host OS Description</b> => %s</html>, 60)

    /** */
    private[this] val abcLb = VisorHeaderLabel("Subnets A/B/C:", <html><b>Subnets A/B/C</b> => %s</html>)

    /** */
    private[this] val cpusLb = VisorHeaderLabel("CPUs:", <html><b>Host CPUs Count</b> => %s</html>)

    /** */
    private[this] val ramLb = VisorHeaderLabel("RAM:", <html><b>Host Memory Amount</b> => %s</html>)

    osLb.setString(host.osName + " " + host.osArch + " " + host.osVersion)
    abcLb.setStyledText("{" + netNums._1 + ":b} / " +
        "{" + netNums._2 + ":b} / " +
        "{" + netNums._3 + ":b}").
        setToolTipByTemplate(netNums._1 + " / " + netNums._2 + " / " + netNums._3)
    cpusLb.setNumber(host.cpus)
    ramLb.setMemory(host.totalMemory)

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[]10[190,fill]10[190,fill]").
        add(VisorMigLayoutHelper("ins 0, wrap", "[]\u2194[][]\u2194[][]push", "[]2[top]").
            add(VisorStyledLabel(VisorImages.icon48(VisorHostTab.ICON)), "spany 2, top").
            addNamed(osLb).
            addNamed(cpusLb).
            addNamed(abcLb).
            addNamed(ramLb).
            add(tabActionsButtons(), "east").
            container).
        add(chartsPnl).
        add(metricsPnl, "w pref!").
        add(nodesPnl).
        add(VisorMigLayoutHelper("ins 0", "[fill,grow]10[530,fill]", "[fill,grow]").
            add(logPnl).
            add(split).
            container)

    // Resolve host names.
    ipsTblMdl.resolveHostNames()

    updateTabAsync()

    nodesPnl.forceUpdate()

    // Register visor tab as model listener.
    VisorGuiModel.cindy.addListener(this, updateTabAsync)

    // Set initial divider location in EDT.
    edtInvokeLater {
        split.setDividerLocation(300)
    }

    /**
     * Cleanup on tab close event.
     */
    @impl def onClosed() {
        VisorGuiModel.cindy.removeListener(this)

        chartsPnl.cleanup()
        metricsPnl.cleanup()
        nodesPnl.cleanup()
        logPnl.cleanup()
    }

    /**
     * Updates tab state.
     */
    @impl protected def updateTab() {
        val cnt = VisorGuiModel.cindy.nodes.count(nodeFilter)

        if (cnt > 0) {
            chartsPnl.updateChartsAsync()
            metricsPnl.updatePanelAsync()
        }

        eventQueue(() => {
            label.setEnabled(cnt > 0)

            chartsPnl.headersActive(cnt > 0)
        })
    }

    /**
     * @param ips Sequence of IPs to check.
     * @return Tuple3 with A, B, C subnets count.
     */
    private[this] def countSubnets(ips: Seq[String]): (Int, Int, Int) = {
        (
            (0 /: ips)(checkSubnet(VisorHostTab.SUBNET_A_MASK, VisorHostTab.SUBNET_A_PREFIX, _, _)), // A class IPs.
            (0 /: ips)(checkSubnet(VisorHostTab.SUBNET_B_MASK, VisorHostTab.SUBNET_B_PREFIX, _, _)), // B class IPs.
            (0 /: ips)(checkSubnet(VisorHostTab.SUBNET_C_MASK, VisorHostTab.SUBNET_C_PREFIX, _, _))  // C class IPs.
        )
    }

    /**
     * Increments counter if the first octet of IP matches subnet class.
     */
    private[this] def checkSubnet(mask: Int, cls: Int, cnt: Int, ip: String): Int = {
        val dotIdx = ip.indexOf(".")

        if (dotIdx >= 0) {
            try {
                val high = ip.take(dotIdx).toInt

                if ((high & mask) == cls) cnt + 1 else cnt
            }
            catch {
                case ignored: Exception => cnt
            }
        }
        else
            cnt
    }

    /**
     * By default focus goes to nodes panel as most important component.
     */
    override protected def internalFocusDefaultActiveControl() {
        nodesPnl.focusDefaultActiveComponent()
    }
}

/**
 * Companion object.
 */
object VisorHostTab extends Serializable {
    /** Host icon. */
    final val ICON = "server"

    /** Class A subnet mask - 1xxxxxxx => 255.0.0.0 */
    final val SUBNET_A_MASK = 128

    /** Class B subnet mask - 11xxxxxx => 255.255.0.0 */
    final val SUBNET_B_MASK = 192

    /** Class C subnet mask - 111xxxxx => 255.255.255.0 */
    final val SUBNET_C_MASK = 224

    /** Class A subnet prefix. */
    final val SUBNET_A_PREFIX = 0

    /** Class B subnet prefix. */
    final val SUBNET_B_PREFIX = 128

    /** Class C subnet prefix. */
    final val SUBNET_C_PREFIX = 192
}
