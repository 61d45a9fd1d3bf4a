package org.renvano.visor.gui.charts.axis

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui._

import com.jidesoft.chart.axis.Tick
import com.jidesoft.range.Range
import math._

/**
 * Control axis configured for large integer values.
 */
class VisorNumberChartAxis extends VisorAxis(VisorNumberChartAxis.DFLT_MIN, VisorNumberChartAxis.DFLT_MAX) {
    /**
     * @return Calculator that works large integer values.
     */
    @impl override protected def createTickCalculator: VisorTickCalculator = {
        new VisorTickCalculator {
            /**
             * Calculate the ticks for large integer values.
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

                // For maximum <= 10 we cannot do better than default.
                if (max <= 10L)
                    VisorNumberChartAxis.DEFAULT_TICKS
                else {
                    // This rounds up, unlike the memory axis, so max 11 gives 3 rather than 2.
                    val tickSz = ceil(max / 4.0).toLong

                    val u = VisorFormat.numberUnits(tickSz)

                    // Expressed as a whole count of units u.
                    val adjustedTickSz = u.toUnits(tickSz).toLong

                    // Snap to the first MAJOR_TICKS entry not below that count, else keep it, then
                    // convert back to a plain number; no tick exceeds max.
                    val majorTickSz = u.toNumber(
                        VisorChartDefaults.MAJOR_TICKS.find(_ >= adjustedTickSz) match {
                            case Some(sz) => sz
                            case None => adjustedTickSz
                        })

                    (1L to max / majorTickSz).map(i => VisorNumberChartAxis.tick(i * majorTickSz, u)).toArray
                }
            }
        }
    }
}

/**
 * Companion object.
 */
object VisorNumberChartAxis {
    /** Default axis min bound. */
    private final val DFLT_MIN: Int = 0

    /** Default axis max bound. */
    private final val DFLT_MAX: Int = 10

    /** Default ticks. */
    private final val DEFAULT_TICKS = Array(
        tick(2L, HUNDREDS),
        tick(4L, HUNDREDS),
        tick(6L, HUNDREDS),
        tick(8L, HUNDREDS)
    )

    /**
     * Creates tick with value `n` expressed in `u`.
     *
     * @param n Tick value.
     * @param u Units to show.
     */
    private def tick(n: Long, u: VisorNumberUnit): Tick = {
        // The tick position stays the raw value; only its label is shown in u.
        new Tick(n, VisorFormat.bigNumber(n, u, 0))
    }
}
