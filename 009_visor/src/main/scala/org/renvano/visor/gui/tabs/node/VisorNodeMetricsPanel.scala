/*
 * Swing panel that shows live metrics for the node with id nid as eight name/value label pairs in
 * a titled four-pair-wide grid. The constructor lays out the labels, fills them once through
 * update, then registers with cindy for TOP updates. Each update is scheduled through eventQueue,
 * so label changes are made on the Swing event thread. update looks the node up again in
 * cindy.nodes on every call, so a node that disappears switches all labels to "n/a". The owner
 * must call cleanup when the panel is discarded, or the registration stays live and update keeps
 * running.
 */
package org.renvano.visor.gui.tabs.node

import java.util.UUID
import javax.swing.JPanel
import org.renvano.visor.gui.common.VisorValueLabel
import org.renvano.visor.gui.model.VisorUpdateSource
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.VisorFormat._

/**
 * Controller for metrics panel of node.
 */
class VisorNodeMetricsPanel(nid: UUID) extends JPanel {
    /**
     * Each label pairs a short name, added to the layout through nameLabel, with an HTML
     * description. Labels built without a trailing 0 receive counts through setNumber, while those
     * built with 0 receive formatted time spans through setString.
     */
    private[this] val curExJobsLb = new VisorValueLabel(
        "Exec Jobs:", "<html>Number Of Jobs <b>Being Executed</b></html>")

    private[this] val curExTimeLb = new VisorValueLabel(
        "Exec Time:", "<html>Longest <b>Time A Current Job</b> Has Been Executing For</html>", 0)

    private[this] val maxExTimeLb = new VisorValueLabel(
        "Max Exec Time:", "<html>Time It Took To Execute The <b>Longest Job On The Node</b></html>", 0)

    private[this] val curThreadsLb = new VisorValueLabel(
        "Threads:", "<html>Total Number Of <b>Started Threads</b></html>")

    private[this] val curWaitJobsLb = new VisorValueLabel(
        "Wait Jobs:", "<html>Number Of <b>Waiting Jobs</b></html>")

    private[this] val curWaitTimeLb = new VisorValueLabel(
        "Wait Time:", "<html>Current Time An <b>Oldest Job Has Spent Waiting</b> To Be Executed</html>", 0)

    private[this] val upTimeLb = new VisorValueLabel(
        "Node Up Time:", "<html>Node <b>Up Time</b></html>", 0)

    private[this] val maxThreadsLb = new VisorValueLabel(
        "Max Threads:", "<html><b>Maximum Live Thread Number</b> Since The JVM Started Or Peak Was Reset</html>")

    /**
     * Update node metrics panel UI components.
     */
    private[this] def update() {cindy.nodes.filter(_.id == nid).headOption match {
        // No node in cindy.nodes has an id equal to nid, so every label is reset to "n/a"
        // rather than keeping stale values.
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
            // The metrics are read once into m, so all labels in one pass show values from the
            // same snapshot.
            val m = node.metrics

            curExJobsLb.setNumber(m.curActiveJobs)
            // Job execute and wait times use hmssSmartSpan, while node up time uses hmsSpan.
            curExTimeLb.setString(hmssSmartSpan(m.curJobExecuteTime))
            upTimeLb.setString(hmsSpan(node.upTime))

            maxExTimeLb.setString(hmssSmartSpan(m.maxJobExecuteTime))

            curWaitJobsLb.setNumber(m.curWaitingJobs)
            curWaitTimeLb.setString(hmssSmartSpan(m.curJobWaitTime))

            curThreadsLb.setNumber(m.curThreadCount)
            maxThreadsLb.setNumber(m.maxThreadCount)
    }}

    /**
     * Undoes the registration made at the end of the constructor, so update stops being scheduled
     * for this panel.
     */
    def cleanup() {
        // Stop listening to model updates.
        cindy.unregister(this)
    }

    // *-----------------------*
    // | Current Node Metrics. |
    // *-----------------------*

    VisorMigLayoutHelper(this, "ins 0 20 0 0, wrap", "[][fill,60!]15[][fill,110!]15[][fill,110!]15[][fill,60!]")
        .setBorder(titledBorder("Node Metrics"))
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

    // Update node metrics panel.
    update()

    // Register listener.
    cindy.register(this, VisorUpdateSource.TOP, _ => eventQueue(update()))
}
