/*
 * Computes four evenly spaced number ticks for a chart axis whose default range is 0 to 1. The
 * last tick always falls exactly on the visible maximum.
 */
package org.renvano.visor.gui.charts.axis

import com.jidesoft.chart.axis.Tick
import com.jidesoft.range.Range
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorFormat

/**
 * Axis with float numbers ticks.
 */
class VisorFloatNumberChartAxis extends VisorAxis(VisorFloatNumberChartAxis.DFLT_MIN, VisorFloatNumberChartAxis.DFLT_MAX) {
    @impl protected def createTickCalculator: VisorTickCalculator = new VisorTickCalculator {
        @impl def calculateTicks(r: Range[Double]): Array[Tick] = {
            val min = r.minimum
            val max = r.maximum

            assert(max >= min)

            // For a maximum of 1 or below, the fixed ticks 0.2, 0.4, 0.6 and 0.8 are used.
            if (max <= 1) {
                VisorFloatNumberChartAxis.DEFAULT_TICKS
            }
            else {
                // Ticks sit at quarter points of max and ignore min. For example, max 2.0 gives
                // ticks at 0.5, 1.0, 1.5 and 2.0.
                val tickSz = max / 4.0

                (1 to 4).map(idx => VisorFloatNumberChartAxis.tick(idx * tickSz)).toArray
            }
        }
    }
}

object VisorFloatNumberChartAxis {
    /**
     * Helper method to create tick.
     *
     * @param n Tick number.
     */
    private def tick(n: Double): Tick = new Tick(n, VisorFormat.number(n))

    private final val DFLT_MIN = 0.0
    private final val DFLT_MAX = 1.0

    private final val DEFAULT_TICKS = Array(tick(0.2), tick(0.4), tick(0.6), tick(0.8))
}
