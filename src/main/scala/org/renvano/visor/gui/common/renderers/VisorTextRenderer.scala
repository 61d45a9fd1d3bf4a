/*
 * Renders table cells as plain or styled text through one label that every VisorTextRenderer
 * instance shares, driven by the functions passed to the constructor. Each call to
 * getTableCellRendererComponent configures that label and returns it. The call clears old style
 * ranges, then sets the text, alignment and enabled state. It then adds an optional highlight
 * range, the row background, an HTML tooltip and the icon. toString formats values the same way,
 * so exported text matches what the cell shows.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.{Component, Font}
import javax.swing.{BorderFactory, Icon, JTable, SwingConstants}
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.renderers.VisorRenderer
import org.renvano.visor.gui.plaf.VisorTheme
import org.renvano.visor.gui.VisorFormat._
import com.jidesoft.swing.StyleRange
import scala.xml.Utility

/**
 * Controls common appearance of text renderers in visor tables.
 */
class VisorTextRenderer (
    align: Int = SwingConstants.CENTER,
    prefix: String = "",
    suffix: String = "",
    isValid: AnyRef => Boolean = (a: Any) => a != null,
    valueMk: AnyRef => String = (a: Any) => a match {
        // valueMk runs only after isValid passes, so the default null check keeps a.toString from
        // seeing null.
        case (n: Int) => number(n)
        case (n: Long) => number(n)
        case _ => a.toString
    },
    tipMk: AnyRef => String = (a: Any) => a.toString,
    isTipEscaped: Boolean = true,
    isStyled: Boolean = true,
    isEnabled: Int => Boolean = (row: Int) => true,
    tipPrefix: AnyRef => String = null,
    highlight: Int => (Int, Int) = (row: Int) => (-1, -1),
    icon: AnyRef => Icon = (a: Any) => null) extends VisorRenderer with VisorOddEvenRendered {

    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        val b = isValid(data)

        // Invalid data shows "n/a" in both the cell and the tooltip, without prefix or suffix.
        val str = if (b) prefix + valueMk(data) + suffix else "n/a"
        val tip = if (b) prefix + tipMk(data) + suffix else "n/a"

        // The label is shared, so highlight ranges from the previously rendered cell must be
        // removed first.
        VisorTextRenderer.RENDER.clearStyleRanges()

        if (isStyled)
            VisorTextRenderer.RENDER.setStyledText(str)
        else
            VisorTextRenderer.RENDER.setPlainText(str)

        VisorTextRenderer.RENDER.setHorizontalAlignment(align)
        VisorTextRenderer.RENDER.setHorizontalTextPosition(align)
        VisorTextRenderer.RENDER.setEnabled(isEnabled(row))

        // The default (-1, -1) means no highlight, and any negative start skips highlighting.
        val (start, len) = highlight(row)

        if (start >= 0) {
            // The range indexes the text with its prefix included: for "abc", start 1 and len 2
            // pass, while start 1 and len 3 fail because 4 > 3.
            assert(str.size >= start + len, "Error in highlighting row=" + row + " start=" + start + " len=" + len +
                " str=" + str + " strlen=" + str.size + " data=" + data)

            VisorTextRenderer.RENDER.addStyleRange(new StyleRange(start, len, Font.PLAIN, VisorTextRenderer.FOREGROUND,
                VisorTheme.FILTER_HIGHLIGHT_BG_COLOR, 10000000, VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR))
        }

        setOddEvenRowBackground(tbl, VisorTextRenderer.RENDER, row, isSel)

        // Without tipPrefix, the column header becomes the bold label of the tooltip.
        val tp = if (tipPrefix == null) tbl.getColumnModel.getColumn(col).getHeaderValue().toString else tipPrefix(data)

        VisorTextRenderer.RENDER.setToolTipText("<htmL><b>" + tp + "</b> &#10159; " +
            (if (isTipEscaped) Utility.escape(tip) else tip) + "</html>")

        // The icon is set on every call, so a null result clears the icon left by the previous
        // cell.
        VisorTextRenderer.RENDER.setIcon(icon(data))

        VisorTextRenderer.RENDER
    }

    override def toString(data: AnyRef) = {
        val str = if (isValid(data)) prefix + valueMk(data) + suffix else "n/a"

        if (isStyled) {
            VisorTextRenderer.RENDER.setStyledText(str)

            // The returned text is what the label reports after parsing the styled markup.
            VisorTextRenderer.RENDER.getText
        }
        else
            str
    }
}

/**
 * Singleton.
 */
object VisorTextRenderer {
    /** Shared cell renderer component. */
    private final val RENDER = new VisorStyledLabel {
        // As in Swing's default cell renderers, these no-ops skip the per-cell event, layout and
        // repaint work a stamped renderer doesn't need.
        override def firePropertyChange(propertyName: String, oldValue: AnyRef, newValue: AnyRef): Unit = {}
        override def firePropertyChange(propertyName: String, oldValue: Boolean, newValue: Boolean): Unit = {}
        override def invalidate(): Unit = {}
        override def validate(): Unit = {}
        override def revalidate(): Unit = {}
        override def repaint(tm: Long, x: Int, y: Int, width: Int, height: Int): Unit = {}
        override def repaint(r: java.awt.Rectangle): Unit = {}
    }

    /** Standard foreground color. */
    private final val FOREGROUND = RENDER.getForeground

    // The border is set once, leaving 5 pixels of left padding on every cell.
    RENDER.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0))
}
