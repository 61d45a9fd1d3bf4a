package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.{SwingConstants, BorderFactory, JTable}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.renderers.VisorRenderer

/**
 * Renderer for time interval.
 *
 * @param tipPrefix Prefix for tool tip (if any).
 * @param isEnabled Whether cell should be enabled.
 * @param align Content alignment inside cell.
 */
class VisorTimeRangeRenderer(
    val tipPrefix: String = "",
    isEnabled: (Int) => Boolean = (Int) => true,
    val align: Int = SwingConstants.CENTER
) extends VisorRenderer with VisorOddEvenRendered {
    /** Assertions in constructor. */ {
        // The prefix is concatenated into the HTML tooltip, where null would appear as the text
        // "null".
        assert(tipPrefix != null)
    }

    /**
     * Configures renderer.
     *
     * @param tbl Table instance.
     * @param data Time interval data in milliseconds.
     * @param isSel `true` if cell was selected.
     * @param hasFocus `true` if cell has focus.
     * @param row Row index.
     * @param col Column index.
     * @return Component for table cell.
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean,
        hasFocus: Boolean, row: Int, col: Int): Component = {
        if (data != null) {
            // Data must be a boxed Long. Any other boxed type fails this cast.
            val ms = data.asInstanceOf[Long]

            // A negative interval marks an unknown value and is shown as "n/a".
            if (ms < 0) {
                VisorTimeRangeRenderer.RENDER.setPlainText("n/a")

                VisorTimeRangeRenderer.RENDER.setToolTipText("<html>" + tipPrefix + "n/a </html>")
            }
            else {
                // Under one second shows raw milliseconds, so 750 gives "750ms". Longer spans go
                // through VisorFormat.dhmsSpan.
                val t = if (ms < 1000) ms + "ms" else VisorFormat.dhmsSpan(ms)

                VisorTimeRangeRenderer.RENDER.setStyledText(t)

                VisorTimeRangeRenderer.RENDER.setToolTipText("<html>" + tipPrefix + t + "</html>")
            }

            VisorTimeRangeRenderer.RENDER.setHorizontalAlignment(align)

            VisorTimeRangeRenderer.RENDER.setEnabled(isEnabled(row))

            setOddEvenRowBackground(tbl, VisorTimeRangeRenderer.RENDER, row, isSel)
        }
        else {
            VisorTimeRangeRenderer.RENDER.setPlainText("")

            VisorTimeRangeRenderer.RENDER.setToolTipText(null)

            VisorTimeRangeRenderer.RENDER.setHorizontalAlignment(align)

            VisorTimeRangeRenderer.RENDER.setEnabled(isEnabled(row))

            setOddEvenRowBackground(tbl, VisorTimeRangeRenderer.RENDER, row, isSel)
        }

        // For null data the label is cleared and gets this cell's alignment and colors.
        VisorTimeRangeRenderer.RENDER
    }

    /**
     * Gets textual representation of this renderer.
     *
     * @param data Time interval data in milliseconds.
     * @return Textual representation of this renderer.
     */
    override def toString(data: AnyRef) = {
        // Renders through the shared label and overwrites its state. Null data yields empty text.
        getTableCellRendererComponent(null, data, false, false, 0, 0).asInstanceOf[VisorStyledLabel].getText
    }
}

/**
 * Companion object.
 */
object VisorTimeRangeRenderer {
    /** Reusable cell renderer. */
    private final val RENDER = new VisorStyledLabel

    RENDER.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 5))
}
