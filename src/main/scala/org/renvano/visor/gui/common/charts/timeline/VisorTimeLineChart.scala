/*
 * Shows a live XY time-line chart of the enabled series in a VisorTimeLineChartModel, drawn over a
 * window of the last xSpan milliseconds. recalculateBody rebuilds one DefaultChartModel per
 * enabled series from its stored points, and it runs at construction and whenever the model
 * notifies a change. Each TOPOLOGY event from VisorGuiModel.cindy calls update, which appends each
 * series' latest point, drops old points and narrows the x axis. The fields series, xMin, xMax and
 * active are shared between these paths, and every change to them is queued through eventQueue.
 * Crosshair moves feed a PointTip drawable that hides itself five seconds after the last move, and
 * cleanup unregisters the topology listener.
 */
package org.renvano.visor.gui.common.charts.timeline

import java.awt.event.{ActionEvent, ActionListener}
import java.awt.geom.Point2D
import java.awt.Graphics
import java.beans.{PropertyChangeListener, PropertyChangeEvent}
import javax.swing.Timer

import com.jidesoft.chart.{ChartType, Chart, Drawable}
import com.jidesoft.chart.axis.TimeAxis
import com.jidesoft.chart.event.ChartCrossHair
import com.jidesoft.chart.model.{Chartable, ChartPoint, DefaultChartModel}
import com.jidesoft.range.{NumericRange, TimeRange}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.common.charts.VisorChartDefaults._
import org.renvano.visor.gui.model.VisorGuiModel
import org.renvano.visor.gui.model.data.VisorUpdateSource._

/**
 * Time line chart.
 *
 * This view of the chart pulls model for update on topology update events
 * supplied by Visor GUI model.
 *
 * @param model Chart model.
 */
class VisorTimeLineChart(val model: VisorTimeLineChartModel) extends Chart {
    // The constructor reads model.yAxis and registers a listener on the model, so a null model
    // fails here instead of further on.
    assert(model != null)

    /** Series. */
    private[this] var series = Seq.empty[(VisorTimeLineChartSeries, DefaultChartModel)]

    /** X axis minimum value. */
    private[this] var xMin = Long.MaxValue

    /** X axis maximum value. */
    private[this] var xMax = Long.MinValue

    /**
     * Point tip drawable.
     */
    private[this] class PointTip extends Drawable {
        /**
         * The tip box starts 10 px right of and 30 px above the crosshair pixel.
         */
        final private[this] val xOff = 10
        final private[this] val yOff = -30

        /**
         * These fields are set by the crosshair listener: text before the first draw, and visible
         * again by the disappear timer.
         */
        var visible: Boolean = true
        var text: (String, String) = null
        private[this] var loc: (Int, Int) = null
        private[this] var lastDisappearLsnr: ActionListener = null

        def location(x: Double, y: Double) {
            loc = (x.toInt + xOff, y.toInt + yOff)
        }

        @impl def draw(g: Graphics) {
            if (g == null || !visible)
                return

            // loc stays null until location is called, and null does not match the tuple pattern,
            // so nothing is drawn before then.
            loc match {
                case (x0, y0) =>
                    val g2 = g.create()

                    try {
                        val metrics = g2.getFontMetrics(TIP_FONT)

                        // The box fits the wider of the two lines plus 6 px padding on each side.
                        // For example, txtW 80 and txtH 14 give a box of 92 by 40.
                        val txtW = math.max(metrics.stringWidth(text._1), metrics.stringWidth(text._2))
                        val txtH = metrics.getHeight
                        val txtBaseLine = metrics.getAscent

                        val tipW = txtW + 12
                        val tipH = txtH * 2 + 12

                        var x = x0
                        var y = y0

                        // Top edge correction.
                        if (y < 0) {
                            y = 5
                        }

                        val chartH = getChartHeight

                        // Bottom edge correction.
                        if (y + tipH > chartH) {
                            y = chartH - tipH - 5
                        }

                        // Right hand correction.
                        if (x + tipW > getXEnd) {
                            // When the box would cross the plot's right end, it flips to the left
                            // of the point; the 20 covers both 10 px offsets.
                            x = x - tipW - 20
                        }

                        g2.setColor(TIP_BACKGROUND_COLOR)
                        g2.fillRoundRect(x, y, tipW, tipH, 6, 6)

                        g2.setFont(TIP_FONT)
                        g2.setColor(TIP_COLOR)

                        g2.drawString(text._1, x + 6, y + 6 + txtBaseLine)
                        g2.drawString(text._2, x + 6, y + 6 + txtH + txtBaseLine)
                    }
                    finally {
                        // Font and colour were changed on a copy of the graphics, so disposing it
                        // keeps them from leaking into the chart's own painting.
                        g2.dispose()
                    }
                case _ =>
            }
        }

        /**
          * Schedule disappear callback.
          *
          * @param c Chart to repaint when tip disappears.
          */
        def scheduleDisappear(c: Chart) {
            val lsnr = new ActionListener() {
                @impl def actionPerformed(e: ActionEvent) {
                    // Only the most recently scheduled listener hides the tip.
                    if (lastDisappearLsnr == this) {
                        visible = false

                        c.repaint()
                    }
                }
            }

            // Replacing the field turns listeners from earlier calls into no-ops. For example,
            // hovering at 0 s and 3 s lets the first timer fire at 5 s with no effect, and the tip
            // hides at 8 s.
            lastDisappearLsnr = lsnr

            // A one-shot timer set to 5000 ms.
            val timer = new Timer(5000, lsnr)

            timer.setRepeats(false)
            timer.start()
        }
    }

