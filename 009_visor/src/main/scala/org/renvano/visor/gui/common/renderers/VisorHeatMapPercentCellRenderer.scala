package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorHeatMap

import scala.math.abs
import scala.xml.Unparsed

import java.awt._
import javax.swing._
import javax.swing.border._

import org.renvano.visor.gui.plaf.VisorPalette
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Percent cell renderer with heat map support.
 */
class VisorHeatMapPercentCellRenderer(heatMap: VisorHeatMap, asIs: Boolean = false, alignLeft: Boolean = false)
    extends VisorBaseCellRenderer with VisorOddEvenRendered {
    import VisorHeatMapPercentCellRenderer._

    assert(heatMap != null)

    private[this] final val LEFT_MARGIN = if (alignLeft) 5 else 0

    private[this] final val RIGHT_MARGIN = if (alignLeft) 0 else 5

    private[this] final val EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 0, 0, RIGHT_MARGIN)

    private def createBorder(c: Color): Border = {
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, LEFT_MARGIN, 0, RIGHT_MARGIN, c), EMPTY_BORDER)
    }

    val toolTips = TOOLTIPS.iterator

    private[this] val ranges = heatMap.colorRanges.map(p => (p._1, createBorder(p._2), COLOR_NAMES(p._2), toolTips.next())).reverse

    assert(ranges.nonEmpty)
    assert(ranges.forall(p => p._1 >= 0 && p._1 <= 100))

    @impl override def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        if (data == null)
            return this

        val d: Double = data match {
            // Handle Float, Double, Long & Integer values only.
            case f: java.lang.Float => f.floatValue
            case d: java.lang.Double => d.doubleValue
            case l: java.lang.Long => l.longValue
            case i: java.lang.Integer => i.intValue
        }

        if ((asIs || d >= 0 && d <= 100) && !d.isNaN && !d.isInfinity)
            setRangeFor(d)
        else {
            setHorizontalAlignment(SwingConstants.CENTER)

            setPlainText("n/a")

            setBorder(null)

            if (d == -1 || d.isNaN || d.isInfinity)
                setToolTipText(
                    <html><b>Not Available</b><br/>Value Is Unknown - Not Enough Data</html>
                )
            else
                setToolTipText(
                    <html><b>System Error</b><br/>Value Is Unknown Or Invalid</html>
                )
        }

        this
    }

    private def setRangeFor(value: Double) {
        setHorizontalAlignment(if (alignLeft) SwingConstants.LEFT else SwingConstants.RIGHT)

        setStyledText(percent(value))

        val range = ranges.find(p => abs(value) >= p._1).getOrElse(ranges.last)

        setBorder(range._2)

        setToolTipText(arrow(
            <html>
                Value In <b>{Unparsed(range._3)}</b> Range => <b>{Unparsed(percent(value, 2, true))}</b> {range._4}
            </html>
        ))
    }
}

object VisorHeatMapPercentCellRenderer extends Serializable {
    private final val COLOR_NAMES = Map(
        VisorPalette.BLUE -> "BLUE",
        VisorPalette.GREEN -> "GREEN",
        VisorPalette.YELLOW -> "YELLOW",
        VisorPalette.LIGHT_RED -> "RED"
    )

    private final val TOOLTIPS = Seq("Below Normal", "Normal", "Above Normal", "Very Above Normal")
}
