package org.renvano.visor.gui.charts

import java.awt.event._
import java.awt.geom.Point2D
import java.awt.Graphics
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import javax.swing.Timer

import com.jidesoft.chart.Drawable
import com.jidesoft.chart.event.ChartCrossHair
import com.jidesoft.chart.model.ChartPoint
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.VisorChartDefaults._
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChart

/**
 * This class represents a visor chart cross hair - a pair of perpendicular lines.
 *
 * @param chart Reference to visor chart this cross hair belongs to.
 */
class VisorChartCrossHair(chart: VisorTimeLineChart) extends ChartCrossHair(chart) with PropertyChangeListener {
    /**
     * This class represents a lightweight tip - balloon with information about point.
     */
    private[this] class VisorPointTip extends Drawable {
        final private[this] val xOff = 10

        final private[this] val yOff = -30

        var visible = true

        var text: (String, String) = null

        private[this] var loc: (Int, Int) = null

        /**
         * Changes tip location.
         *
         * @param x X coordinate.
         * @param y Y coordinate.
         */
        def location(x: Double, y: Double) {
            // The tip sits 10 px right of and 30 px above the point, e.g. pixel (100, 200) gives
            // (110, 170).
            loc = (x.toInt + xOff, y.toInt + yOff)
        }

        /**
         * Draws point tip  - balloon with information about point
         *
         * @param g Graphics.
         */
        @impl def draw(g: Graphics) {
            if (g != null && visible) {
                val l = loc

                if (l != null) {
                    // Font and color are set on a copy so they do not leak into the chart's
                    // graphics; the finally block always disposes it.
                    val g2 = g.create

                    try {
                        val metrics = g2.getFontMetrics(TIP_FONT)

                        // The tip is as wide as its longer line.
                        val txtW = math.max(metrics.stringWidth(text._1), metrics.stringWidth(text._2))
                        val txtH = metrics.getHeight
                        val txtBaseLine = metrics.getAscent

                        // Extra space outside the border.
                        val tipW = txtW + 12
                        // Two text lines plus 6 px padding above and below, e.g. line height 15
                        // gives 42.
                        val tipH = txtH * 2 + 12

                        var x = l._1
                        var y = l._2

                        // Tip should be visible.
                        if (y < 0)
                            y = 5

                        val chartH = chart.getChartHeight

                        if (y + tipH > chartH)
                            // The bottom clamp runs after the top clamp, so on a chart shorter
                            // than the tip the bottom edge wins.
                            y = chartH - tipH - 5

                        // The tip flips to the left so its right edge ends 10 px left of the
                        // point.
                        if (x + tipW > chart.getXEnd) x = x - tipW - 20

                        g2.setColor(TIP_BACKGROUND_COLOR)

                        g2.fillRoundRect(x, y, tipW, tipH, 6, 6)

                        g2.setFont(TIP_FONT)
                        g2.setColor(TIP_COLOR)

                        // Extra space from border.
                        g2.drawString(text._1, x + 6, y + 6 + txtBaseLine)
                        g2.drawString(text._2, x + 6, y + 6 + txtH + txtBaseLine)
                    }
                    finally {
                        g2.dispose()
                    }
                }
            }
        }
    }

    /**
     * Fires 500 ms after the cross hair first moves while hidden, showing the tip at the last
     * recorded position and switching to immediate updates.
     */
    private[this] val showTimer = new Timer(500, new ActionListener {
        @impl def actionPerformed(ae: ActionEvent) {
            visible = true

            showToolTip(xPrev, yPrev)
        }
    })

    /**
     * Hides the tip 5 s after it was shown; clearing the visible flag makes the next move wait for
     * the show delay again.
     */
    private[this] val hideTimer = new Timer(5000, new ActionListener {
        def actionPerformed(e: ActionEvent) {
            tip.visible = false
            visible = false

            chart.repaint()
        }
    })

    /** Current tip. */
    private[this] var tip = new VisorPointTip

    /** Current visible state. */
    private[this] var visible = false

    /** Last cross hair position waiting for the tip to be shown. */
    private[this] var xPrev = .0
    private[this] var yPrev = .0

    assert(chart != null)

    // Additional initialization.
    setColor(CHART_CROSSHAIR_COLOR)
    setCircleDiameter(4)
    setSnapToPoints(false)

    // Both timers fire once per start.
    hideTimer.setRepeats(false)
    showTimer.setRepeats(false)

    // Add listener for cross hair events.
    addPropertyChangeListener(this)

    /**
     * Creates and shows tooltip with information about specified point.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    private[this] def showToolTip(x: Double, y: Double) {
        // The tip is added to the chart only once and then reused.
        if (!chart.containsDrawable(tip))
            chart.addDrawable(tip)

        val tipPnt = new Point2D.Double(x, y)

        // A tip is shown only for the series whose model the cross hair observes; otherwise
        // nothing is shown and the hide timer is not started.
        chart.getSeries.find(t => t._2 == getObservedModel) match {
            case Some(tup) =>
                tip.text = tup._1.crosshair(x, y)
                tip.visible = true

                val px = chart.calculatePixelPoint(tipPnt)

                tip.location(px.getX, px.getY)

                chart.repaint()

                // Run timer to hide tip after delay.
                hideTimer.restart()
            case None =>
        }
    }

    /**
     * Overrides mouseExited event handler.
     *
     * @param e Mouse event.
     */
    override def mouseExited(e: MouseEvent) {
        // Leaving the chart resets everything to the hidden state, so re-entering waits for the
        // show delay again.
        visible = false
        tip.visible = false

        showTimer.stop()
        hideTimer.stop()

        chart.repaint()

        super.mouseExited(e)
    }

    /**
     * Overrides property change event handler.
     *
     * @param e Property change event.
     */
    @impl def propertyChange(e: PropertyChangeEvent) {
        val propertyName = e.getPropertyName

        if ("Position" == propertyName) {
            if (visible) {
                val pnt = e.getNewValue.asInstanceOf[ChartPoint]

                if (pnt != null) {
                    val x = pnt.getX.position
                    val y = pnt.getY.position

                    showToolTip(x, y)
                }
            }
            else {
                val pnt = e.getNewValue.asInstanceOf[ChartPoint]

                if (pnt != null) {
                    xPrev = pnt.getX.position
                    yPrev = pnt.getY.position

                    // The running timer is not restarted, so the delay counts from the first move,
                    // not the last.
                    if (!showTimer.isRunning) showTimer.start()
                }
            }
        }
    }
}
