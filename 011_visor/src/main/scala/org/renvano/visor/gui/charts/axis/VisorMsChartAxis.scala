/*
 * Computes time tick marks, measured in milliseconds, for a chart axis whose default range is 0 to
 * 5. It picks a step near a quarter of the visible maximum and labels every tick in one TimeUnit.
 * Both range bounds are truncated to whole milliseconds before use.
 */
package org.renvano.visor.gui.charts.axis

import java.util.concurrent.TimeUnit._
import java.util.concurrent.TimeUnit

import com.jidesoft.chart.axis.Tick
import com.jidesoft.range.Range
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui._

/**
 * Axis with time ticks marks.
 */
class VisorMsChartAxis extends VisorAxis(VisorMsChartAxis.DFLT_MIN, VisorMsChartAxis.DFLT_MAX) {
    @impl protected def createTickCalculator: VisorTickCalculator = new VisorTickCalculator {
        @impl def calculateTicks(r: Range[Double]): Array[Tick] = {
            val min = r.minimum.toLong
            val max = r.maximum.toLong

            assert(max >= min)

            // Up to 4 ms the axis shows fixed ticks at 1, 2, 3 and 4 ms.
            if (max <= 4) {
                VisorMsChartAxis.DEFAULT_TICKS
            }
            else {
                val tickSz = max / 4

                val u = VisorFormat.timeUnits(tickSz)

                // convert truncates, so the quarter step is rounded down in unit u, whereas the
                // memory axis rounds up.
                val adjustedTickSz = u.convert(tickSz, MILLISECONDS)

                // The step is lifted to the first MAJOR_TICKS entry that is at least as large and
                // turned back into milliseconds. The tick count max / majorTickSz uses integer
                // division, so no tick lies beyond max.
                val majorTickSz = u.toMillis {
                    VisorChartDefaults.MAJOR_TICKS.find(_ >= adjustedTickSz) match {
                        case Some(sz) => sz
                        case None => adjustedTickSz
                    }
                }

                (1L to max / majorTickSz).map(i => VisorMsChartAxis.tick(i * majorTickSz, u)).toArray
            }
        }
    }
}

/**
 * Companion object for VisorMsChartAxis.
 */
object VisorMsChartAxis {
    /**
     * Helper method to create tick.
     *
     * @param t Tick number.
     * @param u Time units.
     */
    private def tick(t: Long, u: TimeUnit): Tick = new Tick(t, VisorFormat.time(t, u))

    private final val DFLT_MIN = 0
    private final val DFLT_MAX = 5

    private final val DEFAULT_TICKS = Array(
        tick(1, MILLISECONDS),
        tick(2, MILLISECONDS),
        tick(3, MILLISECONDS),
        tick(4, MILLISECONDS)
    )
}
