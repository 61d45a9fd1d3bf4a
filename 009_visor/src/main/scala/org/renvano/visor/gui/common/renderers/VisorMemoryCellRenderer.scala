/*
 * Renders memory sizes. A cell holds a Number, which is read as a long. A negative value means not
 * available and is shown either as an icon or as "n/a", with notAvailableTip as the tooltip. A
 * non-negative value is displayed as toString renders it: "UNLIMITED" when unlimited is set and
 * the size equals unlimitedValue, and otherwise the result of kbMbGb. The companion apply takes a
 * custom tooltip template and alignment, and defaults notAvailableAsIcon to false, whereas the
 * constructor defaults it to true.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing._

import java.awt._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat._
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.images.VisorImages

/**
 * Memory renderer.
 */
class VisorMemoryCellRenderer(
    notAvailableAsIcon: Boolean = true,
    notAvailableTip: String = "Value Not Available",
    unlimited: Boolean = false,
    unlimitedValue: Long = 0L,
    tip: Option[String] = None,
    align: Int = SwingConstants.LEFT
) extends VisorBaseCellRenderer with VisorOddEvenRendered {
    assert(notAvailableTip != null)

    // Places the text to the left of any icon.
    setHorizontalTextPosition(SwingConstants.LEFT)
    setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5))

    private[this] def makeTip(t: String) =
        // tip is a format string with one %s. For example, with the default template, "10" becomes
        // "<html><b>Memory</b> => 10</html>", which is then passed to arrow.
        arrow(tip.getOrElse("<html><b>Memory</b> => %s</html>").format(t))

    @impl override def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        // Set row background.
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            val size = data.asInstanceOf[Number].longValue

            // Resets the icon and alignment on every paint, since the shared component may still
            // carry the not-available icon from an earlier row.
            setIcon(null)
            setHorizontalAlignment(align)

            // For example, -1 shows an empty label with NA_ICON when notAvailableAsIcon is true,
            // and shows "n/a" when it is false.
            if (size < 0) {
                if (notAvailableAsIcon) {
                    setPlainText("")
                    setIcon(VisorMemoryCellRenderer.NA_ICON)
                }
                else
                    setPlainText("n/a")

                setToolTipText("<html>" + notAvailableTip + "</html>")
            }
            else {
                // Reusing toString keeps the displayed text identical to the text used for search.
                val v = toString(data)

                setPlainText(v)

                setToolTipText(makeTip(v))
            }
        }

        this
    }

    /**
     * Gets string representation.
     * Used for search in table.
     *
     * @param data Object to get string representation for.
     * @return String representation of the passed object.
     */
    override def toString(data: AnyRef) = {
        val size = data.asInstanceOf[Number].longValue

        // The size < 0 test comes first, so -1 gives "n/a" even when unlimited is set. With
        // unlimited = true and unlimitedValue = 0, a size of 0 gives "UNLIMITED".
        if (size < 0) "n/a" else if (unlimited && size == unlimitedValue) "UNLIMITED" else kbMbGb(size, 1)
    }
}

/**
 * Companion object.
 */
object VisorMemoryCellRenderer {
    /**
     * Loaded once and shared by every instance.
     */
    private final val NA_ICON = VisorImages.icon16("navigate_minus")

    def apply(tip: String, align: Int, notAvailableAsIcon: Boolean = false) =
        // Option(tip) turns a null tip into None, so the default tooltip template is used.
        new VisorMemoryCellRenderer(tip = Option(tip), align = align, notAvailableAsIcon = notAvailableAsIcon)
}
