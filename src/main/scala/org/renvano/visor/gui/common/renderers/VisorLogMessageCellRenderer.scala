/*
 * Renders a table cell holding a log message. Each paint shades the row by odd/even position,
 * builds the text from valueMk and passes it through styledText, and sets a tooltip from tipMk.
 * The highlight function then marks a range within that text for the row; by default it returns
 * (-1, -1) for every row. toString produces the same styled text so that table search matches what
 * is displayed.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing._

import java.awt._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.log.VisorLogFormatter._

/**
 * Visor log message renderer.
 */
class VisorLogMessageCellRenderer (
    valueMk: AnyRef => String,
    tipMk: AnyRef => String,
    highlight: Int => (Int, Int) = _ => (-1, -1)
)
    extends VisorBaseCellRenderer(None, SwingConstants.LEFT) with VisorHighlightSupport with VisorOddEvenRendered {
    // Adds 5 pixels of empty space on the left edge only.
    setBorder(BorderFactory.createEmptyBorder(0, 5, 0, 0))

    @impl override def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        // Set row background.
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            val txt = valueMk(data)
            val tip = tipMk(data)

            // The same component paints every cell, so style ranges left from the previous row
            // must be cleared before the new text is styled.
            clearStyleRanges()

            setStyledText(styledText(txt))

            // When tipMk returns null, the tooltip shows the text that setStyledText left on the
            // component.
            setToolTipText(htmlToolTip("Log Message", if (tip == null) getText else tip))

            // Make highlighted text.
            setHighlightRange(this, txt, row, highlight)
        }
        else {
            setStyledText("")
            setToolTipText(null)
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
    override def toString(data: AnyRef)= {
        // Goes through setStyledText and getText rather than returning valueMk output directly, so
        // search sees the same text as the cell. This replaces the component's current text as a
        // side effect.
        setStyledText(styledText(valueMk(data)))

        getText
    }

    /**
     * Gets font metrics for this renderer's font.
     *
     * @return Font metrics for this renderer's font.
     */
    def fontMetrics: FontMetrics = {
        getFontMetrics(getFont)
    }
}
