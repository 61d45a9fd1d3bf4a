/*
 * Shared colors, fonts, timings and ChartStyle builders for Visor charts. The three style builders
 * give a 3-pixel line in the given color and an optional fill. Each then calls
 * configurePointsDisplay, which changes the style only for translucent line colors. Tip times use
 * one shared SimpleDateFormat fixed to the US locale.
 */
package org.renvano.visor.gui.charts

import com.jidesoft.chart.style.ChartStyle
import java.awt._
import java.awt.image.BufferedImage
import java.text.SimpleDateFormat
import org.renvano.visor.gui.plaf.VisorPalette
import VisorPalette._
import org.renvano.visor.gui.plaf.VisorTheme._
import org.renvano.visor.gui.VisorGuiUtils._
import javax.swing.UIManager
import java.util.{Date, Locale}

/**
 * Default values and utility functions for Visor charting.
 */
object VisorChartDefaults {
    /** Chart color. */
    final val CHART_COLOR = WHITE

    /** Chart's grid color. */
    final val CHART_GRID_COLOR = VERY_LIGHT_GRAY

    /** Chart axis color. */
    final val CHART_AXIS_COLOR = LIGHT_GRAY

    /** Chart ticker color. */
    final val CHART_TICK_COLOR = LIGHT_GRAY

    /** Chart label color. */
    final val CHART_LABEL_COLOR = GRAY

    /** Ticks font. */
    final val TICK_FONT = UIManager.getFont("Label.font").deriveFont(11f)

    /** Default span */
    final val DFLT_SPAN = 10 * 60 * 1000L

    /** Cross hair circle size. */
    final val CROSSHAIR_CIR_DIAM = 4

    /** Cross hair color. */
    final val CHART_CROSSHAIR_COLOR = LIGHT_GRAY

    /** Points size. */
    final val POINT_SIZE = 1

    /** Whether or not points color match line color. */
    final val IS_POINTS_COLOR_MATCH_LINE = true

    /** Chart tip font. */
    final val TIP_FONT = UIManager.getFont("Label.font").deriveFont(10f)

    /** Chart tip background color. */
    final val TIP_BACKGROUND_COLOR = transparent(DARK_GRAY, 150)

    /** Chart tip label color. */
    final val TIP_COLOR = WHITE

    /** Time to show tip. */
    final val TIP_SECS = 5

    /** Crosshair circle radius. */
    final val TIP_RADIUS = 6

    /** Tool tip time format. */
    private[this] val tipTimeFmt = new SimpleDateFormat("hh:mm:ss aa", Locale.US)

    /**
     * Formats time for tool tip.
     *
     * @param time Time to format.
     * @return Formatted timestamp.
     */
    def formatTipTime(time: Long) = tipTimeFmt.format(new Date(time))

    /** Tick steps that axes round their step up to, in the axis unit. */
    final val MAJOR_TICKS = Seq(1, 2, 5, 10, 20, 25, 50, 100, 200, 250, 500, 1000)

    /** Cache series styles. */
    final val CACHE_COMMIT_RATIO_SERIES_STYLE = lineStyle(transparent(CACHE_COMMIT_RATIO_SERIES_COLOR, 200))
    final val CACHE_HIT_RATIO_SERIES_STYLE = lineStyle(transparent(CACHE_HIT_RATIO_SERIES_COLOR, 200))
    final val CACHE_MISS_RATIO_SERIES_STYLE = lineStyle(transparent(CACHE_MISS_RATIO_SERIES_COLOR, 200))
    final val CACHE_READ_RATIO_SERIES_STYLE = lineStyle(transparent(CACHE_READ_RATIO_SERIES_COLOR, 200))
    final val CACHE_ROLLBACK_RATIO_SERIES_STYLE = lineStyle(transparent(CACHE_ROLLBACK_RATIO_SERIES_COLOR, 200))
    final val CACHE_WRITE_RATIO_SERIES_STYLE = lineStyle(transparent(CACHE_WRITE_RATIO_SERIES_COLOR, 200))
    final val CACHE_SIZE_SERIES_STYLE = lineStyle(transparent(CACHE_SIZE_SERIES_COLOR, 200))
    final val CACHE_NEAR_SIZE_SERIES_STYLE = lineStyle(transparent(CACHE_NEAR_SIZE_SERIES_COLOR, 200))
    final val CACHE_DHT_SIZE_SERIES_STYLE = lineStyle(transparent(CACHE_DHT_SIZE_SERIES_COLOR, 200))
    final val CACHE_PRIMARY_SIZE_SERIES_STYLE = lineStyle(transparent(CACHE_PRIMARY_SIZE_SERIES_COLOR, 200))
    final val CACHE_SWAP_SIZE_SERIES_STYLE = lineStyle(transparent(CACHE_SWAP_SIZE_SERIES_COLOR, 200))

