package org.renvano.visor.gui.tabs.host

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.{VisorButton, VisorHeaderLabel}
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.visor.gui.model.{VisorEvent, VisorHost, VisorNode}
import org.renvano.visor.gui.nodes.panels.{VisorNodesChartsPanel, VisorNodesMetricsPanel, VisorNodesPanel}
import org.renvano.visor.gui.pref.VisorPreferences
import org.renvano.visor.gui.tabs._

import javax.swing._

import scala.collection.mutable

/**
 * ==Overview==
 * Visor host tab.
 */
class VisorHostTab(override val owner: JTabbedPane, @impl val name: String, host: VisorHost) extends VisorDockableTab {
    /** Tab label. */
    @impl val label = new VisorTabComponent(this, name, "server", true)

    /** Tab tooltip. */
    @impl val tooltip = xmlElementToString(<html><b>{name}</b></html>)

    // Statically created sub-panels.
    // ===============================

    private[this] final val SUBNET_A_MASK = 128
    private[this] final val SUBNET_B_MASK = 192
    private[this] final val SUBNET_C_MASK = 224

    private[this] final val SUBNET_A_PREFIX = 0
    private[this] final val SUBNET_B_PREFIX = 128
    private[this] final val SUBNET_C_PREFIX = 192

    /** Filter for nodes started on this host. */
    private[this] val nodeFilter: VisorNode => Boolean = (n: VisorNode) => host.sameAs(n.host)

    /** Panel for nodes data table. */
    private[this] val np = new VisorNodesPanel("Host Nodes", MULTIPLE,
        Seq("No Host Nodes", "There are no nodes started on this host."),
        nodeFilter,
        showHostBtn = false
    )

    /** Panel for nodes charts. */
    private[this] val cp = new VisorNodesChartsPanel(np, nodeFilter)

    /** Panel for nodes metrics. */
    private[this] val mp = new VisorNodesMetricsPanel("Host Metrics", nodeFilter)

    /** Host events panel. */
    private[this] val lp = new VisorLogPanel(
        "Host Events",
        Seq("No Events For Host", "Events get periodically collected from grid."),
        evtFilter = (e: VisorEvent) => (e.macs != null && host.sameAs(e.macs)) || (cindy.nodesById.get(e.nodeId) match {
            case None => false
            case Some(n) => host.sameAs(n.host)
        }),
        width = VisorPreferences.getMainFrameSize.width - 300
    )

    /** Host IPs table model. */
    private[this] val ipsTblMdl = new VisorHostIPsTableModel(mutable.IndexedSeq(host.ips.map(s => (s, None)): _*))

    /** Host MACs table model. */
    private[this] val macsTblMdl = new VisorHostMACsTableModel(host.macs)

    /** Host nets A/B/C tuple. */
    private[this] val netNums = countSubnets(host.ips)

    /** Split panel. */
    private[this] val split: JSplitPane = new JSplitPane()

    split.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0))

    // Continuous relayout:
    split.setContinuousLayout(true)

    // Evenly set split panels weight:
    split.setResizeWeight(0.5)

    // Split panels:
    private[this] val ipsPanel = new VisorTablePanel("Host IPs: {" + host.ips.size + ":b}", ipsTblMdl)

    private[this] val macsPanel = new VisorTablePanel("Host MACs: {" + host.macs.size + ":b}", macsTblMdl)

    ipsPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5))
    macsPanel.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0))

    split.setLeftComponent(ipsPanel)
    split.setRightComponent(macsPanel)

    // Host info labels.
    // ================

    private[this] val osLb = VisorHeaderLabel("OS Information:",
        xmlElementToString(<html><b>Host OS Description</b> => %s</html>)
    )

    osLb.setString(host.osName +  " " +  host.osArch + " " + host.osVersion)

    private[this] val abcLb = VisorHeaderLabel("Subnets A/B/C:",
        xmlElementToString(<html><b>Subnets A/B/C</b> => %s</html>)
    )

    abcLb.
    setStyledText("{" + netNums._1 + ":b} / {" + netNums._2 + ":b} / {" + netNums._3 + ":b}").
    setToolTipByTemplate(netNums._1 + " / " + netNums._2 + " / " + netNums._3)

    private[this] val cpusLb = VisorHeaderLabel("CPUs:",
        xmlElementToString(<html><b>Host CPUs Count</b> => %s</html>)
    )

    cpusLb.setNumber(host.cpus)

    private[this] val ramLb = VisorHeaderLabel("RAM:",
        xmlElementToString(<html><b>Host Memory Amount</b> => %s</html>)
    )

    ramLb.setMemory(host.totalMemory)

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[]10[190,fill]10[190,fill]").add(
        VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]push", "[]2[top]")
        .add(new JLabel(VisorImages.icon48("server")), "spany 2, top")
        .add(osLb.nameLabel)
        .add(osLb)
        .add(cpusLb.nameLabel)
        .add(cpusLb)
        .add(abcLb.nameLabel)
        .add(abcLb)
        .add(ramLb.nameLabel)
        .add(ramLb)
        .add(new VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]5[]")
            .add(VisorButton(dockingAction))
            .add(VisorButton(refreshAction))
            .add(VisorButton(closeAction))
            .container,
            "east"
         )
        .container
    ).add(cp).add(mp, "w pref!").add(np).add(
        VisorMigLayoutHelper(new JPanel(), "ins 0", "[fill,grow]10[440,fill]", "[fill,grow]")
            .add(lp)
            .add(split).container
    )

    /**
     * Counts subnets A/B/C.
     *
     * @param ips IPs to check.
     * @return Tuple: (A, B, C).
     */
    private[this] def countSubnets(ips: IndexedSeq[String]): (Int, Int, Int) = {
        (
            (0 /: ips)((cnt, ip) => checkSubnet(SUBNET_A_MASK, SUBNET_A_PREFIX, cnt, ip)),
            (0 /: ips)((cnt, ip) => checkSubnet(SUBNET_B_MASK, SUBNET_B_PREFIX, cnt, ip)),
            (0 /: ips)((cnt, ip) => checkSubnet(SUBNET_C_MASK, SUBNET_C_PREFIX, cnt, ip))
        )
    }

    /**
     * Increments counter if IP's first octet belongs to the given subnet class.
     *
     * @param mask Subnet class mask.
     * @param cls Subnet class prefix.
     * @param cnt Current count.
     * @param ip IP to check.
     * @return Updated count.
     */
    private[this] def checkSubnet(mask: Int, cls: Int, cnt: Int, ip: String): Int = {
        val dotIdx = ip indexOf "."

        if (dotIdx >= 0)
            try {
                val high = ip.take(dotIdx).toInt

                if ((high & mask) == cls) cnt + 1 else cnt
            }
            catch {
                case e: Exception => cnt
            }
        else
            cnt
    }

    // Resolve host names.
    ipsTblMdl.resolveHostNames()

    // Register listener for visor events: enables tab label when host has nodes.
    cindy.register(this, TOP, new (VisorUpdateSource => Unit) {
        def apply(src: VisorUpdateSource) {
            assert(src == TOP)

            val cnt = cindy.nodes.filter(nodeFilter).size

            eventQueue {
                label.setEnabled(cnt > 0)
            }
        }
    })

    /**
     * Cleans tab's resources.
     */
    @impl def onClosed() {
        cindy.unregister(this)

        np.cleanup()
        cp.cleanup()

        mp.cleanup()
        lp.cleanup()
    }
}
