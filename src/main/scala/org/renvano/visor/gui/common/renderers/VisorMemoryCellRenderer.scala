/*
 * Renders memory sizes in a table cell. A negative number means "not available" and shows either
 * an icon or "n/a", with a configurable tooltip. A non-negative number is formatted once by
 * toString, and that text is used for both the cell and its tooltip. When `unlimited` is set, the
 * sentinel `unlimitedValue` displays as "UNLIMITED". The companion `apply` builds a renderer with
 * a custom tooltip format and alignment.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.JTable
import javax.swing.SwingConstants.LEFT

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat.memory
import org.renvano.visor.gui.VisorGuiUtils.arrow
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Renderer for displaying memory values.
 */
class VisorMemoryCellRenderer(
    notAvailableAsIcon: Boolean = true,
    notAvailableTip: String = "Value Not Available",
    unlimited: Boolean = false,
    unlimitedValue: Long = 0L,
    tip: Option[String] = None,
    align: Int = LEFT)
    extends VisorBaseCellRenderer {
    assert(notAvailableTip != null)

    // Puts the text to the left of any icon.
    setHorizontalTextPosition(LEFT)

    /**
     * Configures renderer from a value tied to a column.
     *
     * @param tbl Table.
     * @param data Consumed value.
     * @param isSel Whether or not a value is selected.
     * @param hasFocus Whether or not a value has focus.
     * @param row Row index.
     * @param col Column index.
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            // The value must be a Number; any other type fails the cast with ClassCastException.
            val size = data.asInstanceOf[Number].longValue()

            // The component is reused for every cell, so the icon is cleared first. Otherwise an
            // N/A icon from an earlier row would remain on valid values.
            setIcon(null)
            setHorizontalAlignment(align)

            if (size < 0) {
                if (notAvailableAsIcon) {
                    setPlainText("")
                    setIcon(NA_ICON)
                }
                else
                    setPlainText("n/a")

                setToolTipText(
                    "<html>" +
                    notAvailableTip +
                    "</html>"
                )
            }
            else {
                val v = toString(data)

                setPlainText(v)
                setToolTipText(makeTip(v))
            }
        }
        else {
            setPlainText("")
            setIcon(null)
            setToolTipText(null)
        }

        this
    }

    override def toString(data: AnyRef): String = {
        val size = data.asInstanceOf[Number].longValue()

        if (size < 0)
            "n/a"
        else
            // For example, with unlimited = true and unlimitedValue = 0, a size of 0 shows
            // "UNLIMITED", while 1024 goes through memory(1024, 1).
            if (unlimited && size == unlimitedValue) "UNLIMITED" else memory(size, 1)
    }

    /**
     * @param t Text.
     * @return HTML-formatted tooltip.
     */
    private[this] def makeTip(t: String) = arrow(tip.getOrElse("<html><b>Memory</b> => %s</html>").format(t))
}

object VisorMemoryCellRenderer {
    /**
     * Creates pre-configured renderer with tooltip and alignment. If `notAvailableAsIcon` is `true`
     * a `N/A` string will be rendered as icon.
     *
     * @param tip Tooltip format.
     * @param align Alignment.
     * @param notAvailableAsIcon Whether or not render `N/A` as icon.
     * @return Configured renderer.
     */
    def apply(tip: String, align: Int, notAvailableAsIcon: Boolean = false): VisorMemoryCellRenderer =
        // Unlike the constructor default, N/A here defaults to text rather than icon. The `tip`
        // format must contain a single %s for the formatted size.
        new VisorMemoryCellRenderer(
            notAvailableAsIcon = notAvailableAsIcon,
            tip = Option(tip),
            align = align
        )
}
