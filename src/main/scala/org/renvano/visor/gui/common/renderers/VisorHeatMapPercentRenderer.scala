/*
 * Renders a numeric table cell as a percentage on one styled label shared by all instances. A
 * colored side bar and a tooltip come from the heat map's thresholds. Boxed Float, Double, Long or
 * Integer values are converted to Double. NaN, infinity and (unless asIs) values outside 0..100
 * show "n/a". Because the label is shared, each non-null call resets its text, alignment, border
 * and tooltip; for null data it is returned unchanged.
 */
package org.renvano.visor.gui.common.renderers

import java.awt._
import javax.swing._
import javax.swing.border.Border

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.common.table.VisorRenderer
import org.renvano.visor.gui.common.{VisorHeatMap, VisorStyledLabel}
import org.renvano.visor.gui.plaf.VisorPalette

/**
 * Percent renderer based on heat map.
 *
 * @param heatMap Heat map to use.
 * @param asIs If `false` then values outside of `0..100` are shown as not available.
 * @param isEnabled Enable state.
 * @param alignLeft Whether to align left.
 */
class VisorHeatMapPercentRenderer(
    private[this] val heatMap: VisorHeatMap,
    private[this] val asIs: Boolean = false,
    private[this] val isEnabled: (Int) => Boolean = (_: Int) => true,
    private[this] val alignLeft: Boolean = false
) extends VisorRenderer with VisorOddEvenRendered {
    assert(heatMap != null)

    /**
     * The 5-pixel colored strip sits on the side the text is aligned to.
     */
    final private[this] val LEFT_MARGIN = if (alignLeft) 5 else 0
    final private[this] val RIGHT_MARGIN = if (alignLeft) 0 else 5
    final private[this] val EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 0, 0, RIGHT_MARGIN)

    // Tooltip.
    val toolTips = VisorHeatMapPercentRenderer.TOOLTIPS.iterator

    /**
     * The matte part draws the colored strip; the inner empty border pads the text away from the
     * right edge.
     */
    private def createBorder(c: Color): Border =
        BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, LEFT_MARGIN, 0, RIGHT_MARGIN, c), EMPTY_BORDER)

    // Prepare ranges.
    private[this] val ranges: Seq[(Int, Border, String, String)] =
        // Each color range takes the next tooltip in order. Reversing puts the highest threshold
        // first, which is what the search in setRangeFor relies on.
        heatMap.colorRanges.map(p => (p._1, createBorder(p._2), VisorHeatMapPercentRenderer.COLOR_NAMES(p._2),
            toolTips.next)).reverse

    assert(ranges.nonEmpty)
    assert(ranges.forall(p => p._1 >= 0 && p._1 <= 100))

    private def setRangeFor(value: Double) {
        VisorHeatMapPercentRenderer.RENDER.setHorizontalAlignment(if (alignLeft) SwingConstants.LEFT else SwingConstants.RIGHT)

        VisorHeatMapPercentRenderer.RENDER.setStyledText(VisorFormat.percent(value))

        // Picks the first, highest threshold not above |value|. With thresholds 75, 50, 25, 0
        // after reversal, 60 picks 50. With no match, the lowest range is used.
        val range = ranges.find(math.abs(value) >= _._1) getOrElse ranges.last

        VisorHeatMapPercentRenderer.RENDER.setBorder(range._2)
        VisorHeatMapPercentRenderer.RENDER.setToolTipText(
            "<html>" +
                "Value In <b>" + range._3 + "</b> Range " + "&#10159;" + " <b>" + VisorFormat.percent(value, 2, true) +
                "</b> " + range._4 +
                "</html>")
    }

    /**
     * {@inheritDoc}
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        if (data != null) {
            val d: Double = data match {
                case f: java.lang.Float => f.toDouble
                case d: java.lang.Double => d
                case l: java.lang.Long => l.toDouble
                case i: java.lang.Integer => i.toDouble
            }

            VisorHeatMapPercentRenderer.RENDER.setEnabled(isEnabled(row))

            setOddEvenRowBackground(VisorHeatMapPercentRenderer.RENDER, row, isSel)

            // Operator precedence makes NaN and infinity always "n/a", even when asIs is true. An
            // asIs value of 150 is still ranged normally.
            if (!asIs && (d < 0 || d > 100) || d.isNaN || d.isInfinity) {
                VisorHeatMapPercentRenderer.RENDER.setHorizontalAlignment(SwingConstants.CENTER)

                VisorHeatMapPercentRenderer.RENDER.setPlainText("n/a")
                VisorHeatMapPercentRenderer.RENDER.setBorder(null)

                // A value of -1 is treated as "not enough data". Other out-of-range values get the
                // error tooltip.
                if (d == -1 || d.isNaN || d.isInfinity)
                    VisorHeatMapPercentRenderer.RENDER.setToolTipText("<html><b>Not Available</b><br>Value Is Unknown - Not Enough Data</html>")
                else
                    VisorHeatMapPercentRenderer.RENDER.setToolTipText("<html><b>System Error<br>Value Is Unknown Or Invalid</html>")
            }
            else
                setRangeFor(d)
        }

        VisorHeatMapPercentRenderer.RENDER
    }
}

object VisorHeatMapPercentRenderer {
    // Color to name mapping.
    final private val COLOR_NAMES = Map(
        VisorPalette.BLUE -> "BLUE",
        VisorPalette.GREEN -> "GREEN",
        VisorPalette.YELLOW -> "YELLOW",
        VisorPalette.RED -> "RED"
    )

    /**
     * These are paired by position with the heat map's color ranges.
     */
    final private val TOOLTIPS = Seq("Below Normal", "Normal", "Above Normal", "Very Above Normal")

    final private val RENDER = new VisorStyledLabel()
}
