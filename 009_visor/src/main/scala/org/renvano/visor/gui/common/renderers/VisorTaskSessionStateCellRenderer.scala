package org.renvano.visor.gui.common.renderers

import org.renvano.visor.gui.VisorGuiUtils._

import javax.swing._
import javax.swing.border.Border
import java.awt.Component

import org.renvano.visor.gui.model.VisorTaskSessionState
import org.renvano.visor.gui.model.VisorTaskSessionState._
import org.renvano.visor.gui.plaf.VisorTheme

import org.renvano.grid.util.scala.impl

/**
 * Renderer for task state with border.
 */
class VisorTaskSessionStateCellRenderer extends VisorBaseCellRenderer(Some(xmlElementToString(
    <html>State => <b>%s</b></html>)), 2) with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            val state = data.asInstanceOf[VisorTaskSessionState]

            val displayName = state.toString

            setString(displayName)

            setBorder(VisorTaskSessionStateCellRenderer.STATES_STRIPES(state))
        }

        this
    }
}

object VisorTaskSessionStateCellRenderer extends Serializable {
    /** Left padding for border. */
    private final val EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 5, 0, 0)

    /** Colored stripes border of cell for different task session states. */
    private final val STATES_STRIPES = Map(
        STARTED -> colorStripe(STARTED),
        FINISHED -> colorStripe(FINISHED),
        TIMEDOUT -> colorStripe(TIMEDOUT),
        FAILED -> colorStripe(FAILED),
        UNDEFINED -> colorStripe(UNDEFINED)
    )

    /**
     * @param state Task session state.
     * @return Compound border with color stripe and empty padding.
     */
    private def colorStripe(state: VisorTaskSessionState): Border = {
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 5, 0, 0, VisorTheme.TASKS_SESSIONS_COLOR_SCHEME(state)),
            EMPTY_BORDER
        )
    }
}
