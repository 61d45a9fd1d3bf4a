package org.renvano.visor.gui.tabs.streamer

import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorDockableTab}
import java.awt.event.ActionEvent
import org.renvano.visor.gui.common.{VisorButton, VisorAction, VisorHeaderLabel}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.VisorUpdateSource._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import javax.swing._
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Streamers dashboard.
 */
final class VisorStreamersTab(override val owner: JTabbedPane) extends VisorDockableTab {
    @impl val name: String = "Streamer"

    @impl val label = new VisorTabComponent(this, "Streaming", "rocket.png", close = false)

    @impl val tooltip = xmlElementToString(<html><b>Streaming</b> Dashboard</html>)

    @impl def onClosed() {}

    /** Whether or not to show nodes on top. */
    @volatile private[this] var nodesOnTop: Boolean = false

    val totalStreamersLb = VisorHeaderLabel(
        name = "Total Streamers:",
        tipTemplate = xmlElementToString(<html><b>Total Streamers Count</b> => %s</html>)
    )

    val totalStagesLb = VisorHeaderLabel(
        name = "Total Stages:",
        tipTemplate = xmlElementToString(<html><b>Total Stages Count</b> => %s</html>)
    )

    val totalActiveLb = VisorHeaderLabel(
        name = "Total Active:",
        tipTemplate = xmlElementToString(<html><b>Total Active Stages Count</b> => %s</html>)
    )

    val totalWaitingLb = VisorHeaderLabel(
        name = "Total Waiting:",
        tipTemplate = xmlElementToString(<html><b>Total Waiting Stages Count</b> => %s</html>)
    )

    val totalExecutedLb = VisorHeaderLabel(
        name = "Total Executed:",
        tipTemplate = xmlElementToString(<html><b>Total Executed Stages Count</b> => %s</html>)
    )

    val totalFailuresLb = VisorHeaderLabel(
        name = "Total Failures:",
        tipTemplate = xmlElementToString(<html><b>Total Failures Count</b> => %s</html>)
    )

    /** Banner panel with totals and tab buttons. */
    private[this] val banner = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]20[][]20[][]push", "[]2[top]")
        .add(new JLabel(VisorImages.icon48("rocket")), "spany 2, top")
        .add(totalStreamersLb.nameLabel)
        .add(totalStreamersLb)
        .add(totalActiveLb.nameLabel)
        .add(totalActiveLb)
        .add(totalExecutedLb.nameLabel)
        .add(totalExecutedLb)
        .add(totalStagesLb.nameLabel)
        .add(totalStagesLb)
        .add(totalWaitingLb.nameLabel)
        .add(totalWaitingLb)
        .add(totalFailuresLb.nameLabel)
        .add(totalFailuresLb)
        .add(VisorMigLayoutHelper(new JPanel(), "ins 0", "[]5[]")
        .add(VisorButton(dockingAction))
        .add(VisorButton(refreshAction))
        .container, "east")
        .container

    /** Stages panel. */
    private[this] val stagesPnl = new VisorStreamersStagesPanel("Stages:")

    /** Streamers panel. */
    private[this] val streamersPnl = new VisorStreamersPanel("Streamers:")

    /** Additional streamer panel. */
    private[this] val streamersStagesPnl =
        VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[fill,grow]", "[fill,grow]10[fill,grow]")
            .add(streamersPnl)
            .add(stagesPnl)
            .container

    /** Nodes panel. */
    private[this] val nodesPnl = new VisorStreamersNodesPanel(n => {
        val streamers = VisorGuiModel.cindy.streamers.getOrElse(n.id, Seq.empty)

        streamers.nonEmpty && (nodesOnTop || streamersPnl.selStreamers.intersect(streamers.map(_.name)).nonEmpty)
    })

    /** Charts panel. */
    private[this] val chartsPnl = new VisorStreamersChartsPanel(nodesPnl, owner)

    /** Action that swaps nodes and streamers panels. */
    private[this] val switchAct = VisorAction(
        name = "Switch",
        tooltip = xmlElementToString(<html><b>Swaps</b> Nodes And Streamers Panels</html>),
        icon = "sort_up_down.png",
        body = (_: ActionEvent) => switch()
    )

    /** Button for the switch action. */
    private[this] val switchBtn = VisorButton(switchAct)

    // Bind driven panels to streamers selection.
    streamersPnl.drivenPanels(chartsPnl, stagesPnl, nodesPnl)

    // Register visor model listeners.
    VisorGuiModel.cindy.register(this, TOP, _ => updateLabels())

    // Update labels with model values.
    updateLabels()

    // Add all components to the tab.
    resetComponents()

    /**
     * Update labels with model values.
     */
    private[this] def updateLabels() {
        val streamers = VisorGuiModel.cindy.streamers

        val totalStreamers = streamers.values.flatten.map(_.name).toSeq.distinct.size

        val totalStages = streamers.values.flatten.groupBy(_.name).map(t => t._2.head.stages.size).sum

        val totalActive = streamers.values.flatten.map(_.metrics.active).sum

        val totalWaiting = streamers.values.flatten.map(_.metrics.waiting).sum

        val totalExecuted = streamers.values.flatten.map(_.stages).flatten.map(_.metrics.executed).sum

        val totalFailures = streamers.values.flatten.map(_.stages).flatten.map(_.metrics.failures).sum

        eventQueue {
            totalStreamersLb.setNumber(totalStreamers)
            totalStagesLb.setNumber(totalStages)
            totalActiveLb.setNumber(totalActive)
            totalWaitingLb.setNumber(totalWaiting)
            totalExecutedLb.setNumber(totalExecuted)
            totalFailuresLb.setNumber(totalFailures)

            label.setEnabled(totalStreamers > 0)
        }
    }

    /**
     * Swaps nodes and streamers panels.
     */
    private[this] def switch() {
        nodesOnTop = !nodesOnTop

        streamersPnl.tbl.clearSelection()
        stagesPnl.tbl.clearSelection()

        nodesPnl.onSwitch(nodesOnTop)

        if (nodesOnTop)
            nodesPnl.addListener(streamersPnl)
        else
            nodesPnl.removeListener(streamersPnl)

        resetComponents()

        revalidate()
        repaint()
    }

    /**
     * Add all components to the tab.
     */
    private[this] def resetComponents() {
        removeAll()

        VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[]15[]15[]")
            .add(banner)
            .add(chartsPnl)
            .add(if (nodesOnTop) nodesPnl -> "h 135:140:160" else streamersStagesPnl -> "h 270:300:330")
            .add(switchBtn, "w pref!")
            .add(if (nodesOnTop) streamersStagesPnl -> "h 270:300:330" else nodesPnl -> "h 135:140:160")
    }
}
