package org.renvano.visor.gui.charts

import java.awt.event.{ActionEvent, ActionListener, MouseEvent}
import java.awt.geom.Point2D
import java.awt.{Graphics, Graphics2D}
import java.beans.{PropertyChangeEvent, PropertyChangeListener}
import javax.swing.{SwingUtilities, Timer}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.charts.timeline.VisorTimeLineChart
import org.renvano.visor.gui.common.VisorStyledLabel

import scala.math._

import com.jidesoft.chart.Drawable
import com.jidesoft.chart.event.ChartCrossHair
import com.jidesoft.chart.model.ChartPoint

/**
 * Cross hair with tool tip for Visor chart.
 */
class VisorChartCrossHair(chart: VisorTimeLineChart) extends ChartCrossHair(chart) with PropertyChangeListener {
    /**
     * Simple tip for cross hair with rounded corners.
     */
    private[this] class VisorPointTip extends Drawable {
        /** Offsets from cross hair point. */
        private[this] final val xOff = 10
        private[this] final val yOff = -30

        /** Tip visibility. */
        var visible = true

        /** Text displayed in tip. */
        var text: (String, String) = null

        /** Location on the screen where tip is displayed. */
        private[this] var loc: (Int, Int) = null

        /** Label to render top part of the tip text. */
        private[this] val lblTop = new VisorStyledLabel()

        /** Label to render bottom part of the tip text. */
        private[this] val lblBottom = new VisorStyledLabel()

        /**
         * Sets tip location.
         *
         * @param x X coordinate of tip on the screen.
         * @param y Y coordinate of tip on the screen.
         */
        def location(x: Double, y: Double) {
            // The doubles are truncated to Int and then offset 10 px right and 30 px up, so
            // (100.7, 50.2) gives (110, 20).
            loc = (x.asInstanceOf[Int] + xOff, y.asInstanceOf[Int] + yOff)
        }

        /**
         * Draws tool tip with rounded corners.
         *
         * @param g Graphic context for rendering.
         */
        @impl def draw(g: Graphics) {
            if (g != null && visible) {
                // Read the location once so that the null check and the placement below use the
                // same tuple.
                val loc = this.loc

                if (loc != null) {
                    // Create a copy.
                    val g2 = g.create().asInstanceOf[Graphics2D]

                    try {
                        lblTop.setStyledText(text._1)
                        lblBottom.setStyledText(text._2)

                        val dimTop = lblTop.getPreferredSize
                        val dimBottom = lblBottom.getPreferredSize

                        val txtW = max(dimTop.width, dimBottom.width)
                        val txtH = dimTop.height

                        val tipW = txtW + 12
                        // The height is two rows of the top label's height plus 6 px padding on
                        // each side. With txtH = 16, tipH is 44.
                        val tipH = txtH * 2 + 12

                        var x = loc._1
                        var y = loc._2

                        // y goes negative when the point is within 30 px of the top, because of
                        // yOff.
                        if (y < 0)
                            y = 5

                        val chartH = chart.getChartHeight

                        if (y + tipH > chartH)
                            y = chartH - tipH - 5

                        if (x + tipW > chart.getXEnd)
                            // If the tip would cross the right edge, it flips to the left of the
                            // point. With x = 110 and tipW = 80, that gives 110 - 80 - 10 - 10 =
                            // 10.
                            x = x - tipW - xOff - 10

                        // This runs after the flip, so the left bound wins when the tip is wider
                        // than the plot area.
                        if (x < chart.getXStart + 5)
                            x = chart.getXStart + 5

                        g2.setColor(VisorChartDefaults.TIP_BACKGROUND_COLOR)

                        g2.fillRoundRect(x, y, tipW, tipH, VisorChartDefaults.TIP_RADIUS, VisorChartDefaults.TIP_RADIUS)

                        drawText(lblTop, text._1, x + 6, y + 6, g2)
                        drawText(lblBottom, text._2, x + 6, y + 6 + txtH, g2)
                    }
                    finally {
                        // The copy is disposed so that the colour set here does not leak into the
                        // chart's graphics.
                        g2.dispose()
                    }
                }
            }
        }

        private def drawText(lbl: VisorStyledLabel, text: String, x: Int, y: Int, g2: Graphics2D) {
            lbl.setFont(VisorChartDefaults.TIP_FONT)
            lbl.setForeground(VisorChartDefaults.TIP_COLOR)
            lbl.setStyledText(text)

            val dim = lbl.getPreferredSize

            // The label is painted through the chart without being added to any container.
            SwingUtilities.paintComponent(g2, lbl, chart, x, y, dim.width, dim.height)
        }
    }

