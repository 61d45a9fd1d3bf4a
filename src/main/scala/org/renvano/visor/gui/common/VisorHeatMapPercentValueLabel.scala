package org.renvano.visor.gui.common

import scala.math.abs
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme.{frameBorder, colorStripeBorder}
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Heat map-enabled value label for double percent values.
 * Unless `asIs` mode is on (it is `false` by default), values outside of [0, 100] are shown as not available.
 */
class VisorHeatMapPercentValueLabel(heatMap: VisorHeatMap, digits: Int = 1, asIs: Boolean = false)
    extends VisorValueLabel("") {
    assert(heatMap != null)

    private[this] val tipsItr = VisorTheme.HEAT_MAP_TOOLTIPS.iterator

    private[this] val ranges =
        heatMap.colorRanges.map(p => (p._1, frameBorder(colorStripeBorder(p._2)),
            VisorTheme.HEAT_MAP_COLOR_NAMES(p._2), tipsItr.next())).reverse

    // Sanity check.
    assert(ranges.nonEmpty)
    assert(ranges.forall(p => p._1 >= 0 && p._1 <= 100))

    override def setValue(v: Any) {
        v match {
            case n: Double =>
                if (!asIs && (n < 0 || n > 100) || n.isNaN || n.isInfinity) {
                    setPlainText("n/a")

                    setBorder(VisorTheme.HEAT_MAP_N_A_BORDER)

                    if (n != -1 && !(n isNaN) && !(n isInfinity))
                        setToolTipText(xmlElementToString(
                            <html><b>Not Available</b><br/>Value Is Unknown - Not Enough Data</html>))
                    else
                        setToolTipText(xmlElementToString(
                            <html><b>System Error</b><br/>Value Is Unknown Or Invalid</html>))
                }
                else
                    setRangeFor(n)
            case v =>
                super.setValue(v)

                setBorder(VisorTheme.HEAT_MAP_N_A_BORDER)
        }
    }

    /**
     * Set range for this label.
     *
     * @param value Numerical value for this label.
     */
    private def setRangeFor(value: Double) {
        setStyledText(VisorFormat.percent(value, digits))

        val range = ranges.find(range => abs(value) >= range._1).
            getOrElse(ranges.last)

        setBorder(range._2)

        setToolTipText(arrow(xmlElementToString(
            <html>
                Value In <b>{scala.xml.Unparsed(range._3)}</b> Range => <b>{VisorFormat.percent(value, digits, "<font size=-3>%</font>")}</b> {range._4}
            </html>)))
    }
}
