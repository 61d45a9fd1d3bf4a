/*
 * Supplies an integer chart axis for plain counts, with labels scaled by a number unit. Its tick
 * calculator rounds a quarter of the range maximum up to get a step and picks a VisorNumberUnit
 * for it. It snaps the step up to the first fitting MAJOR_TICKS entry and places ticks at every
 * multiple of that step up to the maximum. Ranges up to ten get four fixed ticks.
 */
package org.renvano.visor.gui.charts.axis

import com.jidesoft.chart.axis.{IntegerAxis, Tick}
import com.jidesoft.range.Range

import java.beans.PropertyChangeListener

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorNumberUnit
import org.renvano.visor.gui.HUNDREDS
import org.renvano.visor.gui.charts.VisorChartDefaults._

/**
 * Utility X axis.
 */
class VisorNumberChartAxis extends IntegerAxis {
    private[this] final val tickCalc = new com.jidesoft.chart.axis.TickCalculator[Double] {
        @impl def calculateTicks(r: Range[Double]): Array[Tick] = {
            val min: Long = r.minimum().toLong
            val max: Long = r.maximum().toLong

            assert(max >= min)

            // Maximums of ten or less use the fixed ticks at 2, 4, 6 and 8, which are formatted
            // with the HUNDREDS unit.
            if (max <= 10)
                VisorNumberChartAxis.DEFAULT_TICKS
            else {
                // Unlike the other axes, the quarter is rounded up: a maximum of 11 gives 2.75,
                // which becomes 3.
                val tickSz: Long = math.ceil(max / 4.0).toLong

                val u = VisorFormat.numberUnits(tickSz)

                // toLong drops any fractional part of the count in unit u.
                val adjustedTickSz: Long = u.toUnits(tickSz).toLong

                // Ticks start at one step, not zero, and integer division keeps the last tick at
                // or below max.
                val majorTickSz = u.toNumber(MAJOR_TICKS.find(_ >= adjustedTickSz) match {
                    case Some(t) => t.toLong
                    case None => adjustedTickSz
                })

                (1L to max / majorTickSz).map(i => VisorNumberChartAxis.tick(i * majorTickSz, u)).toArray
            }
        }

        @impl def addPropertyChangeListener(p: PropertyChangeListener) {}

        @impl def removePropertyChangeListener(p: PropertyChangeListener) {}
    }

    // This call comes after tickCalc is initialised, so the axis never receives a null calculator.
    setTickCalculator(tickCalc)
}

object VisorNumberChartAxis {
    private def tick(n: Long, u: VisorNumberUnit) = new Tick(n, VisorFormat.bigNumber(n, u, 0))

    private final val DEFAULT_TICKS = Array[Tick](
        tick(2, HUNDREDS),
        tick(4, HUNDREDS),
        tick(6, HUNDREDS),
        tick(8, HUNDREDS)
    )
}
