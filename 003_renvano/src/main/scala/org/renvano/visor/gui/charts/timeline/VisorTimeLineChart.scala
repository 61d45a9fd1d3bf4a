/*
 * A JIDE chart that plots the model's selected series against a time X axis and the model's Y
 * axis. Construction sets the appearance, builds the cross hair, runs recalculateBody once and
 * registers recalcLsnr, so every model notification rebuilds all series models inside an
 * eventQueue closure. updateChartSeries is the periodic update: while active it appends each
 * series' latest point, drops points older than xSpan and narrows the shared xMin/xMax, and on a
 * change in connection state it clears and may rebuild. Moving the cross hair fills a PointTip
 * overlay, and a one-shot Swing Timer hides it five seconds after the last move.
 */
package org.renvano.visor.gui.charts.timeline

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.VisorGuiUtils._

import com.jidesoft.chart.axis.TimeAxis
import com.jidesoft.range.TimeRange
import com.jidesoft.chart._
import event.ChartCrossHair
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import model._
import java.awt.event.{ActionEvent, ActionListener}
import java.awt.geom.Point2D
import java.awt.Graphics
import javax.swing.Timer

/**
 * Timeline chart implementation.
 */
class VisorTimeLineChart(val model: VisorTimeLineChartModel) extends Chart {
    // A null model fails here, before any chart setup runs.
    assert(model != null)

    // Holds pairs of type (series, chart series data model).
    private[this] var series = Seq.empty[(VisorTimeLineChartSeries, DefaultChartModel)]

    // Timeline maximum range.
    private[this] var xMin = Long.MaxValue
    /**
     * The bounds start inverted so that the first min/max comparison takes any real x;
     * recalculateBody replaces them during construction.
     */
    private[this] var xMax = Long.MinValue

    /**
     * Created on the first cross hair position event and then reused.
     */
    private[this] var tip: PointTip = null

    // Enables/disables tick label overlap.
    setAllowTickLabelOverlap(false)

    // Use anti-aliasing.
    setAntiAliasing(true)
    setHighQuality(true)

    // Chart type.
    setChartType(ChartType.XY)

    // Appearance.
    setChartBackground(CHART_COLOR)
    setLabellingTraces(false)
    setAnimateOnShow(false)

    setTickLength(15)
    setTickFont(TICK_FONT)
    setLabelColor(CHART_LABEL_COLOR)
    setTickColor(CHART_TICK_COLOR)
    setAxisLabelPadding(5)
    setGridColor(CHART_GRID_COLOR)

    setHorizontalMinorGridLinesVisible(false)
    setVerticalMinorGridLinesVisible(false)

    // Animation stays on for the first display; recalculate turns it off before each later
    // rebuild.
    setAnimateOnShow(true)

    /**
     * Gives a zero-width starting range; recalculateBody widens it to the last xSpan milliseconds
     * when no points exist.
     */
    val now = System.currentTimeMillis

    /**
     * Timeline X axis.
     */
    val xAxis = new TimeAxis(new TimeRange(now, now))

    xAxis.setAxisColor(CHART_AXIS_COLOR)

    model.yAxis.setAxisColor(CHART_AXIS_COLOR)

    setXAxis(xAxis)
    setYAxis(model.yAxis)

    /**
     * Must be initialised before recalculateBody runs, because that method calls
     * enable/disableCrossHair, which read crossHair; otherwise it would still be null.
     */
    private[this] val crossHair = createCrossHair

    // Initial chart area.
    recalculateBody()

    // Listener function, kept so the same instance can be removed later.
    private[this] val recalcLsnr = recalculate _

    // Adds listener.
    model.addListener(recalcLsnr)

    /**
     * Recalculates chart.
     */
    private[this] def recalculate() {
        eventQueue(() => {
            setAnimateOnShow(false)
            
            recalculateBody()
        })
    }

    /**
     * State variable for caching VisorGuiModel.cindy.isConnected between updates.
     */
    var active = false

