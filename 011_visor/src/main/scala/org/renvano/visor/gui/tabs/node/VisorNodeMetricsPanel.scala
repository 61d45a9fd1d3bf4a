package org.renvano.visor.gui.tabs.node

import org.renvano.visor.gui._
import org.renvano.visor.gui.common._
import org.renvano.visor.gui.plaf.VisorTheme

import org.renvano.visor.gui.model.VisorGuiModel
import java.util.UUID
import javax.swing.JPanel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper

/**
 * ==Overview==
 * Visor node metrics content like job counts, job times and thread count.
 *
 * ==Usage==
 * To update content of this panel call `updatePanelAsync` method.
 */
class VisorNodeMetricsPanel(nid: UUID) extends JPanel {
    // Common node metrics.
    private[this] val curExJobsLb = VisorValueLabel("Exec Jobs:",
        <html>Number Of Jobs <b>Being Executed</b> => %s</html>)

    private[this] val curExTimeLb = VisorValueLabel("Exec Time:",
        <html>Longest <b>Time A Current Job</b> Has Been Executing For => %s</html>, 0)

    private[this] val maxExTimeLb = VisorValueLabel("Max Exec Time:",
        <html>Time It Took To Execute The <b>Longest Job On The Node</b> => %s</html>, 0)

    private[this] val curThreadsLb = VisorValueLabel("Threads:",
        <html><b>Current Number Of</b> Live Threads Including Both Daemon And Non-Daemon Threads => %s</html>)

    private[this] val curWaitJobsLb = VisorValueLabel("Wait Jobs:",
        <html>Number Of <b>Waiting Jobs</b> => %s</html>)

    private[this] val curWaitTimeLb = VisorValueLabel("Wait Time:",
        <html>Current Time An <b>Oldest Job Has Spent Waiting</b> To Be Executed => %s</html>, 0)

    private[this] val upTimeLb = VisorValueLabel("Node Up Time:",
        <html>Node <b>Up Time</b> => %s</html>, 0)

    private[this] val maxThreadsLb = VisorValueLabel("Max Threads:",
        <html><b>Maximum Live Thread Number</b> Since The JVM Started Or Peak Was Reset => %s</html>)

    VisorMigLayoutHelper(this, "ins 0, wrap",
        "2[right][fill,60!]15[right][fill,105!]15[right][fill,105!]15[right][fill,60!]2", "4[]9[]")
        .setBorder(VisorTheme.titledBorder("Node Metrics"))
        .addNamed(curExJobsLb)
        .addNamed(curExTimeLb)
        .addNamed(maxExTimeLb)
        .addNamed(curThreadsLb)
        .addNamed(curWaitJobsLb)
        .addNamed(curWaitTimeLb)
        .addNamed(upTimeLb)
        .addNamed(maxThreadsLb)

    /**
     * Fetches metrics of the node in background and updates this panel in the event queue.
     */
    def updatePanelAsync() {
        VisorGuiUtils.spawn("update-node-metrics", {
            val node = VisorGuiModel.cindy.nodes.find(_.id == nid)

            VisorGuiUtils.eventQueue {
                node match {
                    case None =>
                        curExJobsLb.na()
                        curExTimeLb.na()
                        upTimeLb.na()
                        curWaitJobsLb.na()
                        curWaitTimeLb.na()
                        maxExTimeLb.na()
                        curThreadsLb.na()
                        maxThreadsLb.na()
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
        })
    }
}
