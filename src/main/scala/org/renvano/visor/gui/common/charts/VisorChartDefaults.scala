package org.renvano.visor.gui.common.charts

import java.awt._
import java.awt.image.BufferedImage
import java.text.SimpleDateFormat
import java.util.{Locale, Date}

import com.jidesoft.chart.style.ChartStyle
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorPalette._
import org.renvano.visor.gui.plaf.VisorTheme._
import javax.swing.UIManager

/**
 * Default charts properties.
 */
object VisorChartDefaults {
    /** Chart properties. */
    final val CHART_COLOR = WHITE
    final val CHART_GRID_COLOR = VERY_LIGHT_GRAY
    final val CHART_AXIS_COLOR = LIGHT_GRAY
    final val CHART_TICK_COLOR = LIGHT_GRAY
    final val CHART_LABEL_COLOR = GRAY
    /**
     * The font is read once, when the object is first accessed, so a later look-and-feel change
     * does not update it.
     */
    final val TICK_FONT = UIManager.getFont("Label.font").deriveFont(11f)

    /** Default chart data span. */
    final val DFLT_SPAN = 10 * 60 * 1000L

    /** Cross hair properties. */
    final val CROSSHAIR_CIR_DIAM = 4
    final val CHART_CROSSHAIR_COLOR = LIGHT_GRAY

    /** Points properties. */
    final val POINT_SIZE = 1
    final val IS_POINTS_COLOR_MATCH_LINE = true

    /** Tool tip properties. */
    final val TIP_FONT = UIManager.getFont("Label.font").deriveFont(10f)
    final val TIP_BACKGROUND_COLOR = transparent(DARK_GRAY, 150)
    final val TIP_COLOR = WHITE
    final val TIP_SECS = 5
    final val TIP_RADIUS = 6

    /** Formatter for tool tip. */
    private[this] final val tipTimeFmt = new SimpleDateFormat("hh:mm:ss aa", Locale.US)

    /**
     * Format time for tool tip.
     *
     * @param time Time to format.
     */
    def formatTipTime(time: Long): String =
        // Locale.US keeps the AM/PM marker text independent of the default locale; the time zone
        // is still the JVM default.
        tipTimeFmt.format(new Date(time))

    /** Cache histogram styles. */
    final val CACHE_COMMIT_RATIO_SERIES_STYLE = lineStyle(transparent(
        CACHE_COMMIT_RATIO_SERIES_COLOR, 200))
    final val CACHE_HIT_RATIO_SERIES_STYLE = lineStyle(transparent(
        CACHE_HIT_RATIO_SERIES_COLOR, 200))
    final val CACHE_MISS_RATIO_SERIES_STYLE = lineStyle(transparent(
        CACHE_MISS_RATIO_SERIES_COLOR, 200))
    final val CACHE_READ_RATIO_SERIES_STYLE = lineStyle(transparent(
        CACHE_READ_RATIO_SERIES_COLOR, 200))
    final val CACHE_ROLLBACK_RATIO_SERIES_STYLE = lineStyle(transparent(
        CACHE_ROLLBACK_RATIO_SERIES_COLOR, 200))
    final val CACHE_WRITE_RATIO_SERIES_STYLE = lineStyle(transparent(
        CACHE_WRITE_RATIO_SERIES_COLOR, 200))

    /** CPU histogram styles. */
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

    /** Heap histogram styles. */
    final val HEAP_MAX_SERIES_STYLE =
        // The color is not passed through transparent, so this line gets solid points only if
        // MAX_HEAP_SERIES_COLOR itself has alpha below 255.
        lineStyle(MAX_HEAP_SERIES_COLOR)
    final val HEAP_TAKEN_SERIES_STYLE =
        lineStyle(transparent(TAKEN_HEAP_SERIES_COLOR, 100))
    final val HEAP_USED_SERIES_STYLE =
        colorFillStyle(
            transparent(USED_HEAP_SERIES_LINE_COLOR, 200),
            transparent(USED_HEAP_SERIES_FILL_COLOR, 70))

