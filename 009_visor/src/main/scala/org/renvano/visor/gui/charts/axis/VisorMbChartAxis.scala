/*
 * Labels a JIDE integer chart axis with three memory-size ticks, placed at the quarter points of
 * the current range by a custom tick calculator. Each tick's label comes from VisorFormat.kbMbGb
 * plus the optional suffix. The calculator is installed at the end of construction, after the
 * fields it reads are set.
 */
package org.renvano.visor.gui.charts.axis

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import com.jidesoft.chart.axis.IntegerAxis
import com.jidesoft.chart.axis.Tick
import com.jidesoft.range.Range
import java.beans.PropertyChangeListener
import com.jidesoft.chart.axis.TickCalculator

/**
 * Axis for charts. This axis has three ticks labeled in memory units.
 *
 * @param suffix Optional axis label suffix.
 */
class VisorMbChartAxis(suffix: Option[String] = None) extends IntegerAxis {
    /** MB. */
    final val MB = 1024 * 1024

    /** Default ticks. */
    final val defaultTicks = Array[Tick](tick(25 * MB), tick(50 * MB), tick(75 * MB))

    /** Tick calculator that splits the range into four equal parts. */
    private final val tickCalc = new TickCalculator[Double] {
        @impl def calculateTicks(r: Range[Double]): Array[Tick] = {
            val min = r.minimum
            val max = r.maximum

            // A maximum of 1 or less falls back to fixed ticks at 25, 50 and 75 MB.
            if (max <= 1)
                defaultTicks
            else {
                assert(max >= min)

                // For a range of 0 to 400 MB, d is 100 MB, giving ticks at 100, 200 and 300 MB.
                val d = (max - min) / 4

                Array[Tick](tick(min + d), tick(min + 2 * d), tick(min + 3 * d))
            }
        }

        @impl def addPropertyChangeListener(p: PropertyChangeListener) {}
        @impl def removePropertyChangeListener(p: PropertyChangeListener) {}
    }

    /** Creates tick with memory size label and optional suffix. */
    private def tick(v: Double): Tick = {
        val tick = new Tick(v, true)

        tick.setLabel(VisorFormat.kbMbGb(v.toLong, 0) + suffix.getOrElse(""))

        tick
    }

    setTickCalculator(tickCalc)
}
