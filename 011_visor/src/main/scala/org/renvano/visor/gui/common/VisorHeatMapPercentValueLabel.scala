package org.renvano.visor.gui.common

import javax.swing.border._
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui._
import org.renvano.visor.gui.plaf.VisorTheme
import VisorGuiUtils._
import VisorTheme._

import scala.xml.Unparsed

/**
 * 'Heat map' aware percent value label.
 */
class VisorHeatMapPercentValueLabel(
    colName: String,
    heatMap: VisorHeatMap,
    digits: Int = 1,
    asIs: Boolean = false
) extends VisorValueLabel("") {
    assert(heatMap != null)

    /** Current value. */
    private[this] var value: Option[Any] = None

    /** Color ranges to use with this label. */
    private[this] var ranges: Seq[(Int, CompoundBorder, String, String)] = prepareRanges(heatMap)

    assert(ranges.nonEmpty && ranges.forall(p => p._1 >= 0 && p._1 <= 100))

    /**
     * Prepare color ranges.
     *
     * @param heatMap Heat map to get ranges from.
     */
    private[this] def prepareRanges(heatMap: VisorHeatMap): Seq[(Int, CompoundBorder, String, String)] = {
        val tipsItr = HEAT_MAP_TOOLTIPS.iterator

        heatMap.colorRanges.map(p => (
            p._1,
            frameBorder(colorStripeBorder(p._2)),
            HEAT_MAP_COLOR_NAMES(p._2),
            tipsItr.next()
        )).reverse
    }

    /**
     * @param v Sets number value for this label.
     */
    override def setValue(v: Any) {
        value = Option(v)

        v match {
            // For Double we show them as percent.
            case d: Double =>
                if ((asIs || (d >= 0 && d <= 100)) && !d.isNaN && !d.isInfinity)
                    setRangeFor(d)
                else  {
                    setPlainText("n/a")
                    
                    setBorder(HEAT_MAP_N_A_BORDER)

                    val tip = if (d == -1 || d.isNaN || d.isInfinity)
                        <html><b>{colName}</b> => <b>Not Enough Data</b></html>
                    else
                        <html><b>{colName}</b> => <b>Invalid Value</b></html>

                    setToolTipText(arrow(tip))
                }
            case _ =>
                super.setValue(v)

                setBorder(HEAT_MAP_N_A_BORDER)
        }
    }

    /**
     * Sets range for given value.
     *
     * @param value Percent value to set range for.
     */
    private def setRangeFor(value: Double) {
        setStyledText(percent(value, digits))

        val range = ranges.find(range => Math.abs(value) >= range._1).getOrElse(ranges.last)

        setBorder(range._2)

        setToolTipText(
            arrow(
                <html>
                    {colName} In <b>{Unparsed(range._3)}</b> Range => <b>{percentHtml(value, digits)}</b> {range._4}
                </html>
            )
        )
    }

    /**
     * Updates heat map for this label.
     *
     * @param heatMap Heat map to update with.
     */
    def updateHeatMap(heatMap: VisorHeatMap) {
        ranges = prepareRanges(heatMap)

        value match {
            case Some(v) => setValue(v)
            case None => // No-op.
        }
    }
}
