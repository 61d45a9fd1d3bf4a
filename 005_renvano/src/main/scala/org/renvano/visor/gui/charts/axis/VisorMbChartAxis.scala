/*
 * Supplies an integer chart axis whose ticks are byte amounts labelled in a memory unit. The
 * constructor installs a custom tick calculator. On each request it reads the visible range and
 * derives a step from a quarter of the maximum, choosing a memory unit for it. It snaps that step
 * up to the first fitting MAJOR_TICKS entry and places ticks at each whole multiple up to the
 * maximum. Ranges of one byte or less get fixed megabyte ticks.
 */
package org.renvano.visor.gui.charts.axis

import com.jidesoft.chart.axis.{IntegerAxis, Tick}
import com.jidesoft.range.Range
import java.beans.PropertyChangeListener
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.{MEGABYTES, VisorFormat}
import org.renvano.visor.gui.charts.VisorChartDefaults._

/**
 * Utility X axis.
 */
class VisorMbChartAxis(suffix: Option[String] = None) extends IntegerAxis {
    private[this] final val tickCalc = new com.jidesoft.chart.axis.TickCalculator[Double] {
        @impl def calculateTicks(r: Range[Double]): Array[Tick] = {
            val min: Long = r.minimum().toLong
            val max: Long = r.maximum().toLong

            assert(max >= min)

            // Ranges topping out at one byte or less get the shared 25, 50 and 75 megabyte ticks.
            if (max <= 1)
                VisorMbChartAxis.DEFAULT_TICKS
            else {
                val tickSz = max / 4

                val u = VisorFormat.memoryUnits(tickSz)

                // The step in the chosen unit is rounded up to a whole count so it can be matched
                // against MAJOR_TICKS. If no entry is large enough, this rounded count is used as
                // is.
                val adjustedTickSz = math.ceil(u.toUnits(tickSz)).toInt

                val majorTickSz = u.toBytes(MAJOR_TICKS.find(_ >= adjustedTickSz).getOrElse(adjustedTickSz))

                (1L to max / majorTickSz).map(i => VisorMbChartAxis.tick(i * majorTickSz, u)).toArray
            }
        }

        @impl def addPropertyChangeListener(p: PropertyChangeListener) {}
        @impl def removePropertyChangeListener(p: PropertyChangeListener) {}
    }

    // This call runs after tickCalc is initialised, so the axis never receives a null calculator.
    setTickCalculator(tickCalc)
}

object VisorMbChartAxis {
    private def tick(m: Long, u: org.renvano.visor.gui.VisorMemoryUnit) =
        new Tick(m, VisorFormat.memory(m, u, 0))

    private final val DEFAULT_TICKS = Array[Tick](
        tick(MEGABYTES.toBytes(25), MEGABYTES),
        tick(MEGABYTES.toBytes(50), MEGABYTES),
        tick(MEGABYTES.toBytes(75), MEGABYTES)
    )
}
