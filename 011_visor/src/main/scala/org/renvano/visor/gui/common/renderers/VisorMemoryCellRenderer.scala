package org.renvano.visor.gui.common.renderers

import java.awt._

import javax.swing._

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.plaf.VisorTheme._

import scala.xml._

/**
 * Renderer for memory column. Correctly shows "n/a" if value is negative.
 *
 * @param notAvailableAsIcon When true - shows icon for "n/a" values.
 * @param notAvailableTip Tooltip for "n/a" value.
 * @param unlimited Whether or not the value can be "unlimited". If `true`, then `unlimitedVal` parameter is checked
 * @param unlimitedVal Special value to check for if `unlimited` flag is on.
 */
class VisorMemoryCellRenderer(
    notAvailableAsIcon: Boolean = true,
    notAvailableTip: String = "Value Not Available",
    unlimited: Boolean = false,
    unlimitedVal: Long = 0L,
    tip: Option[Elem] = None,
    align: Int = SwingConstants.LEFT
) extends VisorBaseCellRenderer {
    assert(notAvailableTip != null)

    setHorizontalTextPosition(SwingConstants.LEFT)

    setToolTipTemplate(tip.getOrElse(<html><b>Memory</b> => %s</html>))

    @impl override def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int
    ): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            val size = data.asInstanceOf[Number].longValue()

            setIcon(null)
            setHorizontalAlignment(align)

            if (size < 0) {
                if (notAvailableAsIcon) {
                    setPlainText("")
                    setIcon(NA_ICON)
                }
                else
                    setPlainText("n/a")

                setToolTipHtml(<html>{notAvailableTip}</html>)
            }
            else {
                val v = toString(data)

                setPlainText(v)

                setToolTipByTemplate(v)
            }
        }

        this
    }

    /**
     * Gets this renderer string representation.
     *
     * @param data Value to render.
     * @return String representation of this renderer.
     */
    override def toString(data: AnyRef): String = {
        data match {
            case n: Number =>
                val size = n.longValue()

                if (size < 0)
                    "n/a"
                else if (unlimited && size == unlimitedVal)
                    "UNLIMITED"
                else
                    VisorFormat.memory(size)

            case _ => "n/a"
        }
    }
}

/**
 * Companion object.
 */
object VisorMemoryCellRenderer extends Serializable {
    /**
     * Factory method with fixed tooltip and alignment.
     *
     * @param tip Tooltip template to use.
     * @param align Alignment to use.
     */
    def apply(tip: Elem, align: Int = SwingConstants.RIGHT) =
        new VisorMemoryCellRenderer(notAvailableAsIcon = false, tip = Some(tip), align = align)
}
