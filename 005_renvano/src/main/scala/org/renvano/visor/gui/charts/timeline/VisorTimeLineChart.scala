/*
 * Draws a time-line XY chart whose series, Y axis and time span come from a
 * VisorTimeLineChartModel. Construction styles the chart, creates the cross hair and then builds
 * one DefaultChartModel per enabled series through recalculateBody. A model change triggers a full
 * rebuild, while each TOPOLOGY event from cindy either appends the latest point of every series
 * and trims old points, or clears and rebuilds when the connection state changes. The fields
 * series, xMin and xMax are shared by these paths, and the X axis always follows xMin and xMax. A
 * PointTip drawable shows the cross-hair value and hides itself five seconds after its last move.
 */
package org.renvano.visor.gui.charts.timeline

import com.jidesoft.chart.model.{ChartPoint, Chartable, DefaultChartModel}
import com.jidesoft.chart._
import com.jidesoft.chart.axis.TimeAxis
import com.jidesoft.chart.event.ChartCrossHair
import com.jidesoft.range.{TimeRange, NumericRange}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel._
import org.renvano.visor.gui.model.data.VisorUpdateSource._
import java.awt.event.{ActionEvent, ActionListener}
import java.awt.geom.Point2D
import java.awt.Graphics
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import javax.swing.Timer

/**
 * Time line chart component.
 */
class VisorTimeLineChart(val model: VisorTimeLineChartModel) extends Chart {
    // Every axis, series and listener below is read from the model, so a missing model fails here
    // rather than partway through construction.
    assert(model != null)

    /** Data series for this chart. */
    private[this] var series = Seq.empty[(VisorTimeLineChartSeries, DefaultChartModel)]

    /** Minimum value on X axis. */
    private[this] var xMin = Long.MaxValue

    /** Maximum value on X axis. */
    private[this] var xMax = Long.MinValue

    /** Tip for data point under cross hair. */
    private[this] var tip: PointTip = null

    // Basic chart initialization.
    setAllowTickLabelOverlap(false)
    setAntiAliasing(true)
    setHighQuality(true)
    setChartType(ChartType.XY)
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
    setAnimateOnShow(true)

    /**
     * The time axis starts with an empty now..now range; recalculateBody sets the real window a
     * few lines later.
     */
    val now = System.currentTimeMillis()

    val xAxis = new TimeAxis(new TimeRange(now, now))

    xAxis.setAxisColor(CHART_AXIS_COLOR)

    model.yAxis.setAxisColor(CHART_AXIS_COLOR)

    setXAxis(xAxis)
    setYAxis(model.yAxis)

    /**
     * This must come before recalculateBody, which calls enable/disableCrossHair on crossHair;
     * called earlier, crossHair would still be null.
     */
    private[this] val crossHair = createCrossHair()

    recalculateBody()

    // Add model change listener.
    model.addListener(() => recalculate())

    // Add topology change listener.
    cindy.register(this, TOPOLOGY, _ => update())

    /**
     * Starts false, so the first TOPOLOGY event takes the else branch in update and clears, then
     * rebuilds if cindy reports a connection.
     */
    var active = false

    /**
     * Rebuilds this chart from the model on the event queue.
     */
    private[this] def recalculate() {
        // Model-driven rebuilds run with show animation off, unlike the setting left at the end of
        // construction.
        setAnimateOnShow(false)

        eventQueue {
            recalculateBody()
        }
    }

    /**
     * Appends latest points on topology update, or rebuilds the chart when connection state changes.
     */
    private[this] def update() {
        eventQueue {
            if (active) {
                // Still connected: the next event appends again. Disconnected: the next event goes
                // to the else branch and clears the chart.
                active = cindy.isConnected

                var chartMin = -1L
                var chartMax = -1L

                for ((s, mdl) <- series) {
                    // Each series starts from the shared window, not its own, so addPoint only
                    // widens xMin..xMax.
                    var min = xMin
                    var max = xMax

                    // Get last data point for this metrics.
                    val pnt = s.latestPoint

                    // Adjust Y axis range if it's no longer applicable.
                    val r = model.yAxis.getRange.asInstanceOf[NumericRange]

                    val y = pnt.getY.position()

                    // The Y axis only grows here: a point above the current max widens it through
                    // filterYAxis, and lower points never shrink it.
                    if (y > r.getMax) {
                        val adjusted = model.filterYAxis(r.getMin, y)

                        r.adjust(adjusted._1, adjusted._2)
                    }

                    val range = addPoint(pnt, mdl, (min, max))

                    min = range._1
                    max = range._2

                    // Remove outdated points.
                    while (max - min > model.xSpan && mdl.getPointCount >= 2) {
                        // For example, with xSpan 60000, max 70000 and points at 0, 5000 and
                        // 20000: dropping 0 gives 65000, which is still too wide, and dropping
                        // 5000 gives 50000, so the loop stops. At least two points always stay.
                        mdl.removePoint(0)

                        min = mdl.getPoint(0).getX.position.toLong
                    }

                    // Find minimum and maximum for all series.
                    chartMin = if (chartMin == -1) min else math.min(chartMin, min)
                    chartMax = if (chartMax == -1) max else math.max(chartMax, max)
                }

                xMin = chartMin
                xMax = chartMax

                adjustXAxis(xMin, xMax)
            }
            else {
                active = cindy.isConnected

                // Both a lost connection and a new connection wipe the plotted points. A rebuild
                // follows only when the chart is connected.
                clear()

                if (active)
                    recalculateBody()
            }
        }
    }

