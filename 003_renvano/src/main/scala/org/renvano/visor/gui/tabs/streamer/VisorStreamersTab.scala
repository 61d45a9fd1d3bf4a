package org.renvano.visor.gui.tabs.streamer

import javax.swing.{JPanel, JTabbedPane}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorAction
import org.renvano.visor.gui.common.VisorButton
import org.renvano.visor.gui.common.VisorHeaderLabel
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.data.VisorUpdateSource._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

final class VisorStreamersTab(override val owner: JTabbedPane) extends VisorDockableTab {
    /** Tab name. */
    @impl val name = "Streamer"

    /** Tab label. */
    @impl val label = new VisorTabComponent(this, "Streaming", "rocket", enable = true)

    /** Tab tool tip. */
    @impl val tooltip = xmlElementToString(VisorStreamersTab.TOOLTIP)

    /** Preferences name to keep selected tab info */
    @impl val prefName = "tabs.streamer"

    /** History name. */
    override def historyName = Some(VisorStreamersTab.NAME)

    /**
     * Close or cleanup tab resources.
     */
    @impl def onClosed() {
        nodesPnl.removeNodesSelectionListener(streamersPnl)

        streamersPnl.cleanup()
        stagesPnl.cleanup()
        nodesPnl.cleanup()

        VisorGuiModel.cindy.unregister(this)
    }

    /** Whether nodes panel is placed above streamers and stages panels. */
    @volatile private[this] var nodesOnTop = false

    val totalStreamersLb = VisorHeaderLabel("Total Streamers:",
        xmlElementToString(
            <html><b>Total Streamers Count</b> => %s</html>
        )
    )

    val totalStagesLb = VisorHeaderLabel("Total Stages:",
        xmlElementToString(
            <html><b>Total Stages Count</b> => %s</html>
        )
    )

    val totalActiveLb = VisorHeaderLabel("Total Active:",
        xmlElementToString(
            <html><b>Total Active Stages Count</b> => %s</html>
        )
    )

    val totalWaitingLb = VisorHeaderLabel("Total Waiting:",
        xmlElementToString(
            <html><b>Total Waiting Stages Count</b> => %s</html>
        )
    )

    val totalExecutedLb = VisorHeaderLabel("Total Executed:",
        xmlElementToString(
            <html><b>Total Executed Stages Count</b> => %s</html>
        )
    )

    val totalFailuresLb = VisorHeaderLabel("Total Failures:",
        xmlElementToString(
            <html><b>Total Failures Count</b> => %s</html>
        )
    )

    /** Header banner with totals. */
    private[this] val banner = VisorMigLayoutHelper(new JPanel, "ins 0, wrap", "[]15[][]20[][]20[][]push", "[]2[top]").
        add(VisorStyledLabel(VisorImages.icon48("rocket")), "spany 2, top").
        add(totalStreamersLb.nameLabel).add(totalStreamersLb).
        add(totalActiveLb.nameLabel).add(totalActiveLb).
        add(totalExecutedLb.nameLabel).add(totalExecutedLb).
        add(totalStagesLb.nameLabel).add(totalStagesLb).
        add(totalWaitingLb.nameLabel).add(totalWaitingLb).
        add(totalFailuresLb.nameLabel).add(totalFailuresLb).
        add(tabActionsButtons, "east").
        container.asInstanceOf[JPanel]

    /** Panel with stages. */
    private[this] val stagesPnl = new VisorStreamersStagesPanel("Stages:")

    /** Panel with streamers. */
    private[this] val streamersPnl = new VisorStreamersPanel("Streamers:", stagesPnl)

    private[this] val streamersStagesPnl = VisorMigLayoutHelper(new JPanel(), "ins 0, wrap",
        "[fill,grow]", "[fill,grow]10[fill,grow]").
        add(streamersPnl).
        add(stagesPnl).
        container.asInstanceOf[JPanel]

