package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.{JTable, SwingConstants}
import javax.swing.border.Border

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorRenderer
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.model.VisorEventKind
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Log type renderer.
 */
class VisorLogTypeRenderer extends VisorRenderer with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        if (data != null) {
            // Only these three kinds are handled; any other value throws a MatchError.
            data.asInstanceOf[VisorEventKind.Value] match {
                case VisorEventKind.FYI => set(VisorLogTypeRenderer.RENDER, EVENT_INFO_BORDER, "INF", "INFO")
                case VisorEventKind.WTF => set(VisorLogTypeRenderer.RENDER, EVENT_WARNING_BORDER, "WRN", "WARNING")
                case VisorEventKind.OMG => set(VisorLogTypeRenderer.RENDER, EVENT_ERROR_BORDER, "ERR", "ERROR")
            }
        }

        // This runs even for null data, which keeps the previous row's border and text.
        setOddEvenRowBackground(VisorLogTypeRenderer.RENDER, row, isSel)

        VisorLogTypeRenderer.RENDER
    }

    /**
     * Set label UI.
     *
     * @param c Label to set UI for.
     * @param border Border to set.
     * @param txt Text to set.
     * @param tip Tool tip to set.
     */
    private[this] def set(c: VisorStyledLabel, border: Border, txt: String, tip: String) {
        assert(c != null)
        assert(border != null)
        assert(txt != null)
        assert(tip != null)

        // The border varies by kind and the label is shared, so it is set on every call.
        c.setBorder(border)
        c.setPlainText(txt)
        c.setToolTipText("<html><b>" + tip + "</b> Log Type</html>")
    }

    /**
     * Text representation of the value used for filtering.
     *
     * @param data Value.
     * @return String to filter.
     */
    override def toString(data: AnyRef): String = {
        // These strings match the short cell texts so that a filter sees what is displayed.
        data.asInstanceOf[VisorEventKind.Value] match {
            case VisorEventKind.FYI => "INF"
            case VisorEventKind.WTF => "WRN"
            case VisorEventKind.OMG => "ERR"
        }
    }
}

object VisorLogTypeRenderer {
    final private val RENDER = new VisorStyledLabel

    RENDER.setHorizontalAlignment(SwingConstants.CENTER)
}
