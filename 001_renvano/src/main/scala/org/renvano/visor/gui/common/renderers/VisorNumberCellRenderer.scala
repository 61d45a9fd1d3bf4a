/*
 * Formats table cells according to a VisorNumberCellRendererMode, producing a display string and a
 * tooltip string that can differ. For example, BIG_NUMBER shows a compact figure with the exact
 * one in the tooltip, and percent tooltips get two decimals and a small HTML percent sign. Modes
 * that guard against negatives show ifNegative instead. Both strings go through setValueAndTip
 * from the base class, and the renderer returns itself. toString yields a plain-text form without
 * HTML markup.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing.{JTable, SwingConstants}
import java.awt.Component
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import VisorNumberCellRendererMode._

/**
 * Renderer to show formatted number in UI.
 *
 * @param tipTemplate Tooltip template.
 * @param mode Format representation mode.
 * @param align Rendering alignment.
 * @param ifNegative Text to display instead of negative value.
 */
class VisorNumberCellRenderer(
    tipTemplate: Option[String],
    mode: VisorNumberCellRendererMode = BIG_NUMBER,
    align: Int = SwingConstants.RIGHT,
    ifNegative: String = "n/a"
    ) extends VisorBaseCellRenderer(tipTemplate, align) {
    // Construction through the companion apply wraps a null template as None, so this holds for
    // that path.
    assert(tipTemplate != null)

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        // Same text for value and tooltip.
        def tuple(s: String) = (s, s)

        // For null data the text is cleared.
        if (data != null) {
            val (v, t) = data match {
                case n: Number ⇒
                    mode match {
                        case NUMBER ⇒ tuple(number(n))
                        case NUMBER_POSITIVE ⇒ tuple(number(n, positive = true))
                        // longValue truncates fractions, so 2.9 is shown as 2.
                        case BIG_NUMBER ⇒ (VisorFormat.bigNumber(n.longValue()), VisorFormat.number(n.longValue()))
                        case PERCENT ⇒
                            (VisorFormat.percent(n.doubleValue()), VisorFormat.percent(n.doubleValue(), 2,
                                "<font size=-3>%</font>"))
                        case PERCENT_POSITIVE ⇒
                            (VisorFormat.percent(n.doubleValue(), positive = true),
                                VisorFormat.percent(n.doubleValue(), 2, "<font size=-3>%</font>", positive = true))
                        case MEMORY ⇒ tuple(memory(n.longValue()))
                        case MEMORY_SPEED ⇒ tuple(speed(n.longValue()))
                        case TIME ⇒ tuple(time(n.longValue()))
                    }

                // Non-numeric data uses its toString for both the text and the tooltip.
                case default ⇒ (default.toString, default.toString)
            }

            setValueAndTip(v, t, false)
        }
        else
            setValueAndTip("", toString(data), false)

        this
    }

    /**
     * Matching on the boxed type picks the typed VisorFormat overload; other Number subclasses
     * such as Short or BigDecimal fall through to toString.
     */
    private def number(data: AnyRef, positive: Boolean = false): String = data match {
        case i: java.lang.Integer ⇒ if (positive) VisorFormat.numberNotNegative(i, ifNegative) else VisorFormat.number(i)
        case l: java.lang.Long ⇒ if (positive) VisorFormat.numberNotNegative(l, ifNegative) else VisorFormat.number(l)
        case f: java.lang.Float ⇒ if (positive) VisorFormat.numberNotNegative(f, ifNegative) else VisorFormat.number(f)
        case d: java.lang.Double ⇒ if (positive) VisorFormat.numberNotNegative(d, ifNegative) else VisorFormat.number(d)

        case default ⇒ default.toString
    }

    /**
     * For example, -1 with the default ifNegative gives "n/a".
     */
    private def memory(mem: Long): String = if (mem < 0) ifNegative else VisorFormat.memory(mem)

    /**
     * The speed string reuses memory formatting with "/sec." appended.
     */
    private def speed(spd: Long): String = if (spd < 0) ifNegative else VisorFormat.memory(spd) + "/sec."

    private def time(tm: Long): String = if (tm < 0) ifNegative else VisorFormat.hmssSpan(tm)

    /**
     * The percent modes use a plain "%" here instead of the font markup. BIG_NUMBER and NUMBER
     * both take the default case, giving the full number rather than the compact form. Null gives
     * an empty string.
     */
    override def toString(data: AnyRef): String = {
        data match {
            case n: Number ⇒
                mode match {
                    case NUMBER_POSITIVE ⇒ number(data, positive = true)
                    case PERCENT ⇒ VisorFormat.percent(n.doubleValue(), 2, "%")
                    case PERCENT_POSITIVE ⇒ VisorFormat.percent(n.doubleValue(), 2, "%", positive = true)
                    case MEMORY ⇒ memory(n.longValue())
                    case MEMORY_SPEED ⇒ speed(n.longValue())
                    case TIME ⇒ time(n.longValue())
                    case _ ⇒ number(data)
                }

            case default ⇒ if (default == null) "" else default.toString
        }
    }
}

/**
 * Companion object that does renderer initialization.
 */
object VisorNumberCellRenderer extends Serializable {
    /**
     * Option(tipTemplate) turns a null String into None, which keeps the constructor's assert
     * satisfied.
     */
    def apply(
        tipTemplate: String,
        mode: VisorNumberCellRendererMode = BIG_NUMBER,
        align: Int = SwingConstants.RIGHT,
        ifNegative: String = "n/a"
    ) = new VisorNumberCellRenderer(Option(tipTemplate), mode, align, ifNegative)
}
