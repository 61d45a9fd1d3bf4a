package org.renvano.visor.gui.charts.axis

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.VisorFormat

import com.jidesoft.chart.axis.Tick
import com.jidesoft.range.Range
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit._

/**
 * Control axis configured for time values measured in milliseconds.
 */
class VisorMsChartAxis extends VisorAxis(VisorMsChartAxis.DFLT_MIN, VisorMsChartAxis.DFLT_MAX) {
    /**
     * @return Calculator that works with time values measured in milliseconds.
     */
    @impl override protected def createTickCalculator: VisorTickCalculator = {
        new VisorTickCalculator {
            /**
             * Calculate the ticks for time values measured in milliseconds.
             *
             * @param r Range for major tick calculation (used to determine scale).
             * @return Array contains tick value and tick label.
             */
            @impl def calculateTicks(r: Range[Double]): Array[Tick] = {
                // Only max sets the ticks; min must not exceed it, but ticks always start one step
                // above zero.
                val min = r.minimum().toLong
                val max = r.maximum().toLong

                assert(max >= min)

                // For maximum <= 4 we cannot do better than default.
                if (max <= 4L)
                    // With max at most 4, a quarter of it is at most 1 ms, so fixed 1 to 4 ms
                    // ticks are used instead.
                    VisorMsChartAxis.DEFAULT_TICKS
                else {
                    val tickSz = max / 4L

                    val u = VisorFormat.timeUnits(tickSz)

                    // TimeUnit.convert truncates, so 1500 ms expressed in seconds gives 1.
                    val adjustedTickSz = u.convert(tickSz, MILLISECONDS)

                    // Snap to the first MAJOR_TICKS entry not below that count, else keep it, then
                    // go back to milliseconds; the tick count is max divided by this step, so no
                    // tick exceeds max.
                    val majorTickSz = u.toMillis(
                        VisorChartDefaults.MAJOR_TICKS.find(_ >= adjustedTickSz) match {
                            case Some(sz) => sz
                            case None => adjustedTickSz
                        })

                    (1L to max / majorTickSz).map(i => VisorMsChartAxis.tick(i * majorTickSz, u)).toArray
                }
            }
        }
    }
}

/**
 * Companion object.
 */
object VisorMsChartAxis {
    /** Default axis min bound. */
    private final val DFLT_MIN: Int = 0

    /** Default axis max bound. */
    private final val DFLT_MAX: Int = 5

    /** Default ticks. */
    private final val DEFAULT_TICKS = Array(
        tick(1L, MILLISECONDS),
        tick(2L, MILLISECONDS),
        tick(3L, MILLISECONDS),
        tick(4L, MILLISECONDS)
    )

    /**
     * Creates tick with value `t` expressed in `u`.
     *
     * @param t Tick value in milliseconds
     * @param u Units to show.
     */
    private def tick(t: Long, u: TimeUnit): Tick = {
        // The tick position stays in milliseconds; only its label is shown in u.
        new Tick(t, VisorFormat.time(t, u))
    }
}