    /**
     * Process switches on grid.
     */
    def updateChartSeries() {
        eventQueue(() => {
            if (active) {
                // A disconnect seen here still lets this pass add points; the next call takes the
                // else branch and clears.
                active = VisorGuiModel.cindy.isConnected

                // Y axis bounds.
                val yAxis = model.yAxis
                val yMin = yAxis.getRange.minimum
                // yMax only grows, and only through filterYAxis when a new point exceeds it.
                var yMax = yAxis.getRange.maximum

                // Cache X bounds.
                var chartMinX = -1L
                // -1 marks that no series has yet given its bounds.
                var chartMaxX = -1L

                // Add points to series only if chart is active.
                for ((s, mdl) <- series) {
                    // Each series starts from the chart-wide bounds of the previous update, not
                    // from its own bounds.
                    var min = xMin
                    var max = xMax

                    val pnt = s.latestPoint

                    val y = pnt.getY.position

                    if (y > yMax)
                        yMax = model.filterYAxis(yMin, y)._2

                    val range = addPoint(pnt, mdl, (min, max))

                    min = range._1
                    max = range._2

                    // Drops the oldest points until the spread fits xSpan, always leaving one
                    // point. With xSpan 60000, min 0, max 70000 and points at 0, 5000 and 20000,
                    // it removes 0 and 5000, which ends with min 20000. Using point 0 as the new
                    // min relies on points being sorted by x.
                    while (max - min > model.xSpan && mdl.getPointCount () >= 2) {
                        mdl.removePoint(0)

                        min = mdl.getPoint(0).getX.position.toLong
                    }

                    // The chart range is the overlap of all series, the latest minimum and
                    // earliest maximum: A 10..100 with B 30..90 gives 30..90.
                    chartMinX = if (chartMinX == -1L) min else math.max(chartMinX, min)
                    chartMaxX = if (chartMaxX == -1L) max else math.min(chartMaxX, max)
                }

                // With no series both stay -1, so adjustXAxis leaves the axis untouched.
                xMin = chartMinX
                xMax = chartMaxX

                adjustXAxis(xMin, xMax)

                // Update Y axis.
                yAxis.updateTicks(yMin, yMax)
            }
            else {
                // Reached when previously inactive: data is cleared on every such call and rebuilt
                // only once the grid is connected again.
                active = VisorGuiModel.cindy.isConnected

                // Clear chart data when grid is disconnected.
                clear()

                if (active)
                    recalculateBody()
            }
        })
    }
    
    /**
     * Clean-up chart data. Should be called on disconnect.
     */
    def clear() {
        // Only points are removed; the series pairs and their models stay attached to the chart.
        for ((s, mdl) <- series)
            if (mdl.getPointCount > 0)
                mdl.clearPoints()

    }

    /**
     * Removes model listeners. 
     */
    def removeListeners() {
        // Must be called when the chart is discarded, or the model keeps calling recalculate on
        // it.
        model.removeListener(recalcLsnr)
    }
    
    /**
     * Recalculates chart area.
     */
    private[this] def recalculateBody() {
        // Old models are detached before new ones are created, so series and chart models stay
        // one-to-one.
        removeModels()

        val now = System.currentTimeMillis
        // The visible window is the last xSpan milliseconds ending now.
        val (low, high) = (now - model.xSpan, now)

        // New X boundaries.
        var (min, max) = (high, low)

        // Y axis bounds.
        val yAxis = model.yAxis
        val yMin = yAxis.getRange.minimum
        // Starts at yMin and rises to the largest y seen before filterYAxis picks the top.
        var yMax = yMin

        var totalPntCnt = 0

        // Reset.
        series = Seq.empty

        // Unselected series get no chart model and no points.
        for (s <- model.series.filter(_.isSelected)) {
            val mdl = new DefaultChartModel(s.name)

            // Sort is required
            // for chart points.
            for (pnt <- s.rangePoints(low, high).sortBy(_.getX.position)) {
                yMax = math.max(pnt.getY.position, yMax)

                val t = addPoint(pnt, mdl, (min, max))

                min = t._1
                max = t._2
            }

            series :+= (s, mdl)

            addModel(mdl, s.style)

            totalPntCnt += mdl.getPointCount
        }

        // Corner case when all series are cleared.
        xMin = if (totalPntCnt == 0) low else min
        xMax = if (totalPntCnt == 0) high else max

        adjustXAxis(xMin, xMax)

        yAxis.updateTicks(yMin, model.filterYAxis(yMin, yMax)._2)

        // Disabling only paints the cross hair in the chart background colour; it still receives
        // mouse events.
        if (totalPntCnt == 0)
            disableCrossHair()
        else
            enableCrossHair()
    }

    /**
     * Adds point to the chart.
     *
     * @param pnt Points.
     * @param m Model
     * @param range Previous range.
     * @return New range after adding given points.
     */
    private[this] def addPoint(pnt: Chartable, m: DefaultChartModel, range: (Long, Long)): (Long, Long) = {
        m.addPoint(pnt)
    
        // x is truncated to whole milliseconds.
        val x = pnt.getX.position.toLong
    
        (math.min(x, range._1), math.max(x, range._2))
    }

    /**
     * Updates X axis range.
     *
     * @param min Lower bound.
     * @param max Upper bound.
     */
    private[this] def adjustXAxis(min: Long, max: Long) {
        // Zero-width or inverted ranges are skipped and the axis keeps its previous range, e.g.
        // one point where min equals max.
        if (max > min) {
            // The cast holds for the TimeAxis with TimeRange set in the constructor.
            val r = getXAxis.getRange.asInstanceOf[TimeRange]

            // Only bounds that changed are written.
            if (r.lower.getTime != min) r.setMin(min)
            if (r.upper.getTime != max) r.setMax(max)
        }
    }

