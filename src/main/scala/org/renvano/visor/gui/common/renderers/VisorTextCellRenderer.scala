package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.tabs.compute.VisorRate

import scala.xml.Utility._
import java.awt.Component

import javax.swing._

import org.renvano.visor.gui.{VisorFormat, VisorGuiUtils}

/**
 *
 * Modified default table renderer. Added support for tooltips and
 * horizontal alignment customization.
 */
class VisorTextCellRenderer(
    align: Int = SwingConstants.CENTER,
    prefix: String = "",
    suffix: String = "",
    isValid: Any => Boolean = (a: Any) => a != null,
    valueMk: Any => String = (a: Any) => a match {
            case i: Int => VisorFormat.number(i)
            case l: Long => VisorFormat.number(l)
            case _ => a.toString
        },
    tipMk: AnyRef => String = (a: AnyRef) => a.toString,
    isTipEscaped: Boolean = true, // If 'true' string returned from 'tipMk' will be escaped for HTML.
    isTipExternal: Boolean = false, // If 'true' 'tipMk' is called to create full tooltip text, otherwise
    // 'tipMk' creates the value shown after the column header.
    isStyled: Boolean = true,
    tipPrefix: AnyRef => String = null, // Column's header by default.
    highlight: Int => (Int, Int) = (_: Int) => (-1, -1),
    icon: AnyRef => Icon = (_: AnyRef) => null,
    active: Option[() => Boolean] = None)
    extends VisorBaseCellRenderer(None, align) with VisorHighlightSupport {

    setHorizontalTextPosition(align)

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel, active.map(_()))

        val b = isValid(data)

        val str = if (b) prefix + valueMk(data) + suffix else "n/a"

        clearStyleRanges()

        if (isStyled)
            setStyledText(str)
        else
            setPlainText(str)

        setHighlightRange(this, str, row, highlight)

        val tip = if (isTipExternal)
            tipMk(data)
        else {
            val tipCol = if (tipPrefix == null)
                tbl.getColumnModel.getColumn(col).getHeaderValue.toString
            else
                tipPrefix(data)

            val tipVal = if (b) prefix + tipMk(data) + suffix else "n/a"

            VisorGuiUtils.xmlElementToString(<html><b>{tipCol}</b> {"\u27af"} {if (isTipEscaped) escape(tipVal) else tipVal}</html>)
        }

        setToolTipText(tip)
        setIcon(icon(data))

        this
    }

    override def toString(data: AnyRef) = {
        val str = if (isValid(data)) prefix + valueMk(data) + suffix else "n/a"

        if (isStyled) {
            setStyledText(str)

            getText
        }
        else
            str
    }
}

/**
 * Companion object.
 */
object VisorTextCellRenderer extends Serializable {
    /** Case-insensitive string comparator, nulls first. */
    final val IGNORE_CASE_STR_COMP = Some(new java.util.Comparator[AnyRef]() {
        def compare(a: AnyRef, b: AnyRef): Int = {
            if (a == null && b == null)
                0
            else if (a == null)
                -1
            else if (b == null)
                1
            else
                a.toString.compareToIgnoreCase(b.toString)
        }
    })

    /** Comparator of rates by count, then by time, nulls first. */
    final val RATE_COMP = Some(new java.util.Comparator[AnyRef]() {
        def convert(value: AnyRef): VisorRate = {
            value match {
                case rate: VisorRate => rate

                case _ => new VisorRate(0, 0)
            }
        }

        def compare(a: AnyRef, b: AnyRef): Int = {
            if (a == null && b == null)
                0
            else if (a == null)
                -1
            else if (b == null)
                1
            else {
                val first = convert(a)
                val second = convert(b)

                first.cnt.compare(second.cnt) match {
                    case 0 => first.time.compare(second.time)

                    case compareTo => compareTo
                }
            }
        }
    })
}
