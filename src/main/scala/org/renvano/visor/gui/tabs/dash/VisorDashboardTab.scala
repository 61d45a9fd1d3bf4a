package org.renvano.visor.gui.tabs.dash

import javax.swing.{JPanel, JTabbedPane}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.common.{VisorButton, VisorHeaderLabel, VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.model.{VisorGuiModel, VisorModelUtils}
import org.renvano.visor.gui.miglayout.{VisorMigLayoutHelper => mlh}
import org.renvano.visor.gui.nodes.panels.{VisorNodesChartsPanel, VisorNodesMetricsPanel, VisorNodesPanel}
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorTabbed}

/**
 * Visor dashboard tab.
 */
class VisorDashboardTab(override val owner: JTabbedPane) extends JPanel with VisorTabbed {
    /** Dashboard name. */
    @impl val name = VisorDashboardTab.NAME

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, VisorDashboardTab.NAME, "house", close = false)

    /** Dashboard tooltip. */
    @impl val tooltip = VisorGuiUtils.xmlElementToString(<html><b>Visor</b> Dashboard</html>)

    /** The name for logger preferences. */
    @impl val prefName = "tab.dashboard"

    /** Short description to be displayed in history. */
    override val historyName = Some(VisorDashboardTab.NAME)

    /** Nodes panel. */
    private[this] val nodesPnl = new VisorNodesPanel("All Nodes:", VisorTableSelectionMode.MULTIPLE,
        Seq("Topology Is Empty", "Make sure you connected to the right grid."))

    /** Charts panel. */
    private[this] val chartsPnl = new VisorNodesChartsPanel(nodesPnl, prefGrp = prefName, owner = owner)

    /** Metrics panel. */
    private[this] val metricsPnl = new VisorNodesMetricsPanel(nodesPnl, "Total Metrics")

    /** Log panel. */
    private[this] val logPnl = new VisorLogPanel("Event Log:")

    // Header labels.
    private[this] val startedLb = VisorHeaderLabel("Started:",
        VisorGuiUtils.xmlElementToString(<html><b>Visor Started At</b> => %s</html>)
    )

    private[this] val verLb = VisorHeaderLabel("Version:",
        VisorGuiUtils.xmlElementToString(<html><b>RenvaNo Version</b> => %s</html>)
    )

    private[this] val cfgPathLb = VisorHeaderLabel("Config Path:",
        VisorGuiUtils.xmlElementToString(<html><b>Grid Configuration Path</b> => %s</html>), 50
    )

    private[this] val gridNameLb = VisorHeaderLabel("Grid Name:",
        VisorGuiUtils.xmlElementToString(<html><b>Grid Name</b> => %s</html>), 50
    )

    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:",
        VisorGuiUtils.xmlElementToString(<html><b>Total CPUs Count In Grid</b> => %s</html>)
    )

    private[this] val ramLb = VisorHeaderLabel("Total RAM:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Physical RAM Amount In Grid</b> => %s</html>)
    )

    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Hosts Count In Grid</b> => %s</html>)
    )

    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Nodes Count In Grid</b> => %s</html>)
    )

    private[this] val heapTotalLb = VisorHeaderLabel("Total Heap Capacity:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Heap Capacity In Grid</b> => %s</html>)
    )

    private[this] val heapUsedLb = VisorHeaderLabel("Total Heap Used:",
        VisorGuiUtils.xmlElementToString(<html><b>Total Heap Memory Used In Grid</b> => %s</html>)
    )

    startedLb.setYMDHMS(System.currentTimeMillis())
    verLb.setString(VisorGuiModel.cindy.version)

    updateTabAsync()

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => updateTabAsync())

    // Assemble dashboard tab.
    mlh(this, "ins 5, wrap", "[fill,grow]", "[]5[190,fill,grow]10[]10[190,fill,grow]10[190,fill,grow]").
    add(
        new mlh(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]15[][]15[][]push", "[]2[top]").
            add(VisorStyledLabel(VisorImages.icon48("house")), "spany 2, top").
            add(startedLb.nameLabel).
            add(startedLb).
            add(cfgPathLb.nameLabel).
            add(cfgPathLb).
            add(cpusLb.nameLabel).
            add(cpusLb).
            add(hostsLb.nameLabel).
            add(hostsLb).
            add(heapTotalLb.nameLabel).
            add(heapTotalLb).
            add(verLb.nameLabel).
            add(verLb).
            add(gridNameLb.nameLabel).
            add(gridNameLb).
            add(ramLb.nameLabel).
            add(ramLb).
            add(nodesLb.nameLabel).
            add(nodesLb).
            add(heapUsedLb.nameLabel).
            add(heapUsedLb).
            add(mlh(new JPanel()).add(VisorButton(refreshAction)).container, "east").
            container
    ).
    add(chartsPnl).
    add(metricsPnl, "w pref!").
    add(nodesPnl, "grow").
    add(logPnl, "grow")

    @impl def onClosed() {}

    /**
     * Dashboard update function.
     */
    @impl protected def updateTab() {
        val nonEmpty = VisorGuiModel.cindy.nodes.nonEmpty

        if (nonEmpty) {
            chartsPnl.updateChartsAsync()
            metricsPnl.updatePanelAsync()
        }

        val hosts = VisorGuiModel.cindy.hosts

        val totalCpus = (0 /: hosts)(_ + _.cpus)
        val totalRam = (0L /: hosts)(_ + _.totalMemory)
        val totalHosts = hosts.size
        val totalNodes = VisorGuiModel.cindy.nodes.size

        val (heapTotal, heapUsed) = VisorModelUtils.heapMetrics(VisorGuiModel.cindy.nodes)

        val desc = VisorModelUtils.connectedTo

        val hasNodes = VisorGuiModel.cindy.nodes.size > 0

        VisorGuiUtils.eventQueue {
            cfgPathLb.nameLabel.setStyledText(desc._1)
            cfgPathLb.setToolTipTemplate(VisorGuiUtils.xmlElementToString(desc._4))
            cfgPathLb.setString(desc._2, desc._3)

            gridNameLb.setString(desc._5)

            cpusLb.setNumberIf(hasNodes, totalCpus)
            ramLb.setMemoryIf(hasNodes, totalRam)
            hostsLb.setNumberIf(hasNodes, totalHosts)
            nodesLb.setNumberIf(hasNodes, totalNodes)

            heapTotalLb.setMemoryIf(hasNodes, heapTotal)
            heapUsedLb.setMemoryIf(hasNodes, heapUsed)
        }

        VisorGuiUtils.eventQueue {
            chartsPnl.setActive(nonEmpty)
        }
    }

    override protected def internalFocusDefaultActiveControl() {
        nodesPnl.focusDefaultActiveComponent()
    }
}

/**
 * Dashboard tab singleton.
 */
object VisorDashboardTab extends Serializable {
    /** Dashboard tab name. */
    final val NAME = "Dashboard"
}
