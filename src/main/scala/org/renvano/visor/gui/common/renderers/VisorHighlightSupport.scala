/*
 * Marks one table row's filter match on a styled label: a caller-supplied function maps the row to
 * a start and length, and that substring gets the theme's highlight style.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Font

import com.jidesoft.swing.StyleRange
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.plaf.VisorTheme

trait VisorHighlightSupport {
    /**
     * Checks if highlight range and sets it on given label, if needed.
     *
     * @param lb Label to set highlight on.
     * @param str Full string.
     * @param row Row in table.
     * @param highlight Function to calculate start position and length of highlight substring.
     *                  Returns negative start if no highlighting needed.
     */
    def setHighlightRange(lb: VisorStyledLabel, str: String, row: Int, highlight: (Int) => (Int, Int)) {
        val (start, len) = highlight(row)

        // A negative start from the function means this row has no match, so the label gets no
        // style range.
        if (start >= 0) {
            // The range must lie within str; for example, start 3 with len 4 needs at least 7
            // characters.
            assert(str.size >= start + len, "Error in highlighting row=" + row +
                " start=" + start + " len=" + len + " str=" + str + " strlen="  + str.size)

            lb.addStyleRange(new StyleRange(
                start,
                len,
                Font.PLAIN,
                VisorTheme.FILTER_HIGHLIGHT_FG_COLOR,
                VisorTheme.FILTER_HIGHLIGHT_BG_COLOR,
                10000000,
                VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR
            ))
        }
    }
}
