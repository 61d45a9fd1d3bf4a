package org.renvano.visor.gui.charts.timeline

import com.jidesoft.chart.model.{ChartPoint, Chartable}
import com.jidesoft.chart.style.ChartStyle
import com.jidesoft.range.TimeRange
import org.junit.Assert._
import org.junit.Test
import org.renvano.visor.gui.VisorGuiScreensTest.edt
import org.renvano.visor.gui.charts.axis.VisorNumberChartAxis

/**
 * A time-line chart shows the points of its model's series that fall in the span its model asks
 * for, ending now, and follows the span when it changes.
 */
class VisorTimeLineChartTest {
    private final val MIN = 60 * 1000L

    private val now = System.currentTimeMillis

    /** Points fed over the last nine minutes. */
    private val pnts = Seq(9, 7, 5, 3, 1, 0).map(m => new ChartPoint(now - m * MIN, 10 + m))

    private class Series extends VisorTimeLineChartSeries {
        def name = "Test"
        def style = new ChartStyle
        def tooltip = "Test"
        def selectedPrefName = "test.chart.series.selected"
        def latestPoint: Chartable = pnts.last
        def crosshair = (x: Double, y: Double) => (x.toString, y.toString)

        def rangePoints(min: Double, max: Double): Seq[Chartable] =
            pnts.filter(p => p.getX.position >= min && p.getX.position <= max)
    }

    private class Model extends VisorTimeLineChartModel {
        def prefName = "test"
        def spanPrefName = "test.span"
        val series = Seq(new Series)
        val yAxis = new VisorNumberChartAxis
    }

    /** Waits until the chart shows `cnt` points. */
    private def awaitPoints(chart: VisorTimeLineChart, cnt: Int) {
        val end = System.currentTimeMillis + 10000

        while (edt(chart.series.map(_._2.getPointCount).sum) != cnt && System.currentTimeMillis < end)
            Thread.sleep(50)

        assertEquals(cnt, edt(chart.series.map(_._2.getPointCount).sum))
    }

    @Test def keepsTheSpanWindow() {
        val mdl = new Model
        val chart = edt(new VisorTimeLineChart(mdl))

        // The default span is ten minutes: all six points.
        awaitPoints(chart, 6)

        // Four minutes: the points of 3, 1 and 0 minutes ago; the X axis spans them.
        mdl.adjustXSpan(4 * MIN)

        awaitPoints(chart, 3)

        val r = edt(chart.getXAxis.getRange.asInstanceOf[TimeRange])

        assertEquals(now - 3 * MIN, r.lower.getTime)
        assertEquals(now, r.upper.getTime)
        assertEquals(Seq(3, 1, 0).map(m => (now - m * MIN).toDouble),
            edt((0 until 3).map(chart.series.head._2.getPoint(_).getX.position)))
    }

    @Test def removedListenersStopFollowingTheSpan() {
        val mdl = new Model
        val chart = edt(new VisorTimeLineChart(mdl))

        awaitPoints(chart, 6)

        // A discarded chart no longer rebuilds when its model's span changes.
        edt(chart.removeListeners())

        mdl.adjustXSpan(4 * MIN)

        Thread.sleep(1000)

        awaitPoints(chart, 6)
    }
}
