/*
 * Renders a table cell holding a task session state as a left-aligned label showing the state's
 * string form, with a tooltip repeating it in bold and a colored stripe on the left. One label in
 * the companion object serves every cell. Its stripe borders are built once per state when the
 * object initializes and picked per call before row shading is applied.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component

import javax.swing._
import javax.swing.border._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.model.VisorTaskSessionState

import org.renvano.visor.gui.common.table.VisorRenderer
import org.renvano.visor.gui.model.VisorTaskSessionState._

/**
 * Renderer for visor task session status.
 */
class VisorTaskSessionStateCellRenderer extends VisorRenderer with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        if (data != null) {
            // Any non-null value that is not a VisorTaskSessionState throws ClassCastException.
            val state = data.asInstanceOf[VisorTaskSessionState]

            val displayName = state.toString

            VisorTaskSessionStateCellRenderer.RENDER.setPlainText(displayName)
            VisorTaskSessionStateCellRenderer.RENDER.setToolTipText(
                "<html>State &#10159; <b>" + displayName + "</b>" + "</html>")
            // STATES_STRIPES has keys for five states; a state outside them makes Map apply throw
            // NoSuchElementException.
            VisorTaskSessionStateCellRenderer.RENDER.setBorder(
                VisorTaskSessionStateCellRenderer.STATES_STRIPES(state))

            setOddEvenRowBackground(VisorTaskSessionStateCellRenderer.RENDER, row, isSel)
        }

        // A null value leaves the shared label as the previous cell configured it.
        VisorTaskSessionStateCellRenderer.RENDER
    }
}

/**
 * Companion object.
 */
object VisorTaskSessionStateCellRenderer {
    private final val EMPTY_BORDER: Border = BorderFactory.createEmptyBorder(0, 5, 0, 0)

    /** Color stripe border for each task session state. */
    private final val STATES_STRIPES = Map(
        STARTED -> colorStripe(STARTED),
        FINISHED -> colorStripe(FINISHED),
        TIMEDOUT -> colorStripe(TIMEDOUT),
        FAILED -> colorStripe(FAILED),
        UNDEFINED -> colorStripe(UNDEFINED)
    )

    /** Shared renderer. */
    private final val RENDER = new VisorStyledLabel()

    RENDER.setHorizontalAlignment(SwingConstants.LEFT)

    /**
     * Creates state stripe border.
     *
     * @param state Task session state.
     */
    private def colorStripe(state: VisorTaskSessionState): Border = {
        // The 5-pixel colored matte stripe plus 5 pixels of empty padding gives text a 10-pixel
        // indent from the left edge.
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 5, 0, 0, COLOR_SCHEME(state)),
            EMPTY_BORDER)
    }
}
