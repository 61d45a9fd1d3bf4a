/*
 * Plots time series from a VisorTimeLineChartModel over a sliding window that is model.xSpan
 * milliseconds wide. A full rebuild runs on a single-thread pool: recalculateBody reads the points
 * of the selected series into fresh DefaultChartModels. It then hands them to
 * VisorGuiUtils.eventQueue, which swaps them into curSeries, sets the X range and Y ticks, and
 * shows or hides the cross-hair. Model changes trigger that rebuild through recalcListener.
 * updateChartSeries is the incremental path: it appends each series' latestPoint and trims old
 * points, clears the points when the connection drops, and rebuilds when it returns. curSeries,
 * xMin and xMax are written only inside eventQueue blocks.
 */
package org.renvano.visor.gui.charts.timeline

import com.jidesoft.chart.axis.TimeAxis
import com.jidesoft.chart.model.{Chartable, DefaultChartModel}
import com.jidesoft.chart.{ChartType, Chart}
import org.renvano.visor.gui.charts.VisorChartCrossHair
import com.jidesoft.range.TimeRange
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.concurrent.VisorExecutors.newSingleThreadExecutor

class VisorTimeLineChart(val model: VisorTimeLineChartModel) extends Chart {
    assert(model != null)

    private[this] val pool = newSingleThreadExecutor("chart-" + model.prefName)

    // Current series on the chart.
    private[this] var curSeries = Seq.empty[(VisorTimeLineChartSeries, DefaultChartModel)]

    /**
     * xMin and xMax hold the X range of curSeries; they start inverted so that the first real
     * range replaces them.
     */
    private[this] var xMin = Long.MaxValue
    private[this] var xMax = Long.MinValue

    // Initialize body - part.
    setAllowTickLabelOverlap(false)
    setAntiAliasing(true)
    setHighQuality(true)
    setChartType(ChartType.XY)
    setChartBackground(CHART_COLOR)
    setLabellingTraces(false)
    setTickLength(15)
    setTickFont(TICK_FONT)
    setLabelColor(CHART_LABEL_COLOR)
    setTickColor(CHART_TICK_COLOR)
    setAxisLabelPadding(5)
    setGridColor(CHART_GRID_COLOR)
    setHorizontalMinorGridLinesVisible(false)
    setVerticalMinorGridLinesVisible(false)
    setAnimateOnShow(true)

    val now = System.currentTimeMillis()

    /**
     * The axis starts as a zero-width range at construction time, and adjustXAxis leaves it that
     * way until a range with max > min arrives.
     */
    val xAxis = new TimeAxis(new TimeRange(now, now))
    xAxis.setAxisColor(CHART_AXIS_COLOR)
    model.yAxis.setAxisColor(CHART_AXIS_COLOR)

    setXAxis(xAxis)
    setYAxis(model.yAxis)

    private[this] val crossHair = createCrossHair()

    recalculateBody()

    /**
     * Kept in a field so that removeListeners passes the same function instance that addListener
     * received.
     */
    private[this] val recalcListener: () => Unit = () => recalculate()

    model.addListener(recalcListener)

    /**
     * Holds the result of the last VisorGuiModel.cindy.isConnected check made by
     * updateChartSeries.
     */
    var active = false

    /**
     * Schedules chart recalculation on the event queue.
     */
    private[this] def recalculate() {
        VisorGuiUtils.eventQueue({
            // Only the first display animates; rebuilds triggered by the model do not.
            setAnimateOnShow(false)

            recalculateBody()
        })
    }

    /**
     * Chart updater runnable.
     */
    def updateChartSeries() {
        VisorGuiUtils.eventQueue({
            if (active) {
                active = VisorGuiModel.cindy.isConnected

                if (active) {
                    val yAxis = model.yAxis
                    val yMin = yAxis.getRange.minimum()
                    // Starts from the axis minimum, so the Y ticks grow only to the largest series
                    // maximum.
                    var yMax = yAxis.getRange.minimum()

                    var chartMinX = -1L
                    var chartMaxX = -1L

                    curSeries.foreach(t => {
                        var min = xMin
                        var max = xMax

                        val s = t._1
                        val mdl = t._2

                        val pnt = s.latestPoint

                        // Each series widens the shared xMin and xMax, not a range of its own. For
                        // example, with (1000, 5000) and a new point at 6000, the result is (1000,
                        // 6000).
                        val range = addPoint(pnt, mdl, (min, max))

                        min = range._1
                        max = range._2

                        // With xSpan 60000, the oldest points are dropped until the window fits,
                        // but at least two are kept. min is re-read from the new first point,
                        // which is the earliest because points arrive in time order.
                        while (max - min > model.xSpan && mdl.getPointCount > 2) {
                            mdl.removePoint(0)

                            min = mdl.getPoint(0).getX.position().asInstanceOf[Long]
                        }

                        val y = mdl.getYRange.maximum()

                        if (y > yMax)
                            yMax = y

                        // The chart's X range covers all series ranges: the earliest start and the
                        // latest end. The value -1 marks that no series has been seen yet.
                        chartMinX = if (chartMinX == -1L) min else Math.min(chartMinX, min)
                        chartMaxX = if (chartMaxX == -1L) max else Math.max(chartMaxX, max)
                    })

                    // With no series, both values stay -1, and adjustXAxis then leaves the axis
                    // unchanged.
                    xMin = chartMinX
                    xMax = chartMaxX

                    adjustXAxis(xMin, xMax)

                    yAxis.updateTicks(yMin, model.filterYAxis(yMin, yMax)._2)
                }
                else
                    // Only the points are removed; the series stay attached, and the else branch
                    // rebuilds them after reconnection.
                    clear()
            }
            else {
                active = VisorGuiModel.cindy.isConnected

                if (active)
                    recalculateBody()
            }
        })
    }

