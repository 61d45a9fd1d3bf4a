package org.renvano.visor.gui.tabs.dash

import org.renvano.visor.gui.common.{VisorButton, VisorHeaderLabel}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorTabbed}
import javax.swing.{JTabbedPane, JPanel, JLabel}
import org.renvano.visor.gui.common.table.VisorTableSelectionMode
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.nodes.panels.{VisorNodesMetricsPanel, VisorNodesChartsPanel, VisorNodesPanel}
import org.renvano.visor.gui.log.VisorLogPanel
import org.renvano.visor.gui.model.VisorUpdateSource
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * Visor dashboard tab.
 */
class VisorDashboardTab(override val owner: JTabbedPane) extends JPanel() with VisorTabbed {
    @impl val name = "Dashboard"

    @impl val label = new VisorTabComponent(this, "Dashboard", "house", false)

    @impl val tooltip: String = <html><b>Visor</b> Dashboard</html>

    private[this] val np = new VisorNodesPanel(
        title = "All Nodes",
        selMode = VisorTableSelectionMode.MULTIPLE,
        ovrMsgTxt = Seq("Topology Is Empty", "Make sure you connected to the right grid.")
    )

    private[this] val cp = new VisorNodesChartsPanel(np)

    private[this] val mp = new VisorNodesMetricsPanel("Total Metrics", telemetry = true)

    private[this] val lp = new VisorLogPanel("Event Log", Seq("No Events To Show", "Events get periodically collected from grid."))

    private[this] val startedLb = VisorHeaderLabel("Started:",
        <html><b>Visor Started At</b> => %s</html>)

    private[this] val versionLb = VisorHeaderLabel("Version:",
        <html><b>RenvaNo Version</b> => %s</html>)

    private[this] val gridNameLb = VisorHeaderLabel("Grid Name:",
        <html><b>Grid Name</b> => %s</html>)

    private[this] val cfgPathLb = VisorHeaderLabel("Config Path:",
        <html><b>Grid Configuration Path</b> => %s</html>)

    private[this] val cpusLb = VisorHeaderLabel("Total CPUs:",
        <html><b>Total CPUs Count In Grid</b> => %s</html>)

    private[this] val ramLb = VisorHeaderLabel("Total RAM:",
        <html><b>Total RAM Amount In Grid</b> => %s</html>)

    private[this] val hostsLb = VisorHeaderLabel("Total Hosts:",
        <html><b>Total Hosts Count In Grid</b> => %s</html>)

    private[this] val nodesLb = VisorHeaderLabel("Total Nodes:",
        <html><b>Total Nodes Count In Grid</b> => %s</html>)

    /** Initialize */
    startedLb.setYMDHMS(System.currentTimeMillis)
    versionLb.setString(cindy.version)

    /**
     * Updates labels in this tab.
     */
    private[this] def updateLabels() {
        val hosts = cindy.hosts

        val totalCpus = hosts.foldLeft(0)((i, host) => i + host.cpus)

        val totalRam = hosts.foldLeft(0L)((l, host) => l + host.totalMemory)

        val totalHosts = hosts.size

        val totalNodes = cindy.nodes.size

        val gridName = cindy.gridName.getOrElse("n/a")

        val cfgPath = cindy.configPath.getOrElse("n/a")

        val gridName2 = if (gridName == null) "<default>" else gridName

        val cfgPath2 = if (cfgPath == null) "<unknown>" else escapePath(cfgPath)

        eventQueue {
            gridNameLb.setString(gridName2)
            cfgPathLb.setString(cfgPath2)
            cpusLb.setNumber(totalCpus)
            ramLb.setMemory(totalRam)
            hostsLb.setNumber(totalHosts)
            nodesLb.setNumber(totalNodes)
        }
    }

    updateLabels()

    // Register for update notifications from model.
    cindy.register(this, VisorUpdateSource.TOP, _ => updateLabels())

    @impl def onClosed() {
        // No-op.
    }

    /** Build layout for tab. */
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[]10[190,fill]10[190,fill]").

        add(
            new VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[][]15[][]15[][]15[][]push", "[]2[top]").
                add(new JLabel(VisorImages.icon48("house")), "spany 2, top").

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
                add(nodesLb).

                add(VisorMigLayoutHelper(new JPanel).add(VisorButton(refreshAction)).container, "east").
                container
        ).

        add(cp).
        add(mp, "w pref!").
        add(np).
        add(lp)
}
