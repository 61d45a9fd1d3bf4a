package org.renvano.visor.gui.tabs.dash

import java.lang.System.currentTimeMillis

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorHeaderLabel, VisorStyledLabel, VisorButton}
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorTabbed}
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.nodes.panels.{VisorNodesChartsPanel, VisorNodesMetricsPanel, VisorNodesPanel}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.table.VisorTableSelectionMode._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.model.VisorModelUtils._
import org.renvano.visor.gui.model.data.VisorUpdateSource._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel.cindy
import javax.swing.{JPanel, JTabbedPane}

/**
 * Dashboard tab.
 */
class VisorDashboardTab(override val owner: JTabbedPane) extends JPanel with VisorTabbed {
    @impl val name = VisorDashboardTab.NAME

    @impl val label = new VisorTabComponent(this, "Dashboard", "house", off = false)

    @impl val tooltip = VisorGuiUtils.xmlElementToString(<html><b>Visor</b> Dashboard</html>)

    @impl val prefName = "tab.dashboard"

    override val historyName = Some("Dashboard")

    /** Nodes panel. */
    private[this] val nodesPnl = new VisorNodesPanel("All Nodes:", MULTIPLE, Seq("Topology Is Empty", "Make sure you connected to the right grid."))

    /** Charts panel. */
    private[this] val chartsPnl = new VisorNodesChartsPanel(nodesPnl, prefName = prefName)

    /** Metrics panel. */
    private[this] val metricsPnl = new VisorNodesMetricsPanel("Total Metrics", showCharts = true)

    /** Event log panel. */
    private[this] val logPnl = new VisorLogPanel("Event Log:")

    /** Visor start time label. */
    private[this] val startedLb = VisorHeaderLabel("Started:", <html><b>Visor Started At</b> => %s</html>)

    /** Visor version label. */
    private[this] val versionLb = VisorHeaderLabel("Version:", <html><b>RenvaNo Version</b> => %s</html>)

    /** Grid name label. */
    private[this] val gridNameLb = VisorHeaderLabel("Grid Name:", <html><b>Grid Name</b> => %s</html>, 60)

    /** Config path label. */
    private[this] val cfgPathLb = VisorHeaderLabel("Config Path:", <html><b>Grid Configuration Path</b> => %s</html>, 60)

    /** CPUs label. */
    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:", <html><b>Total CPUs Count In Grid</b> => %s</html>)

    /** RAM label. */
    private[this] val ramLb = VisorHeaderLabel("Total RAM:", <html><b>Total RAM Amount In Grid</b> => %s</html>)

    /** Hosts label. */
    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:", <html><b>Total Hosts Count In Grid</b> => %s</html>)

    /** Nodes label. */
    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:", <html><b>Total Nodes Count In Grid</b> => %s</html>)
    // Add controls.

    startedLb.setYMDHMS(currentTimeMillis())
    versionLb.setString(cindy.version)

    updateTabAsync()

    cindy.register(this, TOPOLOGY, (_) => updateTabAsync())

    {
        val layoutHelper = VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[]10[190,fill]10[190,fill]")

        val headerHelper = new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]15[][]push", "[]2[top]").
            add(VisorStyledLabel(VisorImages.icon48("house")), "spany 2, top").
            add(startedLb.nameLabel).
            add(startedLb).
            add(cfgPathLb.nameLabel).
            add(cfgPathLb).
            add(cpusLb.nameLabel).
            add(cpusLb).
            add(hostsLb.nameLabel).
            add(hostsLb).
            add(versionLb.nameLabel).
            add(versionLb).
            add(gridNameLb.nameLabel).
            add(gridNameLb).
            add(ramLb.nameLabel).
            add(ramLb).
            add(nodesLb.nameLabel).
            add(nodesLb)

        // Buttons panel.
        val buttonPanel = VisorMigLayoutHelper(new JPanel()).add(VisorButton(refreshAction)).container

        val buttonRow = headerHelper.add(buttonPanel, "east").container

        layoutHelper.
            add(buttonRow).
            add(chartsPnl).
            add(metricsPnl, "w pref!").
            add(nodesPnl).
            add(logPnl)
    }

    @impl def onClosed(): Unit = {}

    @impl protected def updateTab(): Unit = {
        chartsPnl.updateChartsAsync()

        val hosts = cindy.hosts

        val totalCpus = (0 /: hosts)(_ + _.cpus)
        val totalRam = (0L /: hosts)(_ + _.totalMemory)
        val totalHosts = hosts.size
        val totalNodes = cindy.nodes.size
        val description = connectedTo
        val hasNodes = cindy.nodes.size > 0

        eventQueue(() => {
            cfgPathLb.nameLabel.setStyledText(description._1)
            cfgPathLb.setToolTipTemplate(xmlElementToString(description._4))
            cfgPathLb.setString(description._2, description._3)

            gridNameLb.setString(description._5)

            cpusLb.setNumberIf(hasNodes, totalCpus)
            ramLb.setMemoryIf(hasNodes, totalRam)
            hostsLb.setNumberIf(hasNodes, totalHosts)
            nodesLb.setNumberIf(hasNodes, totalNodes)
        })
    }
}

object VisorDashboardTab {
    /** Tab name. */
    final val NAME = "Dashboard"
}