    /** CPU series styles. */
    final val CPU_USAGE_SERIES_STYLE = lineStyle(transparent(CPU_USAGE_SERIES_COLOR, 200))
    final val CPU_GC_USAGE_SERIES_STYLE = lineStyle(transparent(GC_CPU_USAGE_SERIES_COLOR, 200))

    /** Job histogram styles. */
    final val JOB_ACTIVE_AVERAGE_COUNT_SERIES_STYLE = lineStyle(transparent(
        JOB_ACTIVE_AVERAGE_COUNT_SERIES_COLOR, 200))
    final val JOB_ACTIVE_CURRENT_COUNT_SERIES_STYLE = lineStyle(transparent(
        JOB_ACTIVE_CURRENT_COUNT_SERIES_COLOR, 200))
    final val JOB_ACTIVE_MAX_COUNT_SERIES_STYLE = lineStyle(transparent(
        JOB_ACTIVE_MAX_COUNT_SERIES_COLOR, 200))

    final val JOB_AVERAGE_EXECUTION_TIME_SERIES_STYLE = lineStyle(transparent(
        JOB_AVERAGE_EXECUTION_TIME_SERIES_COLOR, 200))
    final val JOB_AVERAGE_WAIT_TIME_SERIES_STYLE = lineStyle(transparent(
        JOB_AVERAGE_WAIT_TIME_SERIES_COLOR, 200))
    final val JOB_CURRENT_EXECUTION_TIME_SERIES_STYLE = lineStyle(transparent(
        JOB_CURRENT_EXECUTION_TIME_SERIES_COLOR, 200))
    final val JOB_CURRENT_WAIT_TIME_SERIES_STYLE = lineStyle(transparent(
        JOB_CURRENT_WAIT_TIME_SERIES_COLOR, 200))
    final val JOB_MAX_EXECUTION_TIME_SERIES_STYLE = lineStyle(transparent(
        JOB_MAX_EXECUTION_TIME_SERIES_COLOR, 200))
    final val JOB_MAX_WAIT_TIME_SERIES_STYLE = lineStyle(transparent(
        JOB_MAX_WAIT_TIME_SERIES_COLOR, 150))

    final val JOB_WAITING_AVERAGE_COUNT_SERIES_STYLE = lineStyle(transparent(
        JOB_WAITING_AVERAGE_COUNT_SERIES_COLOR, 200))
    final val JOB_WAITING_CURRENT_COUNT_SERIES_STYLE = lineStyle(transparent(
        JOB_WAITING_CURRENT_COUNT_SERIES_COLOR, 200))
    final val JOB_WAITING_MAX_COUNT_SERIES_STYLE = lineStyle(transparent(
        JOB_WAITING_MAX_COUNT_SERIES_COLOR, 150))

    /** Heap series styles: averages per node and totals. */
    final val HEAP_AVG_MAX_SERIES_STYLE = lineStyle(HEAP_AVG_MAX_SERIES_COLOR)
    final val HEAP_AVG_TAKEN_SERIES_STYLE = lineStyle(transparent(HEAP_AVG_TAKEN_SERIES_COLOR, 200))
    final val HEAP_AVG_USED_SERIES_STYLE = colorFillStyle(transparent(HEAP_AVG_USED_SERIES_LINE_COLOR, 200),
        transparent(HEAP_AVG_USED_SERIES_FILL_COLOR, 70))
    final val HEAP_AVG_COMMITTED_SERIES_STYLE = gradientStyle(
        transparent(HEAP_AVG_COMMITTED_SERIES_GRADIENT_START_COLOR, 100),
        transparent(HEAP_AVG_COMMITTED_SERIES_GRADIENT_END_COLOR, 70), HEAP_AVG_COMMITTED_SERIES_COLOR)
    final val HEAP_TOTAL_MAX_SERIES_STYLE = lineStyle(HEAP_TOTAL_MAX_SERIES_COLOR)
    final val HEAP_TOTAL_USED_SERIES_STYLE = colorFillStyle(transparent(HEAP_TOTAL_USED_SERIES_LINE_COLOR, 200),
        transparent(HEAP_TOTAL_USED_SERIES_FILL_COLOR, 70))
    final val HEAP_TOTAL_COMMITTED_SERIES_STYLE = gradientStyle(
        transparent(HEAP_TOTAL_COMMITTED_SERIES_GRADIENT_START_COLOR, 100),
        transparent(HEAP_TOTAL_COMMITTED_SERIES_GRADIENT_END_COLOR, 70), HEAP_TOTAL_COMMITTED_SERIES_COLOR)
    final val HEAP_MAX_SERIES_STYLE = HEAP_AVG_MAX_SERIES_STYLE
    final val HEAP_TAKEN_SERIES_STYLE = HEAP_AVG_TAKEN_SERIES_STYLE
    final val HEAP_USED_SERIES_STYLE = HEAP_AVG_USED_SERIES_STYLE
    final val HEAP_COMMITTED_SERIES_STYLE = HEAP_AVG_COMMITTED_SERIES_STYLE

