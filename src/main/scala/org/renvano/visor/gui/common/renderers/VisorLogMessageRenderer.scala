/*
 * Renders log message cells in a table through one label shared by every instance. For each cell
 * it builds text with valueMk, styles it through VisorLogFormatter, and sets a tooltip from tipMk.
 * It can also mark one character range per row, which the highlight function supplies. Because the
 * label is shared, each call resets the label's text, tooltip and style ranges before it returns
 * the label. toString runs the same styling on that label to get the text that filtering compares.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.{Component, Font, FontMetrics}
import javax.swing.{BorderFactory, JTable, SwingConstants}

import com.jidesoft.swing.StyleRange
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.renderers.VisorRenderer
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.log.VisorLogFormatter
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Log message renderer.
 */
class VisorLogMessageRenderer(
    private[this] val valueMk: (AnyRef) => String,
    private[this] val tipMk: (AnyRef) => String,
    private[this] val highlight: (Int) => (Int, Int) = (row: Int) => (-1, -1)
    ) extends VisorRenderer with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        if (data != null) {
            setOddEvenRowBackground(tbl, VisorLogMessageRenderer.RENDER, row, isSel)

            val txt = valueMk(data)
            val tip = tipMk(data)

            // Ranges left on the shared label by an earlier cell would otherwise remain on this
            // cell, so they are removed before the new text is set.
            VisorLogMessageRenderer.RENDER.clearStyleRanges()
            VisorLogMessageRenderer.RENDER.setStyledText(VisorLogFormatter.styledText(txt))
            // When tipMk gives null, the tooltip falls back to the label's text after styling.
            VisorLogMessageRenderer.RENDER.setToolTipText(VisorLogFormatter.htmlToolTip(
                "Log Message", if (tip != null) tip else VisorLogMessageRenderer.RENDER.getText))

            // The default function returns (-1, -1), so no range is added. A result of (4, 6)
            // marks six characters starting at offset 4.
            val (start, len) = highlight(row)

            if (start >= 0)
                VisorLogMessageRenderer.RENDER.addStyleRange(
                    new StyleRange(start, len, Font.PLAIN, VisorLogMessageRenderer.FOREGROUND,
                        VisorTheme.FILTER_HIGHLIGHT_BG_COLOR, 10000000, VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR))
        }
        else {
            // Clearing the text and tooltip stops a null cell from showing the previous row's
            // content.
            VisorLogMessageRenderer.RENDER.setStyledText("")
            VisorLogMessageRenderer.RENDER.setToolTipText(null)

            setOddEvenRowBackground(tbl, VisorLogMessageRenderer.RENDER, row, isSel)
        }

        VisorLogMessageRenderer.RENDER
    }

    /**
     * Text representation of the value used for filtering.
     *
     * @param data Value.
     * @return String to filter.
     */
    override def toString(data: AnyRef): String = {
        // Running the text through the same label lets filtering compare against the text the cell
        // displays. This overwrites the label's contents, which the next render sets again.
        VisorLogMessageRenderer.RENDER.setStyledText(VisorLogFormatter.styledText(valueMk(data)))

        VisorLogMessageRenderer.RENDER.getText
    }

    /**
     * @return Font metrics of the rendered label.
     */
    def fontMetrics: FontMetrics = {
        VisorLogMessageRenderer.RENDER.getFontMetrics(VisorLogMessageRenderer.RENDER.getFont)
    }
}

object VisorLogMessageRenderer {
    final private val RENDER = new VisorStyledLabel

    /**
     * Read once, when the label is created. Highlighted characters use it so they keep the label's
     * normal text colour.
     */
    final private val FOREGROUND = RENDER.getForeground

    RENDER.setHorizontalAlignment(SwingConstants.LEFT)
    RENDER.setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0))
}
