/*
 * Merges a filter highlight into the style ranges already set on a styled label. setHighlightRange
 * takes the label's ranges, clears them and re-adds them in start order, splitting each range the
 * highlight overlaps into plain leftovers and highlighted pieces that keep its font style and
 * extra style bits. Highlighted text that no range covers gets fresh ranges, and
 * createHighlightStyle marks each highlighted piece and whether it is the highlight's left or
 * right edge.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.visor.gui.common.table.VisorFilterRange
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.plaf.VisorTheme
import com.jidesoft.swing.StyleRange

/**
 * Highlighting support.
 *
 */
trait VisorHighlightSupport {
    /**
     * 
     * @param lb Styled label to highlight.
     * @param str Original string. 
     * @param row Row in the table model.
     * @param highlight Function returning the filter range to highlight for the given row.
     */
    def setHighlightRange(lb: VisorStyledLabel, str: String, row: Int, highlight: (Int) => VisorFilterRange) {
        val filterRange = highlight(row)

        // start and len are consumed left to right: each handled overlap moves start forward and
        // shrinks len, so after the loop they describe what lies past the existing ranges.
        var start = filterRange.start
        var len = filterRange.length

        // A negative start, as from the filter range (-1, -1), means no highlight, and the label's
        // ranges are left untouched.
        if (start >= 0) {
            assert(str.length() >= start + len,
                "Error in highlighting row=" + row + " start=" + start + " len=" + len + " str=" + str + " strlen=" + str.length())

            val ranges = lb.getStyleRanges

            lb.clearStyleRanges()

            // True until the first highlighted piece is added, so only that piece gets the
            // left-edge flag.
            var limitLeft = true

            if (ranges.nonEmpty) {
                ranges.sortBy(_.getStart).foreach(range => {
                    // A range that does not intersect [start, start + len) is kept unchanged.
                    if (start + len - 1 < range.getStart || range.getStart + range.getLength <= start)
                        lb.addStyleRange(range)
                    else {
                        if (start > range.getStart) {
                            // Highlight starts inside this range and runs past its end. For
                            // example, with range 2..7 (start 2, length 5) and highlight start 4,
                            // len 6, the overlap becomes 4..7, the range is cut to 2..4, and start
                            // moves to 7 with len 3 left.
                            if (start + len > range.getStart + range.getLength) {
                                val overlap = highlightRange(range, limitLeft, range.getStart+range.getLength > start + len)

                                overlap.setLength(overlap.getLength - (start - overlap.getStart))
                                overlap.setStart(start)

                                range.setLength(start - range.getStart)

                                start += overlap.getLength
                                len -= overlap.getLength

                                limitLeft = false

                                lb.addStyleRange(overlap)
                            }
                            else {
                                // Overlapping in the middle: need to split in three parts.
                                val overlap = highlightRange(range, limitLeft = true, limitRight = true)

                                overlap.setStart(start)
                                overlap.setLength(len)

                                // The copy becomes the part after the highlight, while range
                                // itself is cut to the part before it; highlight 4..6 inside range
                                // 2..9 gives 2..4, highlighted 4..6 and tail 6..9.
                                val tail = copyStyleRange(range)

                                tail.setLength(tail.getStart + tail.getLength - start - len)
                                tail.setStart(start + len)

                                range.setLength(start - range.getStart)

                                len = 0

                                if (tail.getLength > 0)
                                    lb.addStyleRange(tail)

                                lb.addStyleRange(overlap)
                            }
                        }
                        else {
                            // Highlight starts before this range, so the gap up to the range's
                            // start gets a fresh highlight range first.
                            if (start < range.getStart) {
                                lb.addStyleRange(createHighlightRange(start, range.getStart - start, limitLeft))

                                len -= (range.getStart - start)
                                start = range.getStart

                                limitLeft = false
                            }

                            // The overlap gets the right-edge flag when the range is at least as
                            // long as the highlight that remains.
                            val overlap = highlightRange(range, limitLeft, range.getLength >= len)

                            limitLeft = false

                            // Highlighted part ends inside the received StyleRange.
                            if (range.getLength > len) {
                                range.setLength(range.getLength - len)
                                range.setStart(start + len)

                                overlap.setLength(len)

                                len = 0
                            }
                            else {
                                // The whole range is highlighted; length 0 keeps it from being
                                // re-added below.
                                range.setLength(0)

                                start += overlap.getLength
                                len -= overlap.getLength
                            }

                            lb.addStyleRange(overlap)
                        }

                        if (range.getLength > 0)
                            lb.addStyleRange(range)
                    }
                })
            }

            // Highlighted text beyond every existing range, or the whole highlight when the label
            // had no ranges, becomes one fresh range marked as the right edge.
            if (len > 0)
                lb.addStyleRange(createHighlightRange(start, len, limitLeft, limitRight = true))
        }
    }

    private def copyStyleRange(base: StyleRange): StyleRange = {
        new StyleRange(base.getStart, base.getLength, base.getFontStyle, base.getFontColor,
            base.getBackgroundColor, base.getAdditionalStyle,  base.getLineColor, base.getLineStroke)
    }

    private def createHighlightRange(start: Int, len: Int, limitLeft: Boolean = true, limitRight: Boolean = false) = {
        new StyleRange(start, len, 0,
            VisorTheme.FILTER_HIGHLIGHT_FG_COLOR, VisorTheme.FILTER_HIGHLIGHT_BG_COLOR,
            createHighlightStyle(null, limitLeft, limitRight), VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR)
    }
    
    /**
     * Keeps the base range's position, font style and additional style bits but uses the highlight
     * colours; callers then adjust start and length.
     */
    private def highlightRange(base: StyleRange, limitLeft: Boolean = true, limitRight: Boolean = false) = {
        new StyleRange(base.getStart, base.getLength, base.getFontStyle,
            VisorTheme.FILTER_HIGHLIGHT_FG_COLOR, VisorTheme.FILTER_HIGHLIGHT_BG_COLOR,
            createHighlightStyle(base, limitLeft, limitRight),
            VisorTheme.FILTER_HIGHLIGHT_BORDER_COLOR)
    }

    // Additional style flags: highlight, left boundary, right boundary.
    private def createHighlightStyle(range: StyleRange, limitLeft: Boolean, limitRight: Boolean): Int = {
        (if (range == null) 0 else range.getAdditionalStyle) | 0x10000 |
            (if (limitLeft) 0x20000 else 0) |
            (if (limitRight) 0x40000 else 0)
    }
}