    /** Streamers series styles. */
    final val STREAMERS_ACTIVE_CURRENT_COUNT_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_ACTIVE_CURRENT_COUNT_SERIES_COLOR, 200))
    final val STREAMERS_ACTIVE_MAX_COUNT_SERIES_STYLE = lineStyle(transparent(STREAMERS_ACTIVE_MAX_COUNT_SERIES_COLOR, 200))
    final val STREAMERS_AVERAGE_EXECUTION_TIME_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_AVERAGE_EXECUTION_TIME_SERIES_COLOR, 200))
    final val STREAMERS_FAILURES_SERIES_STYLE = lineStyle(transparent(STREAMERS_FAILURES_SERIES_COLOR, 200))
    final val STREAMERS_LOAD_SERIES_STYLE = lineStyle(transparent(STREAMERS_LOAD_SERIES_COLOR, 200))
    final val STREAMERS_MAX_EXECUTION_TIME_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_MAX_EXECUTION_TIME_SERIES_COLOR, 200))
    final val STREAMERS_MIN_EXECUTION_TIME_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_MIN_EXECUTION_TIME_SERIES_COLOR, 200))
    final val STREAMERS_WAITING_CURRENT_COUNT_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_WAITING_CURRENT_COUNT_SERIES_COLOR, 200))
    final val STREAMERS_WAITING_MAX_COUNT_SERIES_STYLE = lineStyle(transparent(STREAMERS_WAITING_MAX_COUNT_SERIES_COLOR, 200))
    final val STREAMERS_THROUGHPUT_SERIES_STYLE = lineStyle(transparent(STREAMERS_THROUGHPUT_SERIES_COLOR, 200))

    /** DR series styles. */
    final val DR_SEND_DATA_NODE_BATCHES_SENT_SERIES_STYLE = lineStyle(transparent(DR_SEND_DATA_NODE_BATCHES_SENT_SERIES_COLOR, 200))
    final val DR_SEND_DATA_NODE_BATCHES_ACKED_SERIES_STYLE =
        lineStyle(transparent(DR_SEND_DATA_NODE_BATCHES_ACKED_SERIES_COLOR, 200))
    final val DR_SEND_DATA_NODE_ENTRIES_SENT_SERIES_STYLE = lineStyle(transparent(DR_SEND_DATA_NODE_ENTRIES_SENT_SERIES_COLOR, 200))
    final val DR_SEND_DATA_NODE_ENTRIES_ACKED_SERIES_STYLE =
        lineStyle(transparent(DR_SEND_DATA_NODE_ENTRIES_ACKED_SERIES_COLOR, 200))
    final val DR_SEND_HUB_BATCHES_RECEIVED_SERIES_STYLE = lineStyle(transparent(DR_SEND_HUB_BATCHES_RECEIVED_SERIES_COLOR, 200))
    final val DR_SEND_HUB_ENTRIES_RECEIVED_SERIES_STYLE = lineStyle(transparent(DR_SEND_HUB_ENTRIES_RECEIVED_SERIES_COLOR, 200))
    final val DR_SEND_HUB_BYTES_RECEIVED_SERIES_STYLE = lineStyle(transparent(DR_SEND_HUB_BYTES_RECEIVED_SERIES_COLOR, 200))
    final val DR_RECEIVE_DATA_NODE_ENTRIES_RECEIVED_SERIES_STYLE =
        lineStyle(transparent(DR_RECEIVE_DATA_NODE_ENTRIES_RECEIVED_SERIES_COLOR, 200))
    final val DR_RECEIVE_DATA_NODE_CONFLICT_NEW_SERIES_STYLE =
        lineStyle(transparent(DR_RECEIVE_DATA_NODE_CONFLICT_NEW_SERIES_COLOR, 200))
    final val DR_RECEIVE_DATA_NODE_CONFLICT_OLD_SERIES_STYLE =
        lineStyle(transparent(DR_RECEIVE_DATA_NODE_CONFLICT_OLD_SERIES_COLOR, 200))
    final val DR_RECEIVE_DATA_NODE_CONFLICT_MERGE_SERIES_STYLE =
        lineStyle(transparent(DR_RECEIVE_DATA_NODE_CONFLICT_MERGE_SERIES_COLOR, 200))
    final val DR_RECEIVE_HUB_BATCHES_RECEIVED_SERIES_STYLE =
        lineStyle(transparent(DR_RECEIVE_HUB_BATCHES_RECEIVED_SERIES_COLOR, 200))
    final val DR_RECEIVE_HUB_NODE_ENTRIES_RECEIVED_SERIES_STYLE =
        lineStyle(transparent(DR_RECEIVE_HUB_ENTRIES_RECEIVED_SERIES_COLOR, 200))
    final val DR_RECEIVE_HUB_BYTES_RECEIVED_SERIES_STYLE = lineStyle(transparent(DR_RECEIVE_HUB_BYTES_RECEIVED_SERIES_COLOR, 200))

    /**
     * @param c Line color.
     */
    def lineStyle(c: Color) = {
        val s = new ChartStyle

        s.setLineWidth(3)
        s.setLineColor(c)

        // Called last so the stroke it copies from getLineStroke is read after the width has been
        // set.
        configurePointsDisplay(s, c)

        s
    }

    /**
     * Makes color fill style.
     *
     * @param line Line color.
     * @param fill Fill color.
     * @return Newly created fill style.
     */
    def colorFillStyle(line: Color, fill: Color) = {
        val s = new ChartStyle

        s.setLineWidth(3)
        s.setLineColor(line)
        // A solid fill under the line, unlike the gradient used by gradientStyle.
        s.setLineFill(fill)

        configurePointsDisplay(s, line)

        s
    }
    /**
     * Makes gradient style object.
     *
     * @param c1 Color 1.
     * @param c2 Color 2, must differ from color #1.
     * @param line Line color.
     * @return Newly created gradient style object.
     */
    def gradientStyle(c1: Color, c2: Color, line: Color) = {
        // Color equality compares RGBA values, so two equal colors fail here even if they are
        // separate objects.
        assert(c1 != c2)

        val s = new ChartStyle

        s.setLineWidth(3)
        s.setLineColor(line)
        // The gradient runs vertically from c1 at y = 0 to c2 at y = 100, and keeps the end colors
        // beyond that range.
        s.setLineFill(new GradientPaint(0, 0, c1, 0, 100, c2))

        configurePointsDisplay(s, line)

        s
    }

    /**
     * Configures line points display.
     *
     * @param s Chart style to configure.
     * @param c Line color.
     */
    private def configurePointsDisplay(s: ChartStyle, c: Color) {
        // Opaque colors, with alpha 255, leave the style untouched.
        if (c.getAlpha != 255) {
            val st = s.getLineStroke

            // Rebuilds the stroke with butt caps, keeping its width, join, miter limit and dash
            // pattern.
            s.setLineStroke(
                new BasicStroke(st.getLineWidth, BasicStroke.CAP_BUTT, st.getLineJoin,
                    st.getMiterLimit, st.getDashArray, st.getDashPhase)
            )

            // Shows the points at POINT_SIZE, which is 1.
            s.setPointSize(POINT_SIZE)
            s.setPointsVisible(true)

            // The translucent line color is blended onto a 1x1 pixel filled with CHART_COLOR to
            // get the opaque color it shows on the chart: red at alpha 128 over white gives about
            // (255, 127, 127).
            val tempImg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)

            val g = tempImg.createGraphics()

            g.setColor(CHART_COLOR)
            g.fillRect(0, 0, 1, 1)
            g.setColor(c)
            g.fillRect(0, 0, 1, 1)

            // The image type has no alpha channel, so the pixel read back gives an opaque point
            // color.
            s.setPointColor(new Color(tempImg.getRGB(0, 0)))
        }
    }
}
