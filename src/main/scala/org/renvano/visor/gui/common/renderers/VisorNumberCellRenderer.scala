/*
 * Renders numeric table cells as display text plus a tooltip, choosing a format by the mode given
 * at construction. The Swing render call sends Number values through VisorFormat and the private
 * number, memory, speed and time helpers, which show the ifNegative text for negative values where
 * they check for it. Non-number values fall back to their own string form. toString repeats the
 * same mode choice but uses a plain percent sign instead of markup, and the companion apply wraps
 * a possibly null template in an Option.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat

import javax.swing._
import java.awt._
import org.renvano.visor.gui.common.renderers.VisorNumberCellRendererMode._
import javax.swing.SwingConstants._

/**
 * Special number-specific cell renderer.
 *
 * @param tipTemplate Template for tooltip.
 */
class VisorNumberCellRenderer(tipTemplate: Option[String], mode: VisorNumberCellRendererMode = BIG_NUMBER,
  align: Int = RIGHT, ifNegative: String = "n/a") extends VisorBaseCellRenderer(tipTemplate, align) {
    // The Option itself must not be null; the companion apply turns a null template into None.
    assert(tipTemplate != null)

    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int
    ): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            // Same text for value and tooltip.
            def tuple(s: String) = (s, s)

            // BIG_NUMBER shows a compact form in the cell while the tooltip gets the full
            // formatted number; the percent modes give the tooltip two decimals and a smaller
            // percent sign in HTML markup.
            val (v, t) = data match {
                case n: Number =>
                    mode match {
                        // The raw data is passed rather than n so that number can match on the
                        // boxed type.
                        case NUMBER => tuple(number(data))
                        case NUMBER_POSITIVE => tuple(number(data, positive = true))
                        case BIG_NUMBER => (VisorFormat.bigNumber(n.longValue()),
                            VisorFormat.number(n.longValue()))
                        case PERCENT => (VisorFormat.percent(n.doubleValue()),
                            VisorFormat.percent(n.doubleValue(), 2, "<font size=-3>%</font>"))
                        case PERCENT_POSITIVE => (VisorFormat.percent(n.doubleValue(), positive = true),
                            VisorFormat.percent(n.doubleValue(), 2, "<font size=-3>%</font>", positive = true))
                        case MEMORY => tuple(memory(n.longValue()))
                        case MEMORY_SPEED => tuple(speed(n.longValue()))
                        case TIME => tuple(time(n.longValue()))
                    }

                case _ => (data.toString, data.toString)
            }

            setValueAndTip(v, t)
        }
        else
            // For null the cell is empty, and the tooltip gets toString(null), which yields an
            // empty string through its fallback case.
            setValueAndTip("", toString(data))

        this
    }

    /**
     * Float is widened to double before formatting; any other Number subtype, such as BigDecimal
     * or Short, falls through to its own toString and ignores positive.
     */
    private[this] def number(data: AnyRef, positive: Boolean = false) = {
        data match {
            case n: java.lang.Integer =>
                if (positive)
                    VisorFormat.numberNotNegative(n, ifNegative)
                else
                    VisorFormat.number(n)
            case n: java.lang.Long =>
                if (positive)
                    VisorFormat.numberNotNegative(n, ifNegative)
                else
                    VisorFormat.number(n)
            case n: java.lang.Float =>
                if (positive)
                    VisorFormat.numberNotNegative(n.doubleValue, ifNegative)
                else
                    VisorFormat.number(n.doubleValue)
            case n: java.lang.Double =>
                if (positive)
                    VisorFormat.numberNotNegative(n, ifNegative)
                else
                    VisorFormat.number(n)

            case n => n.toString
        }
    }

    private[this] def memory(mem: Long) = if (mem < 0) ifNegative else VisorFormat.memory(mem)

    /**
     * For example, 2048 gives VisorFormat.memory(2048) followed by "/sec.", while -1 gives
     * ifNegative.
     */
    private[this] def speed(spd: Long) = if (spd < 0) ifNegative else VisorFormat.memory(spd) + "/sec."

    private[this] def time(tm: Long) = if (tm < 0) ifNegative else VisorFormat.hmssSpan(tm)

    override def toString(data: AnyRef) = {
        data match {
            case n: Number =>
                mode match {
                    case VisorNumberCellRendererMode.NUMBER_POSITIVE => number(data, positive = true)
                    case VisorNumberCellRendererMode.PERCENT => VisorFormat.percent(n.doubleValue(), 2, "%")
                    case VisorNumberCellRendererMode.PERCENT_POSITIVE => VisorFormat.percent(n.doubleValue(), 2, "%", positive = true)
                    case VisorNumberCellRendererMode.MEMORY => memory(n.longValue())
                    case VisorNumberCellRendererMode.MEMORY_SPEED => speed(n.longValue())
                    case VisorNumberCellRendererMode.TIME => time(n.longValue())
                    // NUMBER and BIG_NUMBER both land here, so for BIG_NUMBER the exported text is
                    // the full number from VisorFormat.number, matching the tooltip rather than
                    // the compact cell text.
                    case _ => number(data)
                }

            case _ => if (data == null) "" else data.toString
        }
    }
}

object VisorNumberCellRenderer {
    /**
     * The defaults match the class constructor: BIG_NUMBER mode, right alignment and "n/a" for
     * negatives.
     */
    def apply(tipTemplate: String, mode: VisorNumberCellRendererMode = BIG_NUMBER,
        align: Int = RIGHT, ifNegative: String = "n/a"): VisorNumberCellRenderer =
        new VisorNumberCellRenderer(Option(tipTemplate), mode, align, ifNegative)
}