    /** Point tip. */
    private[this] var tip: PointTip = null

    // Configure chart.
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

    // Show animation stays on for the first display; recalculate turns it off before every later
    // reload.
    setAnimateOnShow(true)

    /**
     * The axis starts with a zero-width range, which adjustXAxis widens once points exist.
     */
    val now = System.currentTimeMillis()

    // X axis.
    val xAxis: TimeAxis = new TimeAxis(new TimeRange(now, now))

    xAxis.setAxisColor(CHART_AXIS_COLOR)

    // Y axis.
    model.yAxis.setAxisColor(CHART_AXIS_COLOR)

    // Set axes.
    setXAxis(xAxis)
    // The crosshair must be created before the recalculateBody call below, because that call
    // enables or disables it.
    setYAxis(model.yAxis)

    // Create and add cross hair.
    private[this] val crossHair = createCrossHair()

    // Chart recalculation.
    recalculateBody()

    /**
     * Recalculates entire chart with new model.
     */
    private[this] def recalculate() {
        // Reloads caused by model changes are drawn without animation.
        setAnimateOnShow(false)

        eventQueue(recalculateBody)
    }

    // On-chart model update.
    model.addListener(recalculate)

    /** Flag indicating whether or not this chart is connected and updated. */
    var active = false

    /**
     * Update callback.
     */
    private[this] def update() {
        eventQueue(() => {
            if (active) {
                // Connection state is re-read here. If it dropped, this pass still adds points,
                // and the next event takes the clearing branch.
                active = VisorGuiModel.cindy.isConnected

                // -1 marks that no series has been seen yet. With no series, both stay -1 and
                // adjustXAxis ignores them.
                var chartMin = -1L
                var chartMax = -1L

                series.foreach {
                    case (s, mdl) =>
                        // Every series starts from the chart-wide bounds, not from bounds of its
                        // own.
                        var min = xMin
                        var max = xMax

                        val pnt = s.latestPoint

                        val r = model.yAxis.getRange.asInstanceOf[NumericRange]

                        val y = pnt.getY.position

                        // The y range only grows upward, and only when the newest value exceeds
                        // the current maximum; filterYAxis picks the new bounds.
                        if (y > r.getMax) {
                            val pair = model.filterYAxis(r.getMin, y)

                            r.adjust(pair._1, pair._2)
                        }

                        val range = addPoint(pnt, mdl, (min, max))

                        min = range._1
                        max = range._2

                        // Oldest points are dropped while the span exceeds xSpan, keeping at least
                        // two points. For example, with xSpan 60000, min 0 and max 70000, removal
                        // goes on until the first remaining x is at least 10000.
                        while (max - min > model.xSpan && mdl.getPointCount > 2) {
                            mdl.removePoint(0)

                            min = mdl.getPoint(0).getX.position.toLong
                        }

                        // The axis takes the largest series minimum and the smallest series
                        // maximum, so it covers only the time that every series spans.
                        chartMin = if (chartMin == -1) min else Math.max(chartMin, min)
                        chartMax = if (chartMax == -1) max else Math.min(chartMax, max)
                }

                xMin = chartMin
                xMax = chartMax

                adjustXAxis(xMin, xMax)
            }
            else {
                active = VisorGuiModel.cindy.isConnected

                // Points are cleared on every inactive pass; the series are rebuilt only once the
                // connection is back.
                clear()

                if (active)
                    recalculateBody()
            }
        })
    }

    // On-chart update.
    VisorGuiModel.cindy.register(this, TOPOLOGY, _ => update())

    /**
     * Clears all points on this chart series leaving the series themselves.
     */
    def clear() {
        series foreach (t => {
            val mdl = t._2

            // Empty models are left alone.
            if (mdl.getPointCount > 0)
                mdl.clearPoints()
        })
    }

