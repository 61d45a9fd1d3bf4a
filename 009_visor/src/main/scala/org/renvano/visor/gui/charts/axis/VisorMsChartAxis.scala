/*
 * Gives a JIDE integer chart axis three millisecond ticks at the quarter points of its range,
 * falling back to fixed 10, 20 and 30 ms ticks when the maximum is 1 or less. The calculator is
 * installed last, once the default ticks and calculator fields exist.
 */
package org.renvano.visor.gui.charts.axis

import org.renvano.grid.util.scala.impl
import com.jidesoft.chart.axis.IntegerAxis
import com.jidesoft.chart.axis.Tick
import com.jidesoft.range.Range
import java.beans.PropertyChangeListener
import com.jidesoft.chart.axis.TickCalculator

/**
 * Axis for charts. This axis has three ticks labeled in milliseconds.
 */
class VisorMsChartAxis extends IntegerAxis {
    /** Default ticks. */
    private final val defaultTicks = Array[Tick](tick(10), tick(20), tick(30))

    /** Tick calculator that splits the range into four equal parts. */
    private final val tickCalc = new TickCalculator[Double] {
        @impl def calculateTicks(r: Range[Double]): Array[Tick] = {
            val min = r.minimum
            val max = r.maximum

            if (max <= 1)
                defaultTicks
            else {
                assert(max >= min)

                val d = (max - min) / 4

                Array[Tick](tick(min + d), tick(min + 2 * d), tick(min + 3 * d))
            }
        }

        @impl def addPropertyChangeListener(p: PropertyChangeListener) {}
        @impl def removePropertyChangeListener(p: PropertyChangeListener) {}
    }

    /** Creates tick with milliseconds label. */
    private def tick(v: Double): Tick = {
        val tick = new Tick(v, true)

        // The value is truncated for the label, so a range of 0 to 50 gives ticks at 12.5, 25 and
        // 37.5 labeled 12ms, 25ms and 37ms.
        tick.setLabel(v.toInt + "ms")

        tick
    }

    setTickCalculator(tickCalc)
}
