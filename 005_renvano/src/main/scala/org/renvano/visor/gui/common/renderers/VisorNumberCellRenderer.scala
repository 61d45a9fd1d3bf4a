/*
 * Formats numeric table cells according to a chosen mode, producing a display string and a
 * separate tooltip string for each cell, plus a plain text form through toString. The companion's
 * apply wraps a possibly null tooltip template in an Option before building the renderer. Number
 * values are dispatched on the mode either to VisorFormat helpers or to the local number, memory
 * and speed helpers, which substitute ifNegative for negative input. Non-numbers fall back to
 * their toString.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.JTable
import javax.swing.SwingConstants._

import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.common.renderers.VisorNumberCellRendererMode._

import org.renvano.grid.util.scala.impl

/**
 * Companion object.
 */
object VisorNumberCellRenderer extends Serializable {
    /**
     * Creates number cell renderer.
     *
     * @param tipTemplate Template for the cell's tooltip.
     * @param mode Rendered mode.
     * @param ifNegative What to show is value is negative.
     * @param align Alignment.
     */
    def apply(
        tipTemplate: String,
        mode: VisorNumberCellRendererMode = BIG_NUMBER,
        align: Int = RIGHT,
        ifNegative: String = "n/a"
    ): VisorNumberCellRenderer = {
        new VisorNumberCellRenderer(Option(tipTemplate), mode, align, ifNegative)
    }
}

/**
 * Number cell renderer.
 *
 * @param tipTemplate Template for the cell's tooltip.
 * @param mode Rendered mode.
 * @param ifNegative What to show is value is negative.
 * @param align Alignment.
 */
class VisorNumberCellRenderer(
    tipTemplate: Option[String],
    mode: VisorNumberCellRendererMode = BIG_NUMBER,
    align: Int = RIGHT,
    ifNegative: String = "n/a"
) extends VisorBaseCellRenderer(tipTemplate, align) {
    // Holds when the renderer is built through apply, because Option(null) yields None rather than
    // null.
    assert(tipTemplate != null)

    /**
     * Configures the renderer based on the passed in components.
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean,
        hasFocus: Boolean, row: Int, col: Int): Component = {
        // Called before the null check, so it runs for null cells too.
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            val (v, t) = data match {
                case n: Number =>
                    def longData = n.longValue()
                    def doubleData = n.doubleValue()

                    mode match {
                        case NUMBER => number(n) -> number(n)
                        case NUMBER_POSITIVE => number(n, true) -> number(n, true)
                        // The cell shows the compact bigNumber form, while the tooltip shows the
                        // full number of the same long value.
                        case BIG_NUMBER => VisorFormat.bigNumber(longData) -> VisorFormat.number(longData)
                        // The tooltip variant asks for two digits and a smaller HTML percent sign.
                        case PERCENT => VisorFormat.percent(doubleData) -> VisorFormat.percent(doubleData, 2, "<font size=-3>%</font>")
                        case PERCENT_POSITIVE => VisorFormat.percent(doubleData, positive = true) -> VisorFormat.percent(doubleData, 2, "<font size=-3>%</font>", true)
                        // longValue truncates fractions, so a Double of 1536.9 is formatted as
                        // 1536.
                        case MEMORY => memory(longData) -> memory(longData)
                        case MEMORY_SPEED => speed(longData) -> speed(longData)
                    }

                case _ => data.toString -> data.toString
            }

            setValueAndTip(v, t, false)
        }
        else
            setValueAndTip("", toString(data), false)

        this
    }

    /**
     * Only Integer, Long, Float and Double are formatted; other Number types, such as BigDecimal,
     * fall through to toString.
     */
    private def number(data: AnyRef, positive: Boolean = false): String = {
        data match {
            case i: Integer => if (positive) VisorFormat.numberNotNegative(i, ifNegative) else VisorFormat.number(i)
            case l: java.lang.Long => if (positive) VisorFormat.numberNotNegative(l, ifNegative) else VisorFormat.number(l)
            case f: java.lang.Float => if (positive) VisorFormat.numberNotNegative(f, ifNegative) else VisorFormat.number(f)
            case d: java.lang.Double => if (positive) VisorFormat.numberNotNegative(d, ifNegative) else VisorFormat.number(d)
            case _ => data.toString
        }
    }

    private def memory(mem: Long): String = {
        // A negative size such as -1 yields ifNegative ("n/a" by default) instead of a formatted
        // size.
        if (mem < 0) ifNegative else VisorFormat.kbMbGb(mem)
    }

    private def speed(spd: Long): String = {
        if (spd < 0) ifNegative else VisorFormat.kbMbGb(spd) + "/sec."
    }

    /**
     * Converts cell data to its text presentation.
     *
     * @param data Cell data.
     * @return Text presentation of the cell data.
     */
    override def toString(data: AnyRef): String = {
        // Unlike the cell text, BIG_NUMBER reaches the default branch here and gives the full
        // number. The percent modes also use a plain "%" sign instead of HTML markup.
        data match {
            case n: Number =>
                def longData = n.longValue()
                def doubleData = n.doubleValue()

                mode match {
                    case NUMBER_POSITIVE => number(data, positive = true)
                    case PERCENT => VisorFormat.percent(doubleData, 2, "%")
                    case PERCENT_POSITIVE => VisorFormat.percent(doubleData, 2, "%", positive = true)
                    case MEMORY => memory(longData)
                    case MEMORY_SPEED => speed(longData)
                    case _ => number(data)
                }

            // Null becomes an empty string.
            case _ => if (data == null) "" else data.toString
        }
    }
}
