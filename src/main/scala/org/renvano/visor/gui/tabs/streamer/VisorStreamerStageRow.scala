/*
 * Sums one stage's metrics from several nodes into a single mutable row. Each call to add folds in
 * one node's values, and avg then divides the six time fields by a count. Call add for every node
 * before avg, because avg turns running totals into means.
 */
package org.renvano.visor.gui.tabs.streamer

import org.renvano.grid.kernal.visor.cmd.VisorTaskUtils._
import org.renvano.grid.kernal.visor.gui.dto.VisorStreamerStageMetrics
import org.renvano.visor._
import org.renvano.visor.gui.common.VisorSwingImplicits._

case class VisorStreamerStageRow(
    stageName: String,
    streamerName: String,
    var minTime: Long,
    var avgTime: Long,
    var maxTime: Long,
    var minWaitTime: Long,
    var avgWaitTime: Long,
    var maxWaitTime: Long,
    var executed: Long,
    var execsPerSec: Long,
    var failures: Int,
    var failuresPerSec: Int,
    var nodes: Int) {
    val escapedStreamerName = escapeName(streamerName)

    /**
      * Add given streamer metrics.
      *
      * @param st Metrics to add.
      */
    private[streamer] def add(st: VisorStreamerStageMetrics) {
        minTime += st.minExecutionTime
        avgTime += st.avgExecutionTime
        maxTime += st.maxExecutionTime
        minWaitTime += st.minWaitingTime
        avgWaitTime += st.avgWaitingTime
        maxWaitTime += st.maxWaitingTime

        executed += st.executed

        // A throughput of -1 from any node sticks: once either side is -1 the result stays -1, so
        // 5 plus -1 gives -1, not 4.
        execsPerSec = if (st.throughput == -1 || execsPerSec == -1) -1 else execsPerSec + st.throughput

        failures += st.failures

        failuresPerSec =
            if (st.failuresFrequency == -1 || failuresPerSec == -1) -1 else failuresPerSec + st.failuresFrequency

        // Only nodes that report the stage as executing are counted.
        if (st.executing)
            nodes += 1
    }

    /**
      * Calculate average of given streamer metrics.
      *
      * @param cnt Count.
      */
    private[streamer] def avg(cnt: Int) {
        // Long division truncates, so 7 / 2 gives 3. A cnt of zero throws ArithmeticException.
        minTime /= cnt
        avgTime /= cnt
        maxTime /= cnt

        minWaitTime /= cnt
        avgWaitTime /= cnt
        maxWaitTime /= cnt
    }
}