    /**
     * Clears this chart.
     */
    def clear() {
        // Only the points are removed; series, axis ranges and renderers stay as they are.
        for ((series, mdl) <- series)
            if (mdl.getPointCount > 0)
                mdl.clearPoints()
    }

    /**
     * Recreates chart models for all enabled series within current time span.
     */
    private[this] def recalculateBody() {
        // Remove all models and their renderers.
        removeModels()

        val now = System.currentTimeMillis()

        // For example, with xSpan 60000 and now 1000000, only points from 940000 to 1000000 are
        // loaded.
        val (low, high) = (now - model.xSpan, now)

        // The bounds start inverted, so the first added point sets both min and max.
        var min = high
        var max = low

        // yMax is not reset for each series, so every Y-axis adjustment uses the largest value
        // seen so far across all enabled series.
        var yMax = 0.0
        var totalPntCnt = 0

        series = Seq.empty

        for (s <- model.series if s.isEnabled) {
            val mdl = new DefaultChartModel(s.name)

            for (pnt <- s.rangePoints(low, high).sortBy(_.getX.position)) {
                yMax = math.max(pnt.getY.position, yMax)

                val t = addPoint(pnt, mdl, (min, max))

                min = t._1
                max = t._2
            }

            // Adjust Y axis range if it's no longer applicable.
            val r = model.yAxis.getRange.asInstanceOf[NumericRange]

            val adjusted = model.filterYAxis(r.getMin, yMax)

            r.adjust(adjusted._1, adjusted._2)

            series = series :+ (s, mdl)

            addModel(mdl, s.style)

            totalPntCnt += mdl.getPointCount
        }

        // With no points at all, the axis falls back to the whole requested window instead of the
        // inverted start values.
        xMin = if (totalPntCnt == 0) low else min
        xMax = if (totalPntCnt == 0) high else max

        adjustXAxis(xMin, xMax)

        // Disable cross hair if there is no data points.
        if (totalPntCnt == 0)
            disableCrossHair()
        else
            enableCrossHair()
    }

    /**
     * Adds point to model and widens given X range to include it.
     *
     * @param pnt Point to add.
     * @param m Model to add point to.
     * @param range Current X range.
     * @return Widened X range.
     */
    private[this] def addPoint(pnt: Chartable, m: DefaultChartModel, range: (Long, Long)): (Long, Long) = {
        // Returns the new bounds instead of updating fields, so callers can build a per-series or
        // per-rebuild range.
        m.addPoint(pnt)

        val x = pnt.getX.position.toLong

        (math.min(x, range._1), math.max(x, range._2))
    }

    /**
     * Sets X axis range if it is not empty.
     *
     * @param min Range minimum.
     * @param max Range maximum.
     */
    private[this] def adjustXAxis(min: Long, max: Long) {
        // A single point or no points gives max <= min; the axis then keeps its previous range
        // instead of collapsing to zero width.
        if (max > min) {
            val r = getXAxis.getRange.asInstanceOf[TimeRange]

            // Each bound is set only when it differs, which avoids needless range updates on every
            // tick.
            if (r.lower.getTime != min)
                r.setMin(min)

            if (r.upper.getTime != max)
                r.setMax(max)
        }
    }

    /**
     * Creates cross hair that shows a tip for the point under it.
     *
     * @return Cross hair.
     */
    private[this] def createCrossHair() = {
        val ch = new ChartCrossHair(this)

        ch.setColor(CHART_CROSSHAIR_COLOR)
        ch.setCircleDiameter(4)
        // The cross hair follows the mouse freely; the tip shows the position under it, not the
        // nearest data point.
        ch.setSnapToPoints(false)

        ch.addPropertyChangeListener(new PropertyChangeListener {
            def propertyChange(evt: PropertyChangeEvent) {
                evt.getPropertyName match {
                    case "Position" =>
                        val pnt = evt.getNewValue.asInstanceOf[ChartPoint]

                        if (pnt != null) {
                            val x = pnt.getX.position
                            val y = pnt.getY.position

                            val tipPnt = new Point2D.Double(x, y)

                            // One tip is created on first use and reused for every later move.
                            if (tip == null) {
                                tip = new PointTip()

                                addDrawable(tip)
                            }

                            // The series is matched by the chart model the cross hair observes.
                            // With no match, the tip keeps its old text and position.
                            series.find(t => t._2 == ch.getObservedModel) match {
                                case Some((s, _)) =>
                                    tip.text = s.crosshair(x, y)
                                    tip.visible = true

                                    // The data-space position is turned into pixels because the
                                    // tip is drawn in screen coordinates.
                                    val px = calculatePixelPoint(tipPnt)

                                    tip.location(px.getX, px.getY)
                                    tip.scheduleDisappear(VisorTimeLineChart.this)

                                    repaint()

                                case None => // No-op.
                            }
                        }

                    // Hiding the cross hair also hides the tip, so no stale value stays on screen.
                    case "Visible" if tip != null =>
                        tip.visible = false

                        repaint()

                    case _ => // No-op.
                }
            }
        })

        addMouseListener(ch)
        addMouseMotionListener(ch)
        addDrawable(ch)

        ch
    }

