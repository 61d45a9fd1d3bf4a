/*
 * Supplies an integer chart axis whose ticks are millisecond durations labelled in a time unit.
 * The constructor installs a tick calculator. It takes a quarter of the range maximum as the step
 * and picks a TimeUnit for it. The step is rounded up to the first fitting MAJOR_TICKS count in
 * that unit and converted back to milliseconds. Ticks are then emitted at each multiple not
 * exceeding the maximum, with fixed 1 to 4 ms ticks for tiny ranges.
 */
package org.renvano.visor.gui.charts.axis

import com.jidesoft.chart.axis.{IntegerAxis, Tick}
import com.jidesoft.range.Range
import java.beans.PropertyChangeListener
import java.util.concurrent.TimeUnit
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.charts.VisorChartDefaults._

/**
 * Utility X axis.
 */
class VisorMsChartAxis extends IntegerAxis {
    private[this] final val tickCalc = new com.jidesoft.chart.axis.TickCalculator[Double] {
        @impl def calculateTicks(r: Range[Double]): Array[Tick] = {
            val min: Long = r.minimum().toLong
            val max: Long = r.maximum().toLong

            assert(max >= min)

            // Maximums of 4 ms or less use the fixed ticks at 1, 2, 3 and 4 ms.
            if (max <= 4)
                VisorMsChartAxis.DEFAULT_TICKS
            else {
                val tickSz = max / 4

                val u = VisorFormat.timeUnits(tickSz)

                // TimeUnit.convert truncates, so for example 2500 ms expressed in seconds becomes
                // 2.
                val adjustedTickSz: Long = u.convert(tickSz, TimeUnit.MILLISECONDS)

                // The snapped count is turned back into milliseconds so tick positions share the
                // range's scale.
                val majorTickSz = u.toMillis(MAJOR_TICKS.find(_ >= adjustedTickSz) match {
                    case Some(t) => t.toLong
                    case None => adjustedTickSz
                })

                (1L to max / majorTickSz).map(i => VisorMsChartAxis.tick(i * majorTickSz, u)).toArray
            }
        }

        // No listeners are stored, so registrations have no effect.
        @impl def addPropertyChangeListener(p: PropertyChangeListener) {}
        @impl def removePropertyChangeListener(p: PropertyChangeListener) {}
    }

    setTickCalculator(tickCalc)
}

object VisorMsChartAxis {
    private def tick(t: Long, u: TimeUnit): Tick = new Tick(t, VisorFormat.time(t, u))

    private final val DEFAULT_TICKS = Array[Tick](
        tick(1, TimeUnit.MILLISECONDS),
        tick(2, TimeUnit.MILLISECONDS),
        tick(3, TimeUnit.MILLISECONDS),
        tick(4, TimeUnit.MILLISECONDS)
    )
}
