/*
 * Lays out millisecond chart ticks at a chosen time unit, starting from a 0 to 5 ms range. Maxima
 * of 4 ms or less get fixed 1 to 4 ms ticks.
 */
package org.renvano.visor.gui.charts.axis

import com.jidesoft.chart.axis.Tick
import com.jidesoft.range.Range
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui._

/**
 * Visor milliseconds chart axis.
 */
object VisorMsChartAxis {
    /** Minimum value. */
    private final val DFLT_MIN = 0

    /** Maximum value. */
    private final val DFLT_MAX = 5

    /** Default ticks to show when axis have no range. */
    private final val DEFAULT_TICKS =
        // These fixed ticks fit the default 5 ms maximum.
        Array[Tick](tick(1, MILLISECONDS), tick(2, MILLISECONDS), tick(3, MILLISECONDS), tick(4, MILLISECONDS))

    /**
     *
     * @param t Value in milliseconds.
     * @param u Time units.
     */
    private def tick(t: Long, u: TimeUnit) = new Tick(t, VisorFormat.time(t, u))
}

/**
 * Visor milliseconds chart axis.
 */
class VisorMsChartAxis
    extends VisorAxis(VisorMsChartAxis.DFLT_MIN, VisorMsChartAxis.DFLT_MAX) {
    /**
     * Factory method for creating new tick calculator.
     */
    @impl protected override def createTickCalculator: VisorTickCalculator = {
        new VisorTickCalculator() {
            @impl def calculateTicks(r: Range[Double]): Array[Tick] = {
                // min and max values can be negative, no ticks
                val min = r.minimum().toLong
                val max = r.maximum().toLong

                // The bounds are cut to whole milliseconds, and the range must not be inverted.
                assert(max >= min)

                if (max <= 4)
                    return VisorMsChartAxis.DEFAULT_TICKS

                // The target step is a quarter of the maximum, for example 5 ms for a 20 ms
                // maximum.
                val tickSz = max / 4

                val u = VisorFormat.timeUnits(tickSz)
                // TimeUnit.convert truncates, so a step that is not a whole number of the chosen
                // unit is rounded down, unlike the ceiling used for memory.
                val adjustedTickSz = u.convert(tickSz, MILLISECONDS)

                // The smallest preset not below the step wins, or the step itself if every preset
                // is smaller. It is turned back into milliseconds, and ticks fall at each multiple
                // up to the maximum.
                val majorTickSz = u.toMillis(
                    VisorChartDefaults.MAJOR_TICKS.find(_ >= adjustedTickSz) match {
                        case Some(t) => t
                        case None => adjustedTickSz
                    })

                (1L to (max / majorTickSz)).map(i => VisorMsChartAxis.tick(i * majorTickSz, u)).toArray
            }
        }
    }
}
