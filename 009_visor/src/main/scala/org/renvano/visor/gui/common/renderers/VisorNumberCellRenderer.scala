/*
 * Formats numeric cells of Swing tables according to a rendering mode; the companion factory wraps
 * a possibly null tooltip template in an Option. The constructor picks a border from the
 * alignment. Each render call first colours the row through the odd/even mixin. It then turns the
 * value into cell text, and the toString override turns it into a second text, and both are handed
 * to setString together.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorFormat._
import VisorNumberCellRendererMode._
import java.awt.Component
import javax.swing._
import javax.swing.border.Border
import org.renvano.grid.util.scala.impl

/**
 * Renderer for numeric columns.
 */
object VisorNumberCellRenderer {
    /** Left indent. */
    private final val LEFT_BORDER: Border = BorderFactory.createEmptyBorder(0, 5, 0, 0)

    /** Right indent. */
    private final val RIGHT_BORDER: Border = BorderFactory.createEmptyBorder(0, 0, 0, 5)

    /**
     * Factory method to create renderer with given parameters.
     *
     * @param tipTemplate Template for tooltip text.
     * @param mode Rendering mode.
     * @param align Align for renderer.
     */
    def apply(
        tipTemplate: String,
        mode: VisorNumberCellRendererMode = BIG_NUMBER,
        align: Int = SwingConstants.RIGHT): VisorNumberCellRenderer = {
        // Option(null) yields None, so a null template means no template rather than a failed
        // assert.
        new VisorNumberCellRenderer(Option(tipTemplate), mode, align)
    }
}

/**
 * Renderer for numeric columns.
 *
 * @param tipTemplate Template for tooltip text.
 * @param mode Rendering mode.
 * @param align Align for renderer.
 */
class VisorNumberCellRenderer(
    tipTemplate: Option[String],
    mode: VisorNumberCellRendererMode = BIG_NUMBER,
    align: Int = SwingConstants.RIGHT)
    extends VisorBaseCellRenderer(tipTemplate, align) with VisorOddEvenRendered {
    // Checks only the Option itself, not its content, so None passes.
    assert(tipTemplate != null)

    // Only CENTER, LEFT and RIGHT are matched; any other alignment raises a MatchError while the
    // renderer is built. The 5-pixel empty border keeps text off the cell edge on the aligned
    // side.
    align match {
        case SwingConstants.CENTER => // No-op.
        case SwingConstants.LEFT => setBorder(VisorNumberCellRenderer.LEFT_BORDER)
        case SwingConstants.RIGHT => setBorder(VisorNumberCellRenderer.RIGHT_BORDER)
    }

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef,
        isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
            // The background is set even for null data, so empty cells still follow the row
            // striping and selection colours.
            setOddEvenRowBackground(this, row, isSel)

            if (data != null) {
                // Non-numeric values show their plain toString. Cell text for the percent modes
                // comes from VisorFormat.percent, while the tooltip side uses this class's own
                // percent helper.
                val s = data match {
                    case n: Number =>
                        mode match {
                            case NUMBER => number(data)
                            case BIG_NUMBER => bigNumber(n.longValue())
                            case PERCENT => VisorFormat.percent(n.doubleValue())
                            case PERCENT_POSITIVE => VisorFormat.percent(n.doubleValue(), positive = true)
                            case MEMORY => memory(n.longValue())
                            case MEMORY_SPEED => memory(n.longValue(), speed = true)
                        }

                    case _ => data.toString
                }

                // The second argument is the text from toString, where BIG_NUMBER falls back to
                // number formatting instead of bigNumber.
                setString(s, toString(data))
            }
            else
                setString("", toString(data))

            this
    }

    /**
     * @param data Number.
     */
    private def number(data: AnyRef) = data match {
        // Matching on the boxed type picks the matching VisorFormat.number overload; other Number
        // types such as Short or BigDecimal fall through to their toString.
        case i: Integer => VisorFormat.number(i.intValue)
        case l: java.lang.Long => VisorFormat.number(l.longValue)
        case f: java.lang.Float => VisorFormat.number(f.floatValue)
        case d: java.lang.Double => VisorFormat.number(d.doubleValue)
        case _ => data.toString
    }

    /**
     * @param value Value to convert.
     * @param positive If `true` value should be positive.
     */
    private def percent(value: Double, positive: Boolean = true) = {
        // With positive set, -3.0 gives n/a; with positive false it gives VisorFormat.number(-3.0)
        // followed by a percent sign.
        if (positive && value < 0)
            "n/a"
        else
            VisorFormat.number(value) + "%"
    }

    /**
     * @param mem Value in bytes to format.
     * @param speed `true` if value is a speed otherwise `false`.
     */
    private def memory(mem: Long, speed: Boolean = false) = {
        // A negative byte count such as -1 reads as n/a; otherwise the kbMbGb text gets /sec.
        // appended for speeds.
        if (mem < 0)
            "n/a"
        else
            kbMbGb(mem) + (if (speed) "/sec." else "")
    }

    /**
     * @param data Data to create tool tip for.
     */
    override def toString(data: AnyRef): String = {
        data match {
            case n: Number =>
                mode match {
                    case NUMBER => number(data)
                    case BIG_NUMBER => number(data)
                    // PERCENT passes positive = false, so negative values keep their number in
                    // this text; PERCENT_POSITIVE uses the default true and shows n/a for them.
                    case PERCENT => percent(n.doubleValue(), positive = false)
                    case PERCENT_POSITIVE => percent(n.doubleValue())
                    case MEMORY => memory(n.longValue())
                    case MEMORY_SPEED => memory(n.longValue(), speed = true)
                }

            // Null yields an empty string.
            case _ => if (data == null) "" else data.toString
        }
    }
}
