package org.renvano.visor.gui.tabs.dash

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.common.{VisorButton, VisorHeaderLabel, VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.{VisorGuiModel, VisorModelUtils}
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.nodes.panels.{VisorNodesChartsPanel, VisorNodesMetricsPanel, VisorNodesPanel}
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorTabbed}
import org.renvano.visor.gui.VisorGuiUtils

import javax.swing.{JPanel, JTabbedPane}

/**
 * Visor dashboard.
 *
 */
class VisorDashboardTab(override val owner: JTabbedPane) extends JPanel with VisorTabbed {
    /** Name of this tab. */
    @impl val name = VisorDashboardTab.NAME

    /** Label of this tab. */
    @impl val label = new VisorTabComponent(this, "Dashboard", "house", false)

    /** Tooltip of this tab. */
    @impl val tooltip = VisorGuiUtils.xmlElementToString(
        <html><b>Visor</b> Dashboard</html>
    )

    /** Preferences name */
    @impl val prefName = "tab.dashboard"

    /** History name. */
    override val historyName = Some("Dashboard")

    // Nodes panel.
    private[this] val nodesPnl = new VisorNodesPanel("All Nodes:", VisorTableSelectionMode.MULTIPLE, Seq(
        "Topology Is Empty",
        "Make sure you connected to the right grid."
    ))

    // Charts panel.
    private[this] val chartsPnl = new VisorNodesChartsPanel(nodesPnl, prefGroup = prefName, owner = owner)

    // Metrics panel.
    private[this] val metricsPnl = new VisorNodesMetricsPanel("Total Metrics", total = true)

    // Log panel.
    private[this] val logPnl = new VisorLogPanel("Event Log:")
    
    // Labels to show up data.
    private[this] val startedLb =
        VisorHeaderLabel("Started:", VisorGuiUtils.xmlElementToString(<html><b>Visor Started At</b> => %s</html>))

    private[this] val verLb =
        VisorHeaderLabel("Version:", VisorGuiUtils.xmlElementToString(<html><b>RenvaNo Version</b> => %s</html>))

    private[this] val gridNameLb =
        VisorHeaderLabel("Grid Name:", VisorGuiUtils.xmlElementToString(<html><b>Grid Name</b> => %s</html>), 60)
    
    private[this] val cfgPathLb =
        VisorHeaderLabel("Config Path:", VisorGuiUtils.xmlElementToString(<html><b>Grid Configuration Path</b> => %s</html>), 60)

    private[this] val cpusLb =
        VisorHeaderLabel("Total CPUs:", VisorGuiUtils.xmlElementToString(<html><b>Total CPUs Count In Grid</b> => %s</html>))

    private[this] val ramLb =
        VisorHeaderLabel("Total RAM:", VisorGuiUtils.xmlElementToString(<html><b>Total RAM Amount In Grid</b> => %s</html>))
    
    private[this] val hostsLb =
        VisorHeaderLabel("Total Hosts:", VisorGuiUtils.xmlElementToString(<html><b>Total Hosts Count In Grid</b> => %s</html>))
    
    private[this] val nodesLb =
        VisorHeaderLabel("Total Nodes:", VisorGuiUtils.xmlElementToString(<html><b>Total Nodes Count In Grid</b> => %s</html>))

    startedLb.setYMDHMS(System.currentTimeMillis)
    verLb.setString(VisorGuiModel.cindy.version)

    // Initialize content.
    updateTabAsync()

    // Register listener.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => updateTabAsync())

    // Prepare panel layout.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow,190]10[]10[190,fill,grow]10[190,fill,grow]")
        .add(
            new VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]15[][]15[][]15[][]push", "[]2[top]")
                .add(VisorStyledLabel(VisorImages.icon48("house")), "spany 2, top")
                .add(startedLb.nameLabel)
                .add(startedLb)
                .add(cfgPathLb.nameLabel)
                .add(cfgPathLb)
                .add(cpusLb.nameLabel)
                .add(cpusLb)
                .add(hostsLb.nameLabel)
                .add(hostsLb)
                .add(verLb.nameLabel)
                .add(verLb)
                .add(gridNameLb.nameLabel)
                .add(gridNameLb)
                .add(ramLb.nameLabel)
                .add(ramLb)
                .add(nodesLb.nameLabel)
                .add(nodesLb)
                .add(VisorMigLayoutHelper(new JPanel).add(VisorButton(refreshAction)).container, "east")
                .container
        )
        .add(chartsPnl)
        .add(metricsPnl, "w pref!")
        .add(nodesPnl, "grow")
        .add(logPnl, "grow")

    /**
     * Contains tab specific stopping logic.
     */
    @impl def onClosed() {
        // No-op.
    }

    /**
     * Updates summary content of this Visor dashboard.
     */
    @impl protected def updateTab() {
        chartsPnl.updateChartsAsync()

        val hosts = VisorGuiModel.cindy.hosts

        val totalCpus = (0 /: hosts)(_ + _.cpus)

        val totalRam = (0L /: hosts)(_ + _.totalMemory)

        val totalHosts = hosts.size

        val totalNodes = VisorGuiModel.cindy.nodes.size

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
        }
    }
}

object VisorDashboardTab extends Serializable {
    /** Name of this tab. */
    final val NAME = "Dashboard"
}