    /** Panel with grid topology. */
    private[this] val nodesPnl = new VisorStreamersNodesPanel(n => {
        val streamers = VisorGuiModel.cindy.streamers.getOrElse(n.id, Seq.empty)

        streamers.nonEmpty && (nodesOnTop || streamersPnl.selStreamers.intersect(streamers.map(_.name)).nonEmpty)
    })

    nodesPnl.addNodesSelectionListener(streamersPnl)

    streamersPnl.addListener(stagesPnl)
    streamersPnl.addListener(nodesPnl)

    /** Panel with charts. */
    private[this] val chartsPnl = new VisorStreamersChartsPanel(nodesPnl, owner, prefName)

    /**
     * Switch between nodes and streamers panels.
     */
    private[this] def switch() {
        nodesOnTop = !nodesOnTop

        streamersPnl.onToggleDriver()
        stagesPnl.tbl.clearSelection()
        nodesPnl.onSwitch(nodesOnTop)
        streamersPnl.nodesOnTop = nodesOnTop

        resetComponents()
        revalidate()
        repaint()
    }

    /**
     * Lays out panels in their current order.
     */
    private[this] def resetComponents() {
        removeAll()

        VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[fill,grow]10[]15[]15[]").
            add(banner).
            add(chartsPnl).
            add(if (nodesOnTop) (nodesPnl, "h 135:140:160") else (streamersStagesPnl, "h 270:300:330")).
            add(switchBtn, "w pref!").
            add(if (nodesOnTop) (streamersStagesPnl, "h 270:300:330") else (nodesPnl, "h 135:140:160"))
    }

    /** Action that swaps panels. */
    private[this] val switchAct = VisorAction("Switch", xmlElementToString(
        <html><b>Swaps</b> Nodes And Streamers Panels</html>),
        "sort_up_down", act = _ => switch()
    )

    private[this] val switchBtn = VisorButton(switchAct)

    streamersPnl.drivenPanels(chartsPnl, stagesPnl, nodesPnl)

    resetComponents()
    updateTabAsync()

    VisorGuiModel.cindy.register(this, TOPOLOGY, _ ⇒ updateTabAsync())

    /**
     * Updates tab's model.
     */
    @impl protected def updateTab() {
        val streamers = VisorGuiModel.cindy.streamers.values.flatten

        // Update UI components.
        if (streamers.nonEmpty) {
            chartsPnl.updateChartsAsync()

            val totalStreamers = streamers.map(_.name).toSeq.distinct.size
            val totalStages = streamers.groupBy(_.name).map(_._2.head.stages.size).sum
            val totalActive = streamers.map(_.metrics.active).sum
            val totalWaiting = streamers.map(_.metrics.waiting).sum
            val totalExecuted = streamers.map(_.stages).flatten.map(_.metrics.executed).sum
            val totalFailures = streamers.map(_.stages).flatten.map(_.metrics.failures).sum

            eventQueue {
                totalStreamersLb.setNumber(totalStreamers)
                totalStagesLb.setNumber(totalStages)
                totalActiveLb.setNumber(totalActive)
                totalWaitingLb.setNumber(totalWaiting)
                totalExecutedLb.setNumber(totalExecuted)
                totalFailuresLb.setNumber(totalFailures)

                label.setEnabled(true)
            }
        }
        else {
            eventQueue {
                totalStreamersLb.setString("n/a")
                totalStagesLb.setString("n/a")
                totalActiveLb.setString("n/a")
                totalWaitingLb.setString("n/a")
                totalExecutedLb.setString("n/a")
                totalFailuresLb.setString("n/a")

                label.setEnabled(false)

                chartsPnl.clear()
            }
        }
    }
}

/**
 * Companion object.
 */
object VisorStreamersTab {
    /** Tab name. */
    final val NAME = "Streamer"

    /** Tab icon. */
    final val ICON = "rocket"

    /** Tab tool tip. */
    final val TOOLTIP =
        <html><b>Streaming</b> Dashboard</html>
}
