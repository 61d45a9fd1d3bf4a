package org.renvano.visor.gui.charts.axis

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.{MEGABYTES, VisorFormat, VisorMemoryUnit}

import com.jidesoft.chart.axis.Tick
import com.jidesoft.range.Range
import math._

/**
 * Control axis configured for memory values measured in megabytes.
 */
class VisorMbChartAxis extends VisorAxis(VisorMbChartAxis.DFLT_MIN, VisorMbChartAxis.DFLT_MAX) {
    /**
     * @return Calculator that works with memory values measured in megabytes.
     */
    @impl override protected def createTickCalculator: VisorTickCalculator = {
        new VisorTickCalculator {
            /**
             * Calculate the ticks.
             *
             * @param r Range for major tick calculation (used to determine scale).
             * @return Array contains tick value and tick label.
             */
            @impl def calculateTicks(r: Range[Long]): Array[Tick] = {
                // Only max sets the ticks; min must not exceed it, but ticks always start one step
                // above zero.
                val min = r.minimum()
                val max = r.maximum()

                assert(max >= min)

                // For maximum <= 1 we cannot do better than default.
                if (max <= 1.0)
                    VisorMbChartAxis.DEFAULT_TICKS
                else {
                    // Aim for about four ticks; integer division truncates, so max 10 gives 2.
                    val tickSz = max / 4L

                    val u = VisorFormat.memoryUnits(tickSz)

                    // Round up to a whole number of display units, so 2.3 units becomes 3.
                    val adjustedTickSz = ceil(u.toUnits(tickSz)).toInt

                    // Snap to the first MAJOR_TICKS entry at least that large, else keep the
                    // rounded size, then convert back to bytes; the tick count is max divided by
                    // this step, so no tick exceeds max.
                    val majorTickSz = u.toBytes(
                        VisorChartDefaults.MAJOR_TICKS
                            .find(_ >= adjustedTickSz) match {
                            case Some(sz) => sz
                            case None => adjustedTickSz
                        })

                    (1L to max / majorTickSz).map(i => VisorMbChartAxis.tick(i * majorTickSz, u)).toArray
                }
            }
        }
    }
}

/**
 * Control axis configured for memory values measured in megabytes.
 */
object VisorMbChartAxis {
    /** Default axis min bound. */
    private final val DFLT_MIN: Double = 0.0

    /** Default axis max bound. */
    private final val DFLT_MAX: Double = MEGABYTES.toBytes(80L)

    /** Default ticks. */
    private final val DEFAULT_TICKS = Array(
        tick(MEGABYTES.toBytes(25L), MEGABYTES),
        tick(MEGABYTES.toBytes(50L), MEGABYTES),
        tick(MEGABYTES.toBytes(75L), MEGABYTES)
    )

    /**
     * Creates tick with value `m` expressed in `u`.
     *
     * @param m Tick value in bytes.
     * @param u Units to show.
     */
    private def tick(m: Long, u: VisorMemoryUnit): Tick = {
        // The tick position stays in bytes; only its label is shown in u.
        new Tick(m, VisorFormat.memory(m, u, 0))
    }
}
