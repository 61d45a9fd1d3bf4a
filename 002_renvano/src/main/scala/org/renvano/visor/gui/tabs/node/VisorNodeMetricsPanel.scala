package org.renvano.visor.gui.tabs.node

import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import javax.swing.JPanel
import java.util.UUID
import org.renvano.visor.gui.common.VisorValueLabel
import org.renvano.visor.gui.model.{VisorUpdateSource, VisorGuiModel}

/**
 * Node metrics panel.
 */
class VisorNodeMetricsPanel(nid: UUID) extends JPanel {
    private[this] val curExJobsLb = VisorValueLabel(
        "Exec Jobs:",
        <html>Number Of Jobs <b>Being Executed</b> => %s</html>
    )

    private[this] val curExTimeLb = VisorValueLabel(
        "Exec Time:",
        <html>Longest <b>Time A Current Job</b> Has Been Executing For => %s</html>,
        0
    )

    private[this] val maxExTimeLb = VisorValueLabel(
        "Max Exec Time:",
        <html>Time It Took To Execute The <b>Longest Job On The Node</b> => %s</html>,
        0
    )

    private[this] val curThreadsLb = VisorValueLabel(
        "Threads:",
        <html>Total Number Of <b>Started Threads</b> => %s</html>
    )

    private[this] val curWaitJobsLb = VisorValueLabel(
        "Wait Jobs:",
        <html>Number Of <b>Waiting Jobs</b> => %s</html>
    )

    private[this] val curWaitTimeLb = VisorValueLabel(
        "Wait Time:",
        <html>Current Time An <b>Oldest Job Has Spent Waiting</b> To Be Executed => %s</html>,
        0
    )

    private[this] val upTimeLb = VisorValueLabel(
        "Node Up Time:",
        <html>Node <b>Up Time</b> => %s</html>,
        0
    )

    private[this] val maxThreadsLb = VisorValueLabel(
        "Max Threads:",
        <html><b>Maximum Live Thread Number</b> Since The JVM Started Or Peak Was Reset => %s</html>
    )

    VisorMigLayoutHelper(this, "ins 0, wrap", "2[][fill,60!]15[][fill,110!]15[][fill,110!]15[][fill,60!]2").
        setBorder(VisorTheme.titledBorder("Node Metrics")).
        add(curExJobsLb.nameLabel).
        add(curExJobsLb).
        add(curExTimeLb.nameLabel).
        add(curExTimeLb).
        add(maxExTimeLb.nameLabel).
        add(maxExTimeLb).
        add(curThreadsLb.nameLabel).
        add(curThreadsLb).
        add(curWaitJobsLb.nameLabel).
        add(curWaitJobsLb).
        add(curWaitTimeLb.nameLabel).
        add(curWaitTimeLb).
        add(upTimeLb.nameLabel).
        add(upTimeLb).
        add(maxThreadsLb.nameLabel).
        add(maxThreadsLb)

    update()

    VisorGuiModel.cindy.register(this, VisorUpdateSource.TOP, _ => eventQueue(update()))

    /**
     * Updates this panel with the data from the model.
     */
    private[this] def update() {
        VisorGuiModel.cindy.nodes.filter(_.id == nid).headOption match {
            case None =>
                curExJobsLb.setString("n/a")
                curExTimeLb.setString("n/a")
                upTimeLb.setString("n/a")
                curWaitJobsLb.setString("n/a")
                curWaitTimeLb.setString("n/a")
                maxExTimeLb.setString("n/a")
                curThreadsLb.setString("n/a")
                maxThreadsLb.setString("n/a")
            case Some(node) =>
                val m = node.metrics

                curExJobsLb.setNumber(m.curActiveJobs)
                curExTimeLb.setString(VisorFormat.hmssSmartSpan(m.curJobExecuteTime))
                upTimeLb.setString(VisorFormat.hmsSpan(node.upTime))
                maxExTimeLb.setString(VisorFormat.hmssSmartSpan(m.maxJobExecuteTime))
                curWaitJobsLb.setNumber(m.curWaitingJobs)
                curWaitTimeLb.setString(VisorFormat.hmssSmartSpan(m.curJobWaitTime))
                curThreadsLb.setNumber(m.curThreadCount)
                maxThreadsLb.setNumber(m.maxThreadCount)
        }
    }

    /**
     * Cleanups listeners.
     */
    def cleanup() {
        VisorGuiModel.cindy.unregister(this)
    }
}
