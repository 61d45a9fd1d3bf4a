package org.renvano.visor.gui.tabs.node

import java.util.UUID
import javax.swing.JPanel
import org.renvano.visor.gui.common.VisorValueLabel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Visor node metrics panel.
 */
class VisorNodeMetricsPanel(nid: UUID) extends JPanel {
    private[this] val curExJobsLb = VisorValueLabel(
        name = "Exec Jobs:",
        tipTemplate = <html>Number Of Jobs <b>Being Executed</b> => %s</html>
    )

    private[this] val curExTimeLb = VisorValueLabel(
        name = "Exec Time:",
        tipTemplate = <html>Longest <b>Time A Current Job</b> Has Been Executing For => %s</html>,
        align = 0
    )

    private[this] val maxExTimeLb = VisorValueLabel(
        name = "Max Exec Time:",
        tipTemplate = <html>Time It Took To Execute The <b>Longest Job On The Node</b> => %s</html>,
        align = 0
    )

    private[this] val curThreadsLb = VisorValueLabel(
        name = "Threads:",
        tipTemplate = <html><b>Current Number Of</b> Live Threads Including Both Daemon And Non-Daemon Threads => %s</html>
    )

    private[this] val curWaitJobsLb = VisorValueLabel(
        name = "Wait Jobs:",
        tipTemplate = <html>Number Of <b>Waiting Jobs</b> => %s</html>
    )

    private[this] val curWaitTimeLb = VisorValueLabel(
        name = "Wait Time:",
        tipTemplate = <html>Current Time An <b>Oldest Job Has Spent Waiting</b> To Be Executed => %s</html>,
        align = 0
    )

    private[this] val upTimeLb = VisorValueLabel(
        name = "Node Up Time:",
        tipTemplate = <html>Node <b>Up Time</b> => %s</html>,
        align = 0
    )

    private[this] val maxThreadsLb = VisorValueLabel(
        name = "Max Threads:",
        tipTemplate = <html><b>Maximum Live Thread Number</b> Since The JVM Started Or Peak Was Reset => %s</html>
    )

    VisorMigLayoutHelper(
        this,
        "ins 0, wrap",
        "2[right][fill,60!]15[right][fill,105!]15[right][fill,105!]15[right][fill,60!]2",
        "4[]9[]"
    )
        .setBorder(VisorTheme.titledBorder("Node Metrics"))
        .add(curExJobsLb.nameLabel)
        .add(curExJobsLb)
        .add(curExTimeLb.nameLabel)
        .add(curExTimeLb)
        .add(maxExTimeLb.nameLabel)
        .add(maxExTimeLb)
        .add(curThreadsLb.nameLabel)
        .add(curThreadsLb)
        .add(curWaitJobsLb.nameLabel)
        .add(curWaitJobsLb)
        .add(curWaitTimeLb.nameLabel)
        .add(curWaitTimeLb)
        .add(upTimeLb.nameLabel)
        .add(upTimeLb)
        .add(maxThreadsLb.nameLabel)
        .add(maxThreadsLb)

    /**
     * Updates visual representation of the node metrics.
     */
    def updatePanelAsync() {
        VisorGuiUtils.spawn {
            val node = VisorGuiModel.cindy.nodes.find(_.id == nid)

            VisorGuiUtils.eventQueue {
                node match {
                    case None =>
                        curExJobsLb.setString("n/a")
                        curExTimeLb.setString("n/a")
                        upTimeLb.setString("n/a")

                        curWaitJobsLb.setString("n/a")
                        curWaitTimeLb.setString("n/a")

                        maxExTimeLb.setString("n/a")

                        curThreadsLb.setString("n/a")
                        maxThreadsLb.setString("n/a")

                    case Some(n) =>
                        val m = n.metrics

                        curExJobsLb.setNumber(m.curActiveJobs)
                        curExTimeLb.setString(VisorFormat.hmssSmartSpan(m.curJobExecuteTime))

                        upTimeLb.setString(VisorFormat.hmsSpan(n.upTime))

                        maxExTimeLb.setString(VisorFormat.hmssSmartSpan(m.maxJobExecuteTime))

                        curWaitJobsLb.setNumber(m.curWaitingJobs)
                        curWaitTimeLb.setString(VisorFormat.hmssSmartSpan(m.curJobWaitTime))

                        curThreadsLb.setNumber(m.curThreadCount)
                        maxThreadsLb.setNumber(m.maxThreadCount)
                }
            }
        }
    }
}
