/*
 * Renders table cells as styled labels whose text depends on a chosen mode for numeric values. The
 * cell text and its tooltip are built separately: the text uses the mode's format, while the
 * tooltip uses toString, which passes multiply = true for percent modes and otherwise uses the
 * plain number format. A single label in the companion is shared by every renderer instance and
 * reconfigured on each call, so the returned component is valid only until the next render.
 * Odd/even row coloring comes from the mixed-in trait.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing._
import javax.swing.border.Border

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.renderers.VisorNumberCellRendererMode._
import org.renvano.visor.gui.common.table.VisorRenderer
import org.renvano.visor.gui.{VisorGuiUtils, VisorFormat}

/**
 * Number renderer.
 */
class VisorNumberCellRenderer(
    col: String,
    tip: Option[String] = None,
    mode: VisorNumberCellRendererMode = BIG_NUMBER,
    align: Int = SwingConstants.RIGHT)
    extends VisorRenderer with VisorOddEvenRendered {
    import VisorNumberCellRenderer._

    assert(col != null)

    /**
     * The fallback string is chosen first and then formatted, so a custom tip must contain a %s
     * placeholder to receive the value.
     */
    private[this] def makeTip(t: String) = VisorGuiUtils.arrow(
        tip getOrElse "<html><b>" + col + "</b> => %s</html>" format t)

    @impl def getTableCellRendererComponent(
        tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        if (data != null) {
            val tipVal = toString(data)

            val v =
                data match {
                    case n: Number =>
                        mode match {
                            case NUMBER => number(data)
                            // longValue drops any fraction, so 2.7 is formatted as 2.
                            case BIG_NUMBER => VisorFormat.bigNumber(n.longValue())
                            case PERCENT => VisorFormat.percent(n.doubleValue())
                            case PERCENT_POSITIVE => VisorFormat.percent(n.doubleValue(), reverse = true)
                        }

                    // Non-numeric data shows the same string as its tooltip.
                    case _ => tipVal
                }

            RENDER.setStyledText(v)
            RENDER.setToolTipText(makeTip(tipVal))
            RENDER.setHorizontalAlignment(align)

            align match {
                case SwingConstants.LEFT => RENDER.setBorder(LEFT_BORDER)
                case SwingConstants.RIGHT => RENDER.setBorder(RIGHT_BORDER)
                case _ => RENDER.setBorder(null)
            }

            setOddEvenRowBackground(RENDER, row, isSel)
        }
        else {
            // Null data clears the text and tooltip so that stale content from the shared label
            // does not show.
            RENDER.setStyledText("")
            RENDER.setToolTipText(null)

            setOddEvenRowBackground(RENDER, row, isSel)
        }

        RENDER
    }

    private[this] def number(data: AnyRef) =
        data match {
            case i: Integer => VisorFormat.number(i.intValue())
            case l: java.lang.Long => VisorFormat.number(l.longValue())
            case f: java.lang.Float => VisorFormat.number(f.floatValue())
            case d: java.lang.Double => VisorFormat.number(d.doubleValue())
            // Other Number types, such as Short or BigDecimal, fall back to their own toString.
            case _ => data.toString
        }

    override def toString(data: AnyRef) =
        data match {
            case n: Number =>
                mode match {
                    case PERCENT => VisorFormat.percent(n.doubleValue(), multiply = true)
                    case PERCENT_POSITIVE => VisorFormat.percent(n.doubleValue(), multiply = true, reverse = true)
                    case _ => number(data)
                }

            case v => v.toString
        }
}

/**
 * Factory companion object.
 */
object VisorNumberCellRenderer {
    /** Caching render */
    private final val RENDER = new VisorStyledLabel

    /**
     * Five pixels of padding on the aligned side keep the text off the cell edge.
     */
    private final val LEFT_BORDER: Border = BorderFactory.createEmptyBorder(0, 5, 0, 0)
    private final val RIGHT_BORDER: Border = BorderFactory.createEmptyBorder(0, 0, 0, 5)

    def apply(col: String): VisorNumberCellRenderer =
        new VisorNumberCellRenderer(col)

    def apply(col: String, tip: String,
        mode: VisorNumberCellRendererMode = BIG_NUMBER): VisorNumberCellRenderer =
        // Option turns a null tip into None, so the default column tip is used.
        new VisorNumberCellRenderer(col, Option(tip), mode)
}
