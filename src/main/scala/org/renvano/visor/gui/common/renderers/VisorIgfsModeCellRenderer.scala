/*
 * Renders a table cell that shows an IGFS mode: for each row mkValue supplies the text, tooltip
 * and optional mode, the mode chooses the cell border, and the filter highlight is then applied to
 * the text. The default highlight function returns start -1, so nothing is highlighted.
 */
package org.renvano.visor.gui.common.renderers

import java.awt._

import org.apache.ignite.internal.util.scala.impl
import org.apache.ignite.internal.visor.igfs.VisorIgfsMode
import org.renvano.visor.gui.common.table._
import org.renvano.visor.gui.plaf.VisorTheme

import javax.swing._

/**
 * IGFS mode table cell renderer.
 */
class VisorIgfsModeCellRenderer(
    mkValue: (Int) => (String, String, Option[VisorIgfsMode]),
    highlight: (Int) => VisorFilterRange = (_: Int) => new VisorFilterRange(-1, -1),
    active: Option[() => Boolean] = None
) extends VisorBaseCellRenderer(None, 2) with VisorHighlightSupport {
    assert(mkValue != null)

    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean,
        hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(tbl, this, row, isSel, active.map(_()))

        if (data != null) {
            val (str, tip, mode) = mkValue(row)

            setString(str)

            setToolTipText(tip)

            val border = mode match {
                case Some(m) ⇒ VisorTheme.IGFS_MODES_BORDERS(m)
                case None ⇒ VisorTheme.TEXT_INSETS_BORDER
            }

            setBorder(border)

            // Swing reuses one renderer for every cell, so ranges from the previously painted cell
            // are cleared before the highlight is merged in.
            clearStyleRanges()

            setHighlightRange(this, str, row, highlight)
        }

        this
    }
}
