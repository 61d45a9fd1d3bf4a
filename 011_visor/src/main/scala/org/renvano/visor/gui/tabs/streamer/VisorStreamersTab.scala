package org.renvano.visor.gui.tabs.streamer

import org.renvano.grid.kernal.visor.cmd.VisorTaskUtils._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorMasterDetailSplitPanel, VisorMasterWrappedPanel, VisorHeaderLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.tabs.{VisorDockableTab, VisorTabComponent}
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils._

import scala.collection.JavaConversions._
import java.util.UUID
import javax.swing.JTabbedPane
import org.renvano.visor.gui.common.VisorStyledLabel

/**
 * Streamers dashboard.
 */
object VisorStreamersTab extends Serializable {
    /** Name of Streamer tab. */
    final val NAME = "Streamer"

    /** Icon for Streamer tab. */
    final val ICON = "rocket"

    /** Streamer tab tooltip. */
    final val TOOLTIP = <html><b>Streaming</b> Dashboard</html>
 }

/**
 * Streamer tab content.
 *
 * @param owner Enclosing tabbed container.
 */
final class VisorStreamersTab(override val owner: JTabbedPane) extends VisorDockableTab {
    @impl val name = VisorStreamersTab.NAME

    @impl val label = VisorTabComponent(this, "Streaming", VisorStreamersTab.ICON)

    @impl val tooltip = VisorStreamersTab.TOOLTIP

    @impl val prefName = "tabs.streamer"

    override def historyName = Some("Streamer")

    /**
     * Releases panels and unregisters from model when tab is closed.
     */
    @impl def onClosed() {
        streamersPnl.cleanup()
        stagesPnl.cleanup()
        nodesPnl.cleanup()

        VisorGuiModel.cindy.unregister(this)
    }

    /** Number of streamers. */
    val totalStreamersLb = VisorHeaderLabel(
        "Total Streamers:",
        <html><b>Total Streamers Count</b> => %s</html>
    )

    /** Number of stages. */
    val totalStagesLb = VisorHeaderLabel(
        "Total Stages:",
        <html><b>Total Stages Count</b> => %s</html>
    )

    /** Number of active stages. */
    val totalActiveLb = VisorHeaderLabel(
        "Total Active:",
        <html><b>Total Active Stages Count</b> => %s</html>
    )

    /** Number of waiting stages. */
    val totalWaitingLb = VisorHeaderLabel(
        "Total Waiting:",
        <html><b>Total Waiting Stages Count</b> => %s</html>
    )

    /** Number of executed stages. */
    val totalExecutedLb = VisorHeaderLabel(
        "Total Executed:",
        <html><b>Total Executed Stages Count</b> => %s</html>
    )

    /** Number of failures. */
    val totalFailuresLb = VisorHeaderLabel(
        "Total Failures:",
        <html><b>Total Failures Count</b> => %s</html>
    )

    /** Streamer stages panel. */
    private[this] val stagesPnl = new VisorStreamersStagesPanel("Stages:")

    /** Streamers panel. */
    private[this] val streamersPnl = new VisorStreamersPanel("Streamers:", stagesPnl)

    /** Streamers and  stages panel. */
    private[this] val streamersStagesPnl = new VisorMasterWrappedPanel[UUID, String](streamersPnl, stagesPnl)

    /** Nodes panel. */
    private[this] val nodesPnl = new VisorStreamersNodesPanel()

    /** Streamer charts panel. */
    private[this] val chartsPnl = new VisorStreamersChartsPanel(nodesPnl, streamersPnl, owner, prefName)

    // Create tab content.
    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[30%,fill,grow]10[70%,fill,grow]")
        .add(VisorMigLayoutHelper("ins 0, wrap", "[]15[][]20[][]20[][]push", "[]2[top]")
            .add(VisorStyledLabel(VisorImages.icon48("rocket")), "spany 2, top")
            .addNamed(totalStreamersLb)
            .addNamed(totalActiveLb)
            .addNamed(totalExecutedLb)
            .addNamed(totalStagesLb)
            .addNamed(totalWaitingLb)
            .addNamed(totalFailuresLb)
            .add(tabActionsButtons, "east")
            .container)
        .add(chartsPnl)
        .add(new VisorMasterDetailSplitPanel[UUID, String](streamersStagesPnl, 251, nodesPnl, 121,
            <html><b>Swaps</b> Nodes And Streamers Panels</html>).container
        )

    // Update tab content.
    updateTabAsync()

    // Subscribe to topology updates.
    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, (_) => updateTabAsync())

    /**
     * Updates tab content.
     */
    @impl protected def updateTab() {
        val streamers = VisorGuiModel.cindy.streamers.values.flatten

        if (streamers.nonEmpty) {
            chartsPnl.updateChartsAsync()

            val totalStreamers = streamers.map(s => escapeName(s.name)).toSeq.distinct.size

            val totalStages = streamers.groupBy(s => escapeName(s.name)).map(_._2.head.stages.size()).sum

            val totalActive = streamers.map(_.metrics.active).sum
            val totalWaiting = streamers.map(_.metrics.waiting).sum
            val totalExecuted = streamers.map(_.stages).flatten.map(_.executed).sum
            val totalFailures = streamers.map(_.stages).flatten.map(_.failures).sum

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
                totalStreamersLb.na()
                totalStagesLb.na()
                totalActiveLb.na()
                totalWaitingLb.na()
                totalExecutedLb.na()
                totalFailuresLb.na()

                label.setEnabled(false)

                chartsPnl.clear()
            }
        }

        eventQueue {
            chartsPnl.headersActive(streamers.nonEmpty)
        }
    }

    override protected def internalFocusDefaultActiveControl() {
        streamersPnl.focusDefaultActiveComponent()
    }
}
