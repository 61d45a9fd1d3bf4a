/*
 * Fixes a JIDE chart axis to the range 0 to 100 and always shows the same three ticks labeled 25%,
 * 50% and 75%, whatever range the calculator is asked about.
 */
package org.renvano.visor.gui.charts.axis

import org.renvano.grid.util.scala.impl
import com.jidesoft.chart.axis.Tick
import com.jidesoft.range.Range

/**
 * Axis for charts. This axis ensures that there are three tick in axis
 * and they are not change their positions.
 */
class VisorPercentChartAxis extends VisorAxis(0, 100) {
    /** Tick calculator that returns always the same ticks. */
    @impl protected def createTickCalculator: VisorTickCalculator = new VisorTickCalculator {
        // The range argument is ignored. Every axis instance gets the same array held by the
        // companion object, so all percent axes share the same Tick objects.
        @impl def calculateTicks(r: Range[Double]): Array[Tick] = { VisorPercentChartAxis.TICKS }
    }
}

/**
 * Singleton companion object.
 */
object VisorPercentChartAxis {
    /** Singleton axis ticks */
    private final val TICKS = Array[Tick](new Tick(25, "25%"), new Tick(50, "50%"), new Tick(75, "75%"))
}