    /**
     * Creates cross hair with handler.
     */
    private[this] def createCrossHair(): ChartCrossHair = {
        val ch = new ChartCrossHair(this)

        ch.setColor(CHART_CROSSHAIR_COLOR)
        ch.setCircleDiameter(4)
        ch.setSnapToPoints(false)

        ch.addPropertyChangeListener(new PropertyChangeListener {
            def propertyChange(evt: PropertyChangeEvent) {
                evt.getPropertyName match {
                    case "Position" => {
                        val pnt = evt.getNewValue.asInstanceOf[ChartPoint]

                        if (pnt != null) {
                            val x = pnt.getX.position
                            val y = pnt.getY.position

                            val tipPnt = new Point2D.Double(x, y)

                            // The overlay is added as a drawable only once.
                            if (tip == null) {
                                tip = new PointTip

                                addDrawable(tip)
                            }

                            // Maps the cross hair's observed model back to its series, which
                            // provides the two tip lines for (x, y).
                            series.find(_._2 == ch.getObservedModel) match {
                                case Some(tup) =>
                                    tip.text = tup._1.crosshair(x, y)
                                    tip.visible = true

                                    // Data coordinates are turned into pixels; location then
                                    // applies the tip offsets.
                                    val px = calculatePixelPoint(tipPnt)

                                    tip.location(px.getX, px.getY)

                                    // Every move restarts the hide countdown.
                                    tip.scheduleDisappear(VisorTimeLineChart.this)

                                    repaint()

                                case None => // Ignore.
                            }
                        }
                    }

                    // Any visibility change of the cross hair hides the tip.
                    case "Visible" => {
                        // Overlay visibility has changed.
                        if (tip != null) {
                            tip.visible = false

                            repaint()
                        }
                    }

                    case _ => // Ignore.
                }
            }
        })

        // The cross hair tracks the pointer through these listeners.
        addMouseListener(ch)
        addMouseMotionListener(ch)

        addDrawable(ch)

        ch
    }

    /**
     * Enables cross hair.
     */
    private[this] def enableCrossHair() {
        // The colour check avoids repainting when already enabled.
        if (crossHair.getColor != CHART_CROSSHAIR_COLOR) {
            crossHair.setColor(CHART_CROSSHAIR_COLOR)

            repaint()
        }
    }

    /**
     * Disables cross hair.
     */
    private[this] def disableCrossHair() {
        if (crossHair.getColor != CHART_COLOR) {
            crossHair.setColor(CHART_COLOR)

            repaint()
        }
    }

    /**
     * Chart overlay to show currently selected point in the timeline.
     */
    private[this] class PointTip extends Drawable {
        /**
         * The tip box sits 10 px right of and 30 px above the point.
         */
        private[this] final val xOff = 10
        private[this] final val yOff = -30

        var visible: Boolean = true
        var text: (String, String) = null

        private[this] var loc: (Int, Int) = null

        /**
         * Sets tooltip location.
         */
        def location(x: Double, y: Double) {
            loc = (x.toInt + xOff, y.toInt + yOff)
        }

        @impl def draw(g: Graphics) {
            if (g == null || !visible)
                return

            // Read once so the null check and the drawing use the same tuple.
            val loc = this.loc

            if (loc == null)
                return

            // Drawn on a copy that is disposed in finally, so font and colour changes don't reach
            // the chart's Graphics.
            val g2 = g.create

            try {
                val metrics = g2.getFontMetrics(TIP_FONT)
                val txtW = metrics.stringWidth(text._1) max metrics.stringWidth(text._2)
                val txtH = metrics.getHeight
                val txtBaseLine = metrics.getAscent

                // 6 px padding on each side: text width 80 and line height 15 give a 92 x 42 box.
                val tipW = txtW + 12
                val tipH = txtH * 2 + 12

                var x = loc._1
                var y = loc._2

                // Adjust to be always visible.
                if (y < 0)
                    // Clamps the box below the top edge.
                    y = 5

                val chartH = getChartHeight

                // Lifts the box above the bottom, and past the right end flips it to the left:
                // px+10-tipW-20 puts it tipW+10 px left of the point.
                if (y + tipH > chartH)
                    y = chartH - tipH - 5
                if (x + tipW > getXEnd)
                    x = x - tipW - 20

                // Set styles.
                g2.setColor(TIP_BACKGROUND_COLOR)
                g2.fillRoundRect(x, y, tipW, tipH, 6, 6)

                g2.setFont(TIP_FONT)
                g2.setColor(TIP_COLOR)

                g2.drawString(text._1, x + 6, y + 6 + txtBaseLine)
                // The second line is one line height below the first.
                g2.drawString(text._2, x + 6, y + 6 + txtH + txtBaseLine)
            }
            finally {
                g2.dispose()
            }
        }

        /**
         *  The listener for last disappear event.
         */
        private[this] var lastDisappearLsnr: ActionListener = null

        /**
         * Schedules disappear after delay.
         *
         * @param c Chart to repaint.
         */
        def scheduleDisappear(c: Chart) {
            val lsnr = new ActionListener {
                @impl def actionPerformed(e: ActionEvent) {
                    // Only the newest timer hides the tip: moves at 0 s and 3 s hide it at 8 s,
                    // and the 5 s timer does nothing.
                    if (lastDisappearLsnr == this) {
                        visible = false

                        c.repaint()
                    }
                }
            }

            lastDisappearLsnr = lsnr

            // A single-shot timer that fires after 5000 ms.
            val timer = new Timer(5000, lsnr)

            timer.setRepeats(false)
            timer.start()
        }
    }
}
