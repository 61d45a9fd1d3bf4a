package org.renvano.visor.gui.common.renderers

import java.awt.{Component => AWTComponent}
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.model.data.VisorTaskSessionState
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Task session state renderer.
 */
class VisorTaskSessionStateCellRenderer
    extends VisorBaseCellRenderer(Some(xmlElementToString(<html>State => <b>%s</b></html>)), align = SwingConstants.LEFT) {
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
            val state = data.asInstanceOf[VisorTaskSessionState.Value]

            val displayName = state.toString

            setString(displayName)

            setBorder(TASKS_SESSIONS_BORDERS(state))
        }
        else {
            setString("")
            setToolTipText(null)
            setBorder(TEXT_INSETS_BORDER)
        }

        this
    }
}
