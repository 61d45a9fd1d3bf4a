/*
 * Renders the source column of a log event table. A VisorEvent from a Visor node shows its node ID
 * in full, and any other event shows only the first eight characters of its ID. Both cases get an
 * HTML tooltip with the full ID. toString returns the full ID, or an empty string for anything
 * that is not a VisorEvent.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.JTable

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.data.VisorEvent

/**
 * Renderer for log event source - node ID.
 */
class VisorLogSourceCellRenderer extends VisorBaseCellRenderer {
    /**
     * Configures renderer from a value tied to a column.
     *
     * @param tbl Table.
     * @param data Consumed value.
     * @param isSel Whether or not a value is selected.
     * @param hasFocus Whether or not a value has focus.
     * @param row Row index.
     * @param col Column index.
     */
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        setOddEvenRowBackground(this, row, isSel)

        // A null cell value leaves the previous text and tooltip on this reused component.
        if (data != null) {
            val evt = data.asInstanceOf[VisorEvent]

            if (evt.isVisorNode)
                set(evt.displayNodeId, evt.displayNodeId)
            else
                // For example, an ID starting "1A2B3C4D-" shows as "1A2B3C4D", while the tooltip
                // keeps the whole ID in bold.
                set(evt.displayNodeId.take(8), "Node ID <b>" + evt.displayNodeId + "</b>")
        }

        this
    }

    override def toString(data: AnyRef): String =
        data match {
            case evt: VisorEvent => evt.displayNodeId
            case _ => ""
        }

    /**
     * @param txt Text to set.
     * @param tip Tooltip to set.
     */
    private[this] def set(txt: String, tip: String) {
        // Both strings are spliced into the tooltip, so neither may be null.
        assert(txt != null)
        assert(tip != null)

        setPlainText(txt)
        setToolTipText("<html><b>Event Source</b> &#10159; " + tip + "</html>")
    }
}