    assert(chart != null)

    setColor(VisorChartDefaults.CHART_CROSSHAIR_COLOR)
    setCircleDiameter(VisorChartDefaults.CROSSHAIR_CIR_DIAM)
    setSnapToPoints(false)

    addPropertyChangeListener(this)

    private[this] val tip = new VisorPointTip

    private[this] var visible = false

    /** Timer to show crosshair tip. */
    private[this] val showTimer = new Timer(500, new ActionListener {
        @impl def actionPerformed(ae: ActionEvent) {
            visible = true

            // The timer event carries no position, so the last point saved by propertyChange is
            // used.
            showToolTip(xPrev, yPrev)
        }
    })

    showTimer.setRepeats(false)

    /** Timer to hide crosshair tip. */
    private[this] val hideTimer = new Timer(5000, new ActionListener() {
        def actionPerformed(e: ActionEvent) {
            tip.visible = false
            visible = false

            chart.repaint()
        }
    })

    hideTimer.setRepeats(false)

    /** X coordinate of previous point seen by cross hair. */
    private[this] var xPrev: Double = _

    /** Y coordinate of previous point seen by cross hair. */
    private[this] var yPrev: Double = _

    /**
     * Hides tip and stops timers when mouse leaves chart.
     *
     * @param e Event indicating mouse exit.
     */
    override def mouseExited(e: MouseEvent) {
        visible = false
        tip.visible = false

        // Stopping the timers keeps a pending show or hide from firing after the mouse has left.
        showTimer.stop()
        hideTimer.stop()
        chart.repaint()

        super.mouseExited(e)
    }

    /**
     * Called when mouse position on chart is changed.
     *
     * @param e Event object containing old and new positions point.
     */
    @impl def propertyChange(e: PropertyChangeEvent) {
        if (e.getPropertyName == "Position") {
            if (chart.series.nonEmpty) {
                // The cross hair is registered as a drawable on the first position event over a
                // non-empty chart.
                if (!chart.containsDrawable(this))
                    chart.addDrawable(this)

                if (visible) {
                    // Just update tip location.
                    val pnt = e.getNewValue.asInstanceOf[ChartPoint]

                    if (pnt != null) {
                        val x = pnt.getX.position()
                        val y = pnt.getY.position()

                        showToolTip(x, y)
                    }
                }
                else {
                    val pnt = e.getNewValue.asInstanceOf[ChartPoint]

                    if (pnt != null) {
                        // Saved point to show it later by timer.
                        xPrev = pnt.getX.position()
                        yPrev = pnt.getY.position()

                        // The timer is not restarted, so the tip appears 500 ms after the first
                        // move, even while the mouse keeps moving.
                        if (!showTimer.isRunning)
                            showTimer.start()
                    }
                }
            }
        }
    }

    /**
     * Render tip at specified point.
     *
     * @param x X coordinate.
     * @param y Y coordinate.
     */
    private[this] def showToolTip(x: Double, y: Double) {
        if (!chart.containsDrawable(tip))
            chart.addDrawable(tip)

        val tipPnt = new Point2D.Double(x, y)

        // When no series matches the observed model, the tip is left as it was and no hide is
        // scheduled.
        chart.series.find(t => t._2 == getObservedModel) match {
            case Some(tup) =>
                tip.text = tup._1.crosshair(x, y)
                tip.visible = true

                val px = chart.calculatePixelPoint(tipPnt)

                tip.location(px.getX, px.getY)

                chart.repaint()

                // If mouse does not hover point - hide it after delay.
                hideTimer.restart()

            case None => // No-op.
        }
    }
}
