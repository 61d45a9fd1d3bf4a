/*
 * Computes memory-size tick marks for a chart axis whose default range is 0 to 80 MB. It picks a
 * step near a quarter of the visible maximum and labels every tick in one memory unit. VisorAxis
 * installs the calculator built by createTickCalculator, and calculateTicks then gets the current
 * range. Both bounds are truncated to whole bytes first.
 */
package org.renvano.visor.gui.charts.axis

import com.jidesoft.chart.axis.Tick
import com.jidesoft.range.Range
import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui.{MEGABYTES, VisorFormat, VisorMemoryUnit}

/**
 * Axis with memory size tick marks.
 */
class VisorMbChartAxis extends VisorAxis(VisorMbChartAxis.DFLT_MIN, VisorMbChartAxis.DFLT_MAX) {
    @impl protected def createTickCalculator: VisorTickCalculator = new VisorTickCalculator {
        @impl def calculateTicks(r: Range[Double]): Array[Tick] = {
            val min = r.minimum.toLong
            val max = r.maximum.toLong

            assert(max >= min)

            // A maximum of one byte or less falls back to fixed ticks at 25, 50 and 75 MB.
            if (max <= 1) {
                VisorMbChartAxis.DEFAULT_TICKS
            }
            else {
                // The quarter step ignores min. It is rounded up in unit u, then raised to the
                // first MAJOR_TICKS entry that is at least as large, or kept as it is if there is
                // none.
                val tickSz = max / 4

                val u = VisorFormat.memoryUnits(tickSz)

                val adjustedTickSz = math.ceil(u.toUnits(tickSz)).toInt

                // Ticks are whole multiples of majorTickSz up to max. With a 25 MB step and an 80
                // MB maximum, 80 / 25 gives three ticks, at 25, 50 and 75 MB.
                val majorTickSz = u.toBytes {
                    VisorChartDefaults.MAJOR_TICKS.find(_ >= adjustedTickSz) match {
                        case Some(sz) => sz
                        case None => adjustedTickSz
                    }
                }

                (1L to max / majorTickSz).map(i => VisorMbChartAxis.tick(i * majorTickSz, u)).toArray
            }
        }
    }
}

/**
 * Axis with memory size tick marks.
 */
object VisorMbChartAxis {
    /**
     * Helper method to create tick.
     *
     * @param m Bytes.
     * @param u Memory units.
     */
    private def tick(m: Long, u: VisorMemoryUnit): Tick = new Tick(m, VisorFormat.memory(m, u, 0))

    private final val DFLT_MIN = 0.0
    private final val DFLT_MAX = MEGABYTES.toBytes(80L).toDouble

    private final val DEFAULT_TICKS = Array(
        tick(MEGABYTES.toBytes(25L), MEGABYTES),
        tick(MEGABYTES.toBytes(50L), MEGABYTES),
        tick(MEGABYTES.toBytes(75L), MEGABYTES)
    )
}
