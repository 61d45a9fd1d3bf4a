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
 * Renderer for task name column with state border.
 */
class VisorTaskSessionNameCellRenderer extends VisorBaseCellRenderer(None, 2) with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        if (data != null) {
            val (displayName, state) = data.asInstanceOf[(String, VisorTaskSessionState)]

            setPlainText(displayName)

            setToolTipText(arrow(xmlElementToString(
                <html>
                    Task Name => <b>{xml.Utility.escape(displayName)}</b>
                    State => <b>{state}</b>
                </html>
            )))

            setBorder(VisorTaskSessionNameCellRenderer.STATES_STRIPES(state))
        }

        this
    }

    override def toString(data: AnyRef) =
        data.asInstanceOf[(String, VisorTaskSessionState)]._1
}

object VisorTaskSessionNameCellRenderer extends Serializable {
    /** Left padding for border. */
    private final val EMPTY_BORDER = BorderFactory.createEmptyBorder(0, 5, 0, 0)

    /** Colored stripes border of cell for different task session states. */
    private final val STATES_STRIPES = Map[VisorTaskSessionState, Border](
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
