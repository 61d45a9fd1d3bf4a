package org.renvano.visor.gui.common.renderers

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.VisorFormat._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.common.VisorHeatMap
import java.awt.{Color, Component}
import javax.swing.{JTable, SwingConstants}
import scala.xml.Unparsed

/**
 * Percentage cell renderer.
 *
 * @param heatMap Heat map.
 * @param asIs Whether or not values outside of 0-100 range are shown as is.
 * @param alignLeft Whether or not alignment is left.
 */
class VisorHeatMapPercentCellRenderer(private[this] val heatMap: VisorHeatMap, asIs: Boolean = false,
    alignLeft: Boolean = false) extends VisorBaseCellRenderer {
    assert(heatMap != null)

    setHorizontalAlignment(if (alignLeft) SwingConstants.LEFT else SwingConstants.RIGHT)

    /** Create border. */
    private def createBorder(alignLeft: Boolean, c: Color) = {
        val (wl, wr) = if (alignLeft) (5, 0) else (0, 5)

        VisorTheme.colorStripeBorder(c, wl, wr)
    }

    /** Tips for this renderer. */
    private[this] val tipsItr = VisorTheme.HEAT_MAP_TOOLTIPS.iterator

    /** Built-in ranges. */
    private[this] val ranges = heatMap.colorRanges map
        (p => (p._1, createBorder(alignLeft, p._2), VisorTheme.HEAT_MAP_COLOR_NAMES(p._2), tipsItr.next())) reverse

    assert(ranges.nonEmpty)
    assert(ranges.forall(x => x._1 >= 0 && x._1 <= 100))

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

            // Null value.
            if (data == null) {
                setString("")
                setBorder(VisorTheme.TEXT_INSETS_BORDER)
                setToolTipText(null)

                return this
            }

            val bigDec = data match {
                case f: java.lang.Float => f.toDouble
                case d: java.lang.Double => d.toDouble
                case l: java.lang.Long => l.toDouble
                case i: java.lang.Integer => i.toDouble
            }

            if ((!asIs && (bigDec < 0 || bigDec > 100)) || bigDec.isNaN || bigDec.isInfinity) {
                setString("n/a")
                setBorder(VisorTheme.TEXT_INSETS_BORDER)

                if (bigDec != -1 && !bigDec.isNaN && !bigDec.isInfinity)
                    setToolTipText(<html><b>System Error</b><br/>Value Is Unknown Or Invalid</html>)
                else
                    setToolTipText(<html><b>Not Available</b><br/>Value Is Unknown - Not Enough Data</html>)
            }
            else
                setRangeFor(bigDec)

        this
    }

    /**
     * Sets range for given value.
     *
     * @param value Value.
     */
    private def setRangeFor(value: Double) {
        setPercent(value)

        val range = ranges.find(math.abs(value) >= _._1).getOrElse(ranges.last)

        setBorder(range._2)

        setToolTipText(arrow(<html>
                Value In <b>{Unparsed(range._3)}</b> Range => <b>{Unparsed(percent(value, 2, "<font size=-3>%</font>"))}</b> {range._4}
            </html>))
    }

    override def toString(data: AnyRef): String = {
        data match {
            case n: Number =>
                val d = n.doubleValue()

                if ((!asIs && (d < 0 || d > 100)) || d.isNaN || d.isInfinity)
                    "n/a"
                else
                    percent(d, 2, "%")
            case _ => "n/a"
        }
    }
}