    def series: Seq[(VisorTimeLineChartSeries, DefaultChartModel)] = {
        curSeries
    }

    /**
     * Clear chart.
     */
    def clear() {
        curSeries.foreach(t => {
            val mdl = t._2

            if (mdl.getPointCount > 0)
                mdl.clearPoints()
        })
    }

    def removeListeners() {
        model.removeListener(recalcListener)
    }

    /**
     * Initialize body.
     */
    private[this] def recalculateBody() {
        pool.spawn(() => {
            val now = System.currentTimeMillis()

            val low = now - model.xSpan
            val high = now

            // Starts inverted so that the first point sets both bounds. For example, with
            // now=100000 and xSpan=60000, low=40000; points at 50000 and 90000 give min=50000 and
            // max=90000.
            var min = high
            var max = low

            val yAxis = model.yAxis
            val yMin = yAxis.getRange.minimum()
            var yMax = yMin

            var totalPntCnt = 0

            val newSeries = model.series.filter(_.selected).map(s => {
                val mdl = new DefaultChartModel(s.name)

                // Sorting by X keeps each model in time order, which the trimming at index 0 in
                // updateChartSeries depends on.
                s.rangePoints(low, high).sortBy(_.getX.position()).foreach(pnt => {
                    yMax = Math.max(pnt.getY.position(), yMax)

                    val range = addPoint(pnt, mdl, (min, max))

                    min = range._1
                    max = range._2
                })

                totalPntCnt += mdl.getPointCount

                (s, mdl)
            })

            // With no points at all, the axis shows the full empty window.
            val newXMin = if (totalPntCnt == 0) low else min
            val newXMax = if (totalPntCnt == 0) high else max

            VisorGuiUtils.eventQueue({
                curSeries = newSeries
                xMin = newXMin
                xMax = newXMax

                // The old models are detached before the new ones are added, so series that are no
                // longer selected disappear.
                removeModels()
                curSeries.foreach(t => addModel(t._2, t._1.style))

                adjustXAxis(xMin, xMax)

                yAxis.updateTicks(yMin, model.filterYAxis(yMin, yMax)._2)

                // The cross-hair is hidden by painting it in the chart background color.
                if (totalPntCnt == 0)
                    disableCrossHair()
                else
                    enableCrossHair()
            })
        })
    }

    /**
     * Adds point to the chart model and returns updated X range.
     *
     * @param pnt Point to add.
     * @param m Chart model to add point to.
     * @param range Min and max.
     */
    private[this] def addPoint(pnt: Chartable, m: DefaultChartModel, range: (Long, Long)): (Long, Long) = {
        m.addPoint(pnt)

        val x = pnt.getX.position().asInstanceOf[Long]

        (Math.min(x, range._1), Math.max(x, range._2))
    }

    /**
     * Adjust X axis range.
     *
     * @param min Min X axis value in case if model does not have any selected series.
     * @param max Max X axis value in case if model does not have any selected series.
     */
    private[this] def adjustXAxis(min: Long, max: Long) {
        // Empty or single-instant ranges are ignored, and each bound is set only when it changes.
        if (max > min) {
            val r = getXAxis.getRange.asInstanceOf[TimeRange]

            if (r.lower().getTime != min)
                r.setMin(min)

            if (r.upper().getTime != max)
                r.setMax(max)
        }
    }

    /**
     * Creates cross-hair on the chart.
     */
    private[this] def createCrossHair(): VisorChartCrossHair = {
        val ch = new VisorChartCrossHair(this)

        // The cross-hair follows the mouse and is drawn as part of the chart.
        addMouseListener(ch)
        addMouseMotionListener(ch)

        addDrawable(ch)

        ch
    }

    /**
     * Enable cross-hair on the chart.
     */
    private[this] def enableCrossHair() {
        // Comparing the color first avoids a repaint when the state is already right.
        if (crossHair.getColor != CHART_CROSSHAIR_COLOR) {
            crossHair.setColor(CHART_CROSSHAIR_COLOR)

            repaint()
        }
    }

    /**
     * Disable cross-hair on the chart.
     */
    private[this] def disableCrossHair() {
        if (crossHair.getColor != CHART_COLOR) {
            crossHair.setColor(CHART_COLOR)

            repaint()
        }
    }
}
