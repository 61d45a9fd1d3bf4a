package org.renvano.visor.gui.tabs.streamer

import org.renvano.visor.gui.common.{VisorMasterDetailSplitPanel, VisorMasterWrappedPanel}
import org.renvano.visor.gui.model.data.VisorUpdateSource
import org.renvano.visor.gui.tabs.{VisorTabComponent, VisorDockableTab}

import java.util.UUID

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.{VisorHeaderLabel, VisorStyledLabel}
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import javax.swing.{JPanel, JTabbedPane}

/**
 * Streamer dashboard.
 */
object VisorStreamersTab extends Serializable {
    /** Tab name. */
    final val NAME = "Streamer"

    /** Tab icon. */
    final val ICON = "rocket"

    /** Tab tooltip. */
    final val TOOLTIP = <html><b>Streaming</b> Dashboard</html>
}

/**
 * Streamers dashboard panel.
 *
 * @param owner Parent tabbed pane.
 */
final class VisorStreamersTab(override val owner: JTabbedPane) extends VisorDockableTab {
    /** Tab name.  */
    @impl val name = VisorStreamersTab.NAME

    /** Tab label with rounded panel icon. */
    @impl val label = new VisorTabComponent(this, "Streaming", "rocket", close = true)

    /** Tab tooltip. */
    @impl val tooltip = VisorGuiUtils.xmlElementToString(VisorStreamersTab.TOOLTIP)

    /** Preferences node for command history and others tabs settings.  */
    @impl val prefName = "tabs.streamer"

    /** Get history preference name if need save history, `None` otherwise. */
    override def historyName = Some("Streamer")

    /**
     * Dispose tab.
     */
    @impl def onClosed() {
        streamersPnl.cleanup()
        stagesPnl.cleanup()
        nodesPnl.cleanup()

        VisorGuiModel.cindy.unregister(this)
    }

    val totalStreamersLb = VisorHeaderLabel("Total Streamers:",
        VisorGuiUtils.xmlElementToString(
            <html><b>Total Streamers Count</b> => %s</html>
        )
    )

    val totalStagesLb = VisorHeaderLabel("Total Stages:",
        VisorGuiUtils.xmlElementToString(
            <html><b>Total Stages Count</b> => %s</html>
        )
    )

    val totalActiveLb = VisorHeaderLabel("Total Active:",
        VisorGuiUtils.xmlElementToString(
            <html><b>Total Active Stages Count</b> => %s</html>
        )
    )

    val totalWaitingLb = VisorHeaderLabel("Total Waiting:",
        VisorGuiUtils.xmlElementToString(
            <html><b>Total Waiting Stages Count</b> => %s</html>
        )
    )

    val totalExecutedLb = VisorHeaderLabel("Total Executed:",
        VisorGuiUtils.xmlElementToString(
            <html><b>Total Executed Stages Count</b> => %s</html>
        )
    )

    val totalFailuresLb = VisorHeaderLabel("Total Failures:",
        VisorGuiUtils.xmlElementToString(
            <html><b>Total Failures Count</b> => %s</html>
        )
    )

    /** Streamers stages panel. */
    private[this] val stagesPnl = new VisorStreamersStagesPanel("Stages:")

    /** Streamers  panel. */
    private[this] val streamersPnl = new VisorStreamersPanel("Streamers:", stagesPnl)

    /** Streamers and stages panel. */
    private[this] val streamersStagesPnl = new VisorMasterWrappedPanel[UUID, String](streamersPnl, stagesPnl)

    /** Nodes panel. */
    private[this] val nodesPnl = new VisorStreamersNodesPanel

    /** Charts panel. */
    private[this] val chartsPnl = new VisorStreamersChartsPanel(nodesPnl, owner, prefName)
    
    streamersPnl.subscribeCharts(chartsPnl)

    VisorMigLayoutHelper(this, "ins 5, wrap", "[fill,grow]", "[]5[30%,fill,grow]10[70%,fill,grow]")
        .add(
            VisorMigLayoutHelper(new JPanel(), "ins 0, wrap", "[]15[][]20[][]20[][]push", "[]2[top]")
                .add(VisorStyledLabel(VisorImages.icon48("rocket")), "spany 2, top")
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
                .add(tabActionsButtons, "east")
                .container
        )
        .add(chartsPnl)
        .add(
            new VisorMasterDetailSplitPanel(
                streamersStagesPnl,
                251,
                nodesPnl,
                121,
                VisorGuiUtils.xmlElementToString(
                    <html><b>Swaps</b> Nodes And Streamers Panels</html>
                )
            ).container
        )

    updateTabAsync() // First async call for fast initializing of components.

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOPOLOGY, _ => updateTabAsync())

    /**
     * Update streamers stages tab content.
     */
    @impl protected def updateTab() {
        val streamers = VisorGuiModel.cindy.streamers.values.flatten

        if (streamers.nonEmpty) {
            chartsPnl.updateChartsAsync()

            // Update totals.
            val totalStreamers = streamers.map(_.name).toSeq.distinct.size
            val totalStages = streamers.groupBy(_.name).map(_._2.head.stages.size).sum

            val totalActive = streamers.map(_.metrics.active).sum
            val totalWaiting = streamers.map(_.metrics.waiting).sum

            val totalExecuted = streamers.map(_.stages).flatten.map(_.metrics.executed).sum
            val totalFailures = streamers.map(_.stages).flatten.map(_.metrics.failures).sum

            VisorGuiUtils.eventQueue {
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
            VisorGuiUtils.eventQueue {
                Seq(totalStreamersLb, totalStagesLb, totalActiveLb, totalWaitingLb, totalExecutedLb, totalFailuresLb)
                    .foreach(_.setString("n/a"))
                label.setEnabled(false)
                chartsPnl.clear()
            }
        }
    }

    /**
     * Focuses default component in tab.
     */
    override protected def internalFocusDefaultActiveControl() {
        streamersPnl.focusDefaultActiveComponent()
    }
}
