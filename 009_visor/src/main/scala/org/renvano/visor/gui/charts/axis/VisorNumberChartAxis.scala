/*
 * Gives a JIDE integer chart axis four integer ticks at 20, 40, 60 and 80 percent of its range,
 * using a custom tick calculator installed at the end of construction.
 */
package org.renvano.visor.gui.charts.axis

import org.renvano.grid.util.scala.impl
import com.jidesoft.chart.axis.IntegerAxis
import com.jidesoft.chart.axis.Tick
import com.jidesoft.range.Range
import java.beans.PropertyChangeListener
import com.jidesoft.chart.axis.TickCalculator

/**
 * Axis for charts. This axis has four ticks labeled with integer numbers.
 */
class VisorNumberChartAxis extends IntegerAxis {
    /** Default ticks. */
    private final val defaultTicks = Array[Tick](tick(2), tick(4), tick(6), tick(8))

    /** Tick calculator that places ticks at even tenths of the range. */
    private final val tickCalc = new TickCalculator[Int] {
        @impl def calculateTicks(r: Range[Int]): Array[Tick] = {
            val min = r.minimum().toInt
            val max = r.maximum().toInt

            // A maximum of 10 or less uses fixed ticks at 2, 4, 6 and 8.
            if (max <= 10)
                defaultTicks
            else {
                assert(max >= min)

                // Integer division truncates the step, so a range of 0 to 25 gives d of 2 and
                // ticks at 4, 8, 12 and 16 rather than exact fifths of the range.
                val d = (max - min) / 10

                Array[Tick](tick(min + 2 * d), tick(min + 4 * d), tick(min + 6 * d), tick(min + 8 * d))
            }
        }

        @impl def addPropertyChangeListener(p: PropertyChangeListener) {}
        @impl def removePropertyChangeListener(p: PropertyChangeListener) {}
    }

    /** Creates tick with number label. */
    private def tick(v: Int): Tick = {
        val tick = new Tick(v, true)

        tick.setLabel(v.toString)

        tick
    }

    setTickCalculator(tickCalc)
}
