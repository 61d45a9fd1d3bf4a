/*
 * Renders a table cell holding a (display name, task session state) pair as a left-aligned label
 * showing the name, with an HTML tooltip giving the name and state and a left border stripe
 * colored by state. Every call configures and returns one label held by the companion object,
 * whose stripe borders are built once per state at initialization and looked up per cell. Odd/even
 * row shading is applied last, after text, tooltip and border are set.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing._
import javax.swing.border._
import java.awt.Component

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.table.VisorRenderer
import org.renvano.visor.gui.model.VisorTaskSessionState
import VisorTaskSessionState._

import scala.xml.Utility._

/**
 * Visor task session cell renderer with tooltips.
 */
class VisorTaskSessionNameCellRenderer extends VisorRenderer with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        if (data != null) {
            // The value must be a pair of String and VisorTaskSessionState; any other non-null
            // cell value throws ClassCastException here.
            val (displayName, state) = data.asInstanceOf[(String, VisorTaskSessionState)]

            VisorTaskSessionNameCellRenderer.RENDER.setPlainText(displayName)
            // Only the name goes through escape, because it is free text that may hold characters
            // such as < or & that would break the HTML; the state appears through its toString.
            VisorTaskSessionNameCellRenderer.RENDER.setToolTipText(
                "<html>Task Name &#10159; <b>" + escape(displayName) + "</b>" +
                " State &#10159; <b>" + state + "</b>" +
                "</html>"
            )

            // Map apply throws NoSuchElementException for any state not among the five keys of
            // STATES_STRIPES.
            VisorTaskSessionNameCellRenderer.RENDER.setBorder(
                VisorTaskSessionNameCellRenderer.STATES_STRIPES(state))

            setOddEvenRowBackground(VisorTaskSessionNameCellRenderer.RENDER, row, isSel)
        }

        // For a null value nothing is reset, so the shared label keeps whatever the last rendered
        // cell set.
        VisorTaskSessionNameCellRenderer.RENDER
    }
}

/**
 * Companion object.
 */
object VisorTaskSessionNameCellRenderer {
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
        // Outer matte border is 5 pixels on the left only, in the COLOR_SCHEME color for the
        // state; the inner EMPTY_BORDER adds 5 more pixels, so text starts 10 pixels from the cell
        // edge.
        BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(0, 5, 0, 0, COLOR_SCHEME(state)),
            EMPTY_BORDER
        )
    }
}