    /**
     * Recalculates entire chart with new model.
     */
    private[this] def recalculateBody() {
        // Clear all models from chart.
        removeModels()

        val now = System.currentTimeMillis()

        val (low, high) = (now - model.xSpan, now)

        // The bounds start inverted so that the first point sets both. With no points they stay
        // inverted, and the fallback below handles that.
        var min = high
        var max = low

        // yMax is not reset per series, so each series' y adjustment includes the maxima of the
        // series before it.
        var yMax = 0d

        var totalPntCnt = 0

        series = Seq.empty

        // Reload all models.
        model.series.filter(_.isEnabled).foreach(s => {
            val mdl = new DefaultChartModel(s.name)

            // Points are added in ascending x, which update relies on when it trims from index 0.
            s.rangePoints(low, high).sortBy(_.getX.position).foreach(pnt => {
                yMax = math.max(pnt.getY.position, yMax)

                val t = addPoint(pnt, mdl, (min, max))

                min = t._1
                max = t._2
            })

            val r = model.yAxis.getRange.asInstanceOf[NumericRange]

            val pair = model.filterYAxis(r.getMin, yMax)

            r.adjust(pair._1, pair._2)

            series :+= (s, mdl)

            addModel(mdl, s.style)

            // Only a total of zero matters: it chooses the empty-window fallback and hides the
            // crosshair.
            totalPntCnt += mdl.getPointCount
        })

        // With no points, the axis shows the whole window from low to high.
        xMin = if (totalPntCnt == 0) low else min
        xMax = if (totalPntCnt == 0) high else max

        adjustXAxis(xMin, xMax)

        // Reset cross hair actuality on recalculation.
        if (totalPntCnt == 0)
            // A disabled crosshair is painted in the chart background colour, which makes it
            // invisible.
            disableCrossHair()
        else
            enableCrossHair()
    }

    /**
     * Adds point to the model and returns new chart range.
     *
     * @param pnt Charting point to add.
     * @param m Chart model to add point to.
     * @param range Old chart range.
     * @return Chart range after point was added.
     */
    private[this] def addPoint(pnt: Chartable, m: DefaultChartModel, range: (Long, Long)): (Long, Long) = {
        m.addPoint(pnt)

        // The x position is a time in milliseconds and is truncated to a Long.
        val x = pnt.getX.position.toLong

        (math.min(x, range._1), math.max(x, range._2))
    }

    /**
     * Adjust x-axis range.
     *
     * @param min Minimum values.
     * @param max Maximum values.
     */
    private[this] def adjustXAxis(min: Long, max: Long) {
        // Zero-width or inverted ranges are ignored, and each bound is set only when it differs
        // from the current one.
        if (max > min) {
            val r = getXAxis.getRange.asInstanceOf[TimeRange]

            if (r.lower().getTime != min)
                r.setMin(min)

            if (r.upper().getTime != max)
                r.setMax(max)
        }
    }

    /**
     * Creates chart cross hair with appropriate listeners.
     *
     * @return Newly created chart cross hair.
     */
    private[this] def createCrossHair(): ChartCrossHair = {
        val ch = new ChartCrossHair(VisorTimeLineChart.this)

        ch.setColor(CHART_CROSSHAIR_COLOR)
        ch.setCircleDiameter(4)
        // Without snapping, the crosshair reports the data coordinates under the cursor.
        ch.setSnapToPoints(false)

        ch.addPropertyChangeListener(new PropertyChangeListener {
            def propertyChange(evt: PropertyChangeEvent) {
                val propertyName: String = evt.getPropertyName

                if (propertyName == "Position") {
                    val pnt = evt.getNewValue.asInstanceOf[ChartPoint]

                    if (pnt != null) {
                        val x = pnt.getX.position
                        val y = pnt.getY.position

                        val tipPnt = new Point2D.Double(x, y)

                        if (tip == null) {
                            tip = new PointTip

                            addDrawable(tip)
                        }

                        // The tip text comes from whichever series owns the model the crosshair
                        // observes; if none matches, the tip is left unchanged.
                        series find(t => t._2 == ch.getObservedModel) match {
                            case Some(t) =>
                                tip.text = t._1.crosshair(x, y)
                                tip.visible = true

                                // Data coordinates are converted to pixels so the tip is drawn
                                // next to the cursor.
                                val px = calculatePixelPoint(tipPnt)

                                tip.location(px.getX, px.getY)

                                tip.scheduleDisappear(VisorTimeLineChart.this)

                                repaint()

                            case _ =>
                        }
                    }
                }
                else if (propertyName == "Visible" && tip != null) {
                    // When the crosshair is hidden, the tip is hidden with it.
                    tip.visible = false

                    repaint()
                }
            }
        })

        // The crosshair follows mouse presses and moves and is painted as a chart drawable.
        addMouseListener(ch)
        addMouseMotionListener(ch)
        addDrawable(ch)

        ch
    }

    /**
     * Enables cross hair repainting.
     */
    private[this] def enableCrossHair() {
        // The chart repaints only when the colour actually changes.
        if (crossHair.getColor != CHART_CROSSHAIR_COLOR) {
            crossHair.setColor(CHART_CROSSHAIR_COLOR)

            this.repaint()
        }
    }

    /**
     * Disables cross hair repainting.
     */
    private[this] def disableCrossHair() {
        if (crossHair.getColor != CHART_COLOR) {
            crossHair.setColor(CHART_COLOR)

            this.repaint()
        }
    }

    /**
     * Cleans the chart up before shutting down.
     */
    def cleanup() {
        // Without this call, topology events would keep invoking update after shutdown.
        VisorGuiModel.cindy.unregister(this)
    }
}
