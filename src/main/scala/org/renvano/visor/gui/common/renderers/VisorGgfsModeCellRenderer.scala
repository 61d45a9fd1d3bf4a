/*
 * Renders a table cell showing a GGFS mode as text with a tooltip, an odd/even row background, an
 * optional highlighted span and a colored stripe for the mode. The caller's mkValue maps a row to
 * its display string, tooltip and optional mode. The companion object builds one compound border
 * per mode up front, so rendering only looks it up.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.{BorderFactory, JTable, SwingConstants}

import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.ggfs.GridGgfsMode._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Renderer to show GGFS mode.
 */
class VisorGgfsModeCellRenderer(
    mkValue: (Int) => (String, String, Option[GridGgfsMode]),
    highlight: (Int) => (Int, Int) = (_: Int) => (-1, -1),
    active: () => Boolean = () => true
) extends VisorBaseCellRenderer(None, SwingConstants.LEFT) with VisorHighlightSupport with VisorOddEvenRendered {
    assert(mkValue != null)

    @impl override def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel, Some(active()))

        if (data != null) {
            // Text, tooltip and mode come from mkValue for the row; the cell value only decides
            // whether anything is drawn.
            val (str, tip, mode) = mkValue(row)

            setString(str)
            setToolTipText(tip)

            val border = mode match {
                // The map lookup throws for any mode that is not one of its four keys.
                case Some(m) => VisorGgfsModeCellRenderer.GGFS_MODES_BORDERS(m)
                case None => VisorGgfsModeCellRenderer.EMPTY_BORDER
            }

            setBorder(border)

            // This one renderer component paints every cell, so the previous cell's style ranges
            // must be cleared before this row's highlight is applied.
            clearStyleRanges()
            setHighlightRange(this, str, row, highlight)
        }
        else {
            setString("")
            setToolTipText(null)
            setBorder(VisorGgfsModeCellRenderer.EMPTY_BORDER)
        }

        this
    }
}

/**
 * Companion object with GGFS mode borders.
 */
object VisorGgfsModeCellRenderer {
    /** Indent for ggfs mode border. */
    private final val EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 5, 0, 5)

    /**
     * @param mode GGFS mode
     * @return Compound border with mode color stripe.
     */
    private def colorStripe(mode: GridGgfsMode) =
        // The matte part draws a 5-pixel stripe on the right edge, and the empty border inside it
        // adds 5 pixels of padding on the left and right.
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 0, 0, 5, VisorTheme.GGFS_MODES_COLOR_SCHEME(mode)),
            EMPTY_BORDER)

    /** Borders for GGFS modes. */
    private final val GGFS_MODES_BORDERS = Map(
        PRIMARY     -> colorStripe(PRIMARY),
        PROXY       -> colorStripe(PROXY),
        DUAL_SYNC   -> colorStripe(DUAL_SYNC),
        DUAL_ASYNC  -> colorStripe(DUAL_ASYNC)
    )
}
