/*
 * Shows a percent value as text with a coloured right-edge stripe and a tooltip taken from heat
 * map bands. The constructor turns the bands into descending tuples of boundary, border, colour
 * name and tooltip. setValue then shows n/a for invalid doubles or passes valid ones to
 * setRangeFor, which picks the highest band the value reaches.
 */
package org.renvano.visor.gui.common

import javax.swing._
import javax.swing.border._
import java.awt.Color
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.common.borders.VisorShadowBorder
import org.renvano.visor.gui.plaf.VisorPalette._

/**
 * Label to display percent values with heat map.
 *
 * @param heatMap Heat map ranges.
 * @param digits Number of meaningful digits after point.
 * @param asIs If `true` values outside of `0..100` are not treated as invalid.
 */
class VisorHeatMapPercentValueLabel(heatMap: VisorHeatMap, digits: Int = 1, asIs: Boolean = false)
    extends VisorValueLabel("") {
    assert(heatMap != null)

    /** Tooltips to show for different heat map ranges. */
    private val toolTips = VisorHeatMapPercentValueLabel.TOOLTIPS.iterator
    
    /** Border to use for different heat map ranges. */
    private val ranges: Seq[(Int, Border, String, String)] =
        // Tooltips are taken in ascending band order, so the lowest defined band always gets the
        // first tooltip, whatever its colour. There are at most four bands, so the four-entry
        // iterator never runs out.
        heatMap.colorRanges map (p =>
            (p._1, createBorder(p._2), VisorHeatMapPercentValueLabel.COLOR_NAMES(p._2), toolTips.next())
        )
    .reverse

    // At least one boundary must differ from -1, because setRangeFor falls back to ranges.last.
    assert(ranges.nonEmpty)
    assert(ranges.forall(p => p._1 >= 0 && p._1 <= 100))

    /**
     * {@inheritDoc}
     *
     * Overriden to provide custom visualization with help of heat map.
     */
    override def setValue(v: Any) {
        v match {
            case d: Double =>
                // Without asIs, anything outside 0..100 is invalid; NaN and infinity are invalid
                // even with asIs.
                if ((!asIs && (d < 0 || d > 100)) || d.isNaN || d.isInfinity) {
                    setPlainText("n/a")
                    
                    setBorder(VisorHeatMapPercentValueLabel.N_A_BORDER)
                    
                    // -1 reads as "not enough data", while other out-of-range values read as an
                    // error; with asIs, -1 never reaches here.
                    if (d == -1 || d.isNaN || d.isInfinity)
                        setToolTipText("<html><b>Not Available</b><br>" +
                            "Value Is Unknown - Not Enough Data</html>")
                    else
                        setToolTipText("<html><b>System Error<br>Value Is Unknown Or Invalid</html>")
                }
                else
                    setRangeFor(d)
            // Any non-Double value uses the parent display and resets to the stripe-less border,
            // so no band colour from an earlier value stays visible.
            case x =>
                super.setValue(x)
                
                setBorder(VisorHeatMapPercentValueLabel.N_A_BORDER)
        }
    }
    
    /**
     * Sets range parameters for this label based on given value.
     *
     * @param value Label value.
     */
    private def setRangeFor(value: Double) {
        setStyledText(VisorFormat.percent(value, digits))

        // ranges is descending, so the first boundary not above |value| wins; with (0, 10, 60,
        // 80), 65 skips 80 and stops at 60 (YELLOW). Negative values under asIs match by
        // magnitude, and anything below the lowest boundary uses the lowest band.
        val range = ranges.find(r => math.abs(value) >= r._1).getOrElse(ranges.last)

        setBorder(range._2)
        // The tooltip names the colour, repeats the value formatted a second way and adds the
        // band's tooltip text.
        setToolTipText(
            "<html>Value In <b>" + range._3 + "</b> Range " + "&#10159;" +
                " <b>" + VisorFormat.percent(value, digits, true) + "</b> " +
                range._4 +
            "</html>")
    }

    /**
     * Creates new border for range.
     *
     * @param c Border color.
     * @return New border with given border color.
     */
    private def createBorder(c: Color): Border = BorderFactory.createCompoundBorder(
        VisorHeatMapPercentValueLabel.SHADOW_BORDER,
        BorderFactory.createCompoundBorder(BorderFactory.createMatteBorder(0, 0, 0, 5, c),
            VisorHeatMapPercentValueLabel.EMPTY_BORDER)
    )
}

/**
 * Value label companion object.
 */
private[common] object VisorHeatMapPercentValueLabel {
    /** Empty border. */
    private val EMPTY_BORDER = BorderFactory.createEmptyBorder(1, 0, 1, 3)
    
    /** Shadow border. */
    private val SHADOW_BORDER = new VisorShadowBorder
    
    /** Special border for `n/a` values. */
    private val N_A_BORDER = BorderFactory.createCompoundBorder(SHADOW_BORDER, EMPTY_BORDER)

    /** Map to resolve color name. */
    private val COLOR_NAMES = Map(
        BLUE -> "BLUE",
        GREEN -> "GREEN",
        YELLOW -> "YELLOW",
        LIGHT_RED -> "RED"
    )
    
    /** Tooltips for value ranges. */
    private val TOOLTIPS = Seq(
        "Below Normal",
        "Normal",
        "Above Normal",
        "Very Above Normal"
    )
}
