package org.renvano.visor.gui.common.renderers

import java.awt.{Component => AWTComponent}
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.data.VisorTaskSessionState
import org.renvano.visor.gui.plaf.VisorTheme._

import scala.xml.Utility.escape

/**
 * Task session name cell renderer.
 *
 * @param highlight Function that returns range of symbols that should be highlighted or <tt>(-1, -1)</tt> otherwise.
 */
class VisorTaskSessionNameCellRenderer(highlight: (Int) => (Int, Int) = _ => (-1, -1))
    extends VisorBaseCellRenderer(None, align = SwingConstants.LEFT) with VisorHighlightSupport {
    /**
     * Convert data to string.
     *
     * @param data Cell content.
     * @return String representation of given object.
     */
    override def toString(data: AnyRef) = {
        val v = data.asInstanceOf[(AnyRef, AnyRef)]

        v._1.asInstanceOf[String]
    }

    /**
     * @param tbl Table.
     * @param data Cell content.
     * @param isSel Whether or not cell is selected.
     * @param hasFocus Whether or not cell is focused.
     * @param row Row index.
     * @param col Column index.
     * @return Component used for rendering.
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int,
        col: Int): AWTComponent = {
        setOddEvenRowBackground(tbl, this, row, isSel)

        if (data != null) {
            val (displayName, state) = data.asInstanceOf[(String, VisorTaskSessionState.Value)]

            clearStyleRanges()

            setPlainText(displayName)

            setToolTipText(arrow(xmlElementToString(
                <html>
                    Task Name => <b>{escape(displayName)}</b><br/>
                    State => <b>{state}</b>
                </html>
            )))

            setHighlightRange(this, displayName, row, highlight)

            setBorder(TASKS_SESSIONS_BORDERS(state))
        }
        else {
            clearStyleRanges()
            setPlainText("")
            setToolTipText(null)
            setBorder(TEXT_INSETS_BORDER)
        }

        this
    }
}
