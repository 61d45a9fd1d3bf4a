/*
 * Lays out byte-valued chart ticks at a chosen memory unit, starting from a 0 to 80 MB range. When
 * the range is too small to split, it shows fixed megabyte ticks instead.
 */
package org.renvano.visor.gui.charts.axis

import com.jidesoft.chart.axis.Tick
import com.jidesoft.range.Range
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults
import org.renvano.visor.gui._

/**
 * Visor memory chart axis.
 */
object VisorMbChartAxis {
    /** Minimum value. */
    private final val DFLT_MIN = 0d

    /** Maximum value. */
    private final val DFLT_MAX = MEGABYTES.toBytes(80).toDouble

    /** Default ticks to show when axis have no range. */
    private final val DEFAULT_TICKS =
        // These are shown for a near-empty range and are labelled in megabytes with no decimal
        // digits.
        Array[Tick](
            tick(MEGABYTES.toBytes(25), MEGABYTES),
            tick(MEGABYTES.toBytes(50), MEGABYTES),
            tick(MEGABYTES.toBytes(75), MEGABYTES))

    /**
     * @param m Value in bytes.
     * @param u Units.
     */
    private def tick(m: Long, u: VisorMemoryUnit) = new Tick(m, VisorFormat.memory(m, u, digits = 0))
}

/**
 * Visor memory chart axis.
 */
class VisorMbChartAxis extends VisorAxis(VisorMbChartAxis.DFLT_MIN, VisorMbChartAxis.DFLT_MAX) {
    /**
     * Factory method for creating new tick calculator.
     */
    @impl protected def createTickCalculator: VisorTickCalculator = {
        new VisorTickCalculator() {
            @impl def calculateTicks(r: Range[Double]): Array[Tick] = {
                // min and max values can be negative, no ticks
                val min = r.minimum().toLong
                val max = r.maximum().toLong

                // The bounds are cut to whole bytes, and the range must not be inverted.
                assert(max >= min)

                // 1 byte precision in chart min value has no sense.
                if (max <= 1)
                    // A maximum of 1 byte or less, such as a zero range, gives the fixed 25, 50
                    // and 75 MB ticks.
                    return VisorMbChartAxis.DEFAULT_TICKS

                // A quarter of the maximum is the target step, for example 50 MB for a 200 MB
                // maximum.
                val tickSz = max / 4

                val u = VisorFormat.memoryUnits(tickSz)
                // The step in the chosen unit is rounded up to a whole number so it can be
                // compared with the presets.
                val adjustedTickSz = math.ceil(u.toUnits(tickSz)).toInt

                // The smallest preset not below the step wins, or the step itself if every preset
                // is smaller. Ticks then fall at each multiple up to the maximum, none at zero.
                val majorTickSz = u.toBytes(
                    VisorChartDefaults.MAJOR_TICKS.find(_ >= adjustedTickSz) match {
                        case Some(t) => t
                        case None => adjustedTickSz
                    })

                (1L to (max / majorTickSz)).map(i => VisorMbChartAxis.tick(i * majorTickSz, u)).toArray
            }
        }
    }
}