    final val HEAP_COMMITTED_SERIES_STYLE =
        gradientStyle(
            transparent(COMMITTED_HEAP_SERIES_GRADIENT_START_COLOR, 100),
            transparent(COMMITTED_HEAP_SERIES_GRADIENT_END_COLOR, 70),
            COMMITTED_HEAP_SERIES_COLOR)

    /** Streamers histogram styles. */
    final val STREAMERS_ACTIVE_CURRENT_COUNT_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_ACTIVE_CURRENT_COUNT_SERIES_COLOR, 200))
    final val STREAMERS_ACTIVE_MAX_COUNT_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_ACTIVE_MAX_COUNT_SERIES_COLOR, 200))
    final val STREAMERS_AVERAGE_EXECUTION_TIME_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_AVERAGE_EXECUTION_TIME_SERIES_COLOR, 200))
    final val STREAMERS_FAILURES_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_FAILURES_SERIES_COLOR, 200))
    final val STREAMERS_LOAD_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_LOAD_SERIES_COLOR, 200))
    final val STREAMERS_MAX_EXECUTION_TIME_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_MAX_EXECUTION_TIME_SERIES_COLOR, 200))
    final val STREAMERS_MIN_EXECUTION_TIME_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_MIN_EXECUTION_TIME_SERIES_COLOR, 200))
    final val STREAMERS_THROUGHPUT_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_THROUGHPUT_SERIES_COLOR, 200))
    final val STREAMERS_WAITING_CURRENT_COUNT_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_WAITING_CURRENT_COUNT_SERIES_COLOR, 200))
    final val STREAMERS_WAITING_MAX_COUNT_SERIES_STYLE =
        lineStyle(transparent(STREAMERS_WAITING_MAX_COUNT_SERIES_COLOR, 200))

    /** Mongo histogram styles. */
    final val MONGO_QUERIES_SERIES_STYLE = lineStyle(transparent(MONGO_QUERIES_SERIES_COLOR, 200))
    final val MONGO_UPDATES_SERIES_STYLE = lineStyle(transparent(MONGO_UPDATES_SERIES_COLOR, 200))
    final val MONGO_INSERTS_SERIES_STYLE = lineStyle(transparent(MONGO_INSERTS_SERIES_COLOR, 200))
    final val MONGO_REMOVES_SERIES_STYLE = lineStyle(transparent(MONGO_REMOVES_SERIES_COLOR, 200))

    final val MONGO_MIN_QUERY_TIME_SERIES_STYLE = lineStyle(transparent(MONGO_MIN_QUERY_TIME_SERIES_COLOR, 200))
    final val MONGO_AVG_QUERY_TIME_SERIES_STYLE = lineStyle(transparent(MONGO_AVG_QUERY_TIME_SERIES_COLOR, 200))
    final val MONGO_MAX_READ_TIME_SERIES_STYLE = lineStyle(transparent(MONGO_MAX_QUERY_TIME_SERIES_COLOR, 200))
    final val MONGO_MIN_UPDATE_TIME_SERIES_STYLE = lineStyle(transparent(MONGO_MIN_UPDATE_TIME_SERIES_COLOR, 200))
    final val MONGO_AVG_UPDATE_TIME_SERIES_STYLE = lineStyle(transparent(MONGO_AVG_UPDATE_TIME_SERIES_COLOR, 200))
    final val MONGO_MAX_UPDATE_TIME_SERIES_STYLE = lineStyle(transparent(MONGO_MAX_UPDATE_TIME_SERIES_COLOR, 200))
    final val MONGO_MIN_INSERT_TIME_SERIES_STYLE = lineStyle(transparent(MONGO_MIN_INSERT_TIME_SERIES_COLOR, 200))
    final val MONGO_AVG_INSERT_TIME_SERIES_STYLE = lineStyle(transparent(MONGO_AVG_INSERT_TIME_SERIES_COLOR, 200))
    final val MONGO_MAX_INSERT_TIME_SERIES_STYLE = lineStyle(transparent(MONGO_MAX_INSERT_TIME_SERIES_COLOR, 200))
    final val MONGO_MIN_REMOVE_TIME_SERIES_STYLE = lineStyle(transparent(MONGO_MIN_REMOVE_TIME_SERIES_COLOR, 200))
    final val MONGO_AVG_REMOVE_TIME_SERIES_STYLE = lineStyle(transparent(MONGO_AVG_REMOVE_TIME_SERIES_COLOR, 200))
    final val MONGO_MAX_REMOVE_TIME_SERIES_STYLE = lineStyle(transparent(MONGO_MAX_REMOVE_TIME_SERIES_COLOR, 200))

    /**
     * Creates chart style with line of provided color.
     *
     * @param c Color of the line.
     * @return Newly created chart style.
     */
    def lineStyle(c: Color): ChartStyle = {
        // Each call builds a new style, but each *_STYLE val holds one instance, so changing that
        // instance restyles every chart that uses the val.
        val s = new ChartStyle()

        s.setLineWidth(3)
        s.setLineColor(c)

        // The color passed here also decides whether the stroke gets butt caps and whether points
        // are shown.
        configurePointsDisplay(s, c)

        s
    }

    /**
     * Creates chart style with line and its fill colors.
     *
     * @param line Color of the line.
     * @param fill Fill color for the chart.
     * @return Newly created chart style.
     */
    def colorFillStyle(line: Color, fill: Color): ChartStyle = {
        val s = new ChartStyle()

        s.setLineWidth(3)
        s.setLineColor(line)
        s.setLineFill(fill)

        // Points follow the line color, not the fill.
        configurePointsDisplay(s, line)

        s
    }

    /**
     * Creates chart style with gradient and line colors.
     *
     * @param c1 The color to return for the start of the Paint.
     * @param c2 The color to return for end of the PaintContext.
     * @param line Color of the line.
     * @return Newly created chart style.
     */
    def gradientStyle(c1: Color, c2: Color, line: Color): ChartStyle = {
        // Equal colors, compared by RGBA value, raise an AssertionError when assertions are
        // enabled.
        assert(c1 != c2)

        val s = new ChartStyle()

        s.setLineWidth(3)
        s.setLineColor(line)
        // The gradient runs vertically from y = 0 to y = 100 in user space. GradientPaint is
        // acyclic here, so areas above 0 stay c1 and areas below 100 stay c2.
        s.setLineFill(new GradientPaint(0, 0, c1, 0, 100, c2))

        // Points follow the line color, not the gradient.
        configurePointsDisplay(s, line)

        s
    }

    /**
     * @param s Chart style to configure.
     * @param c Main color from which points color is calculated.
     */
    private def configurePointsDisplay(s: ChartStyle, c: Color): Unit = {
        // Fully opaque colors are left alone, so such styles keep ChartStyle's default stroke and
        // point settings, and only translucent lines get solid points.
        if (c.getAlpha == 255) // Configure points only for transparent colors.
            return

        // This reads the stroke already built from setLineWidth(3), so every caller must set the
        // width before calling this method or the butt-cap stroke would lose it.
        val st = s.getLineStroke

        // Same line stroke, but with butt caps.
        s.setLineStroke(new BasicStroke(st.getLineWidth, BasicStroke.CAP_BUTT, st.getLineJoin,
            st.getMiterLimit, st.getDashArray, st.getDashPhase))

        // Configure points.
        s.setPointSize(POINT_SIZE)
        s.setPointsVisible(true)

        // 1 x 1 pix temp image to calculate points color as solid color.
        val tempImg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB)

        // The image is TYPE_INT_RGB with no alpha channel, so the pixel read back holds only the
        // blended result and new Color(int) makes it opaque.
        val g = tempImg.createGraphics

        // Initialize points color background.
        g.setColor(CHART_COLOR)
        g.fillRect(0, 0, 1, 1)

        // Paint one transparent point.
        g.setColor(c)
        // The graphics' default source-over compositing blends c onto the background, giving the
        // color a translucent line appears to have on the chart. For example, black at alpha 200
        // over pure white gives 255 * 55 / 255 = 55 per channel, so (55, 55, 55).
        g.fillRect(0, 0, 1, 1)

        // New solid color for points.
        s.setPointColor(new Color(tempImg.getRGB(0, 0)))
    }
}