    /**
     * Makes cross hair visible.
     */
    private[this] def enableCrossHair() {
        // Comparing colors first means a repaint happens only when the state actually changes.
        if (crossHair.getColor != CHART_CROSSHAIR_COLOR) {
            crossHair.setColor(CHART_CROSSHAIR_COLOR)

            repaint()
        }
    }

    /**
     * Hides cross hair by painting it in chart background color.
     */
    private[this] def disableCrossHair() {
        // The cross hair is still attached and gets mouse events; painted in CHART_COLOR, it
        // blends into the background.
        if (crossHair.getColor != CHART_COLOR) {
            crossHair.setColor(CHART_COLOR)

            repaint()
        }
    }

    /**
     * Unregisters this chart from model updates.
     */
    def cleanup() {
        cindy.unregister(this)
    }

    /**
     * Formatted point tip.
     */
    private[this] class PointTip extends Drawable {
        /** X offset of the tip. */
        private[this] final val xOff = 10

        /** Y offset of the tip. */
        private[this] final val yOff = -30

        /** Whether tip is shown. */
        var visible = true

        /** Text to show in tip. */
        var text: (String, String) = null

        /** Tip location in screen coordinates. */
        private[this] var loc: (Int, Int) = null

        /** Link to last listener for disappear of this tip. */
        private[this] var lastDisappearLsnr: ActionListener = null

        /**
         * Relocate this tip.
         *
         * @param x X screen coordinate.
         * @param y Y screen coordinate.
         */
        def location(x: Double, y: Double) {
            // The offsets place the tip 10 pixels right of and 30 above the point.
            loc = (x.toInt + xOff, y.toInt + yOff)
        }

        @impl def draw(g: Graphics) {
            if (g == null) return

            if (!visible || loc == null) return

            // Font and color changes go to a copy, and the finally block disposes it, so the
            // caller's Graphics keeps its state.
            val g2 = g.create()

            try {
                val metrics = g2.getFontMetrics(TIP_FONT)

                val txtW = math.max(metrics.stringWidth(text._1), metrics.stringWidth(text._2))
                val txtH = metrics.getHeight
                val txtBaseLine = metrics.getAscent

                val tipW = txtW + 12
                // The box holds two text lines with 6 pixels of padding on every side, hence the
                // extra 12 in each size.
                val tipH = txtH * 2 + 12

                var x = loc._1
                var y = loc._2

                if (y < 0)
                    // A tip that would start above the chart is pushed down to 5 pixels from the
                    // top.
                    y = 5

                val chartH = getChartHeight

                if (y + tipH > chartH)
                    y = chartH - tipH - 5

                if (x + tipW > getXEnd)
                    // The tip flips to the left of the point: x was point+10, so its right edge
                    // lands at point-10.
                    x = x - tipW - 20

                g2.setColor(TIP_BACKGROUND_COLOR)
                g2.fillRoundRect(x, y, tipW, tipH, 6, 6)

                g2.setFont(TIP_FONT)
                g2.setColor(TIP_COLOR)

                g2.drawString(text._1, x + 6, y + 6 + txtBaseLine)
                g2.drawString(text._2, x + 6, y + 6 + txtH + txtBaseLine)
            }
            finally {
                g2.dispose()
            }
        }

        def scheduleDisappear(c: Chart) {
            val lsnr = new ActionListener {
                @impl def actionPerformed(e: ActionEvent) {
                    // Each call makes a new one-shot timer. Only the listener from the latest call
                    // hides the tip, so timers from earlier moves do nothing after the tip has
                    // moved again.
                    if (lastDisappearLsnr == this) {
                        visible = false

                        c.repaint()
                    }
                }
            }

            lastDisappearLsnr = lsnr

            // javax.swing.Timer fires on the event dispatch thread, so visible is changed on the
            // same thread that paints.
            val timer = new Timer(5000, lsnr)

            timer.setRepeats(false)

            timer.start()
        }
    }
}
