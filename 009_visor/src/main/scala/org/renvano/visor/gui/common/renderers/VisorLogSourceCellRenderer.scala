/*
 * Renders the event-source column, where each cell holds a VisorEvent. An event with no source, or
 * whose node ID cindy.isVisorNode accepts, shows "Visor". Any other event shows the first 8
 * characters of its upper-cased node ID, with the full ID in the tooltip. toString returns the
 * same labels for search, but gives the whole ID instead of the prefix.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing._

import java.awt._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.model.VisorEvent
import org.renvano.visor.gui.model.VisorGuiModel._

/**
 * Visor log event source renderer.
 */
class VisorLogSourceCellRenderer extends VisorBaseCellRenderer with VisorOddEvenRendered {
    @impl override def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean,
        row: Int, col: Int): Component = {
        // Set row background.
        setOddEvenRowBackground(this, row, isSel)

        // For null data only the row background is set.
        if (data != null) {
            val evt = data.asInstanceOf[VisorEvent]

            if (evt.source == null)
                set("Visor", "Visor")
            else {
                val nid = evt.nodeId

                if (cindy.isVisorNode(nid))
                    set("Visor", "Visor")
                else {
                    val nidStr = nid.toString.toUpperCase

                    // For example, node ID "a1b2c3d4-e5f6-..." is shown as "A1B2C3D4".
                    set(nidStr.take(8), "Node ID <b>" + nidStr + "</b>")
                }
            }
        }

        this
    }

    /**
     * Gets string representation.
     * Used for search in table.
     *
     * @param data Object to get string representation for.
     * @return String representation of the passed object.
     */
    override def toString(data: AnyRef) = {
        val evt = data.asInstanceOf[VisorEvent]

        if (evt.source == null)
            "Visor"
        else {
            val nid = evt.nodeId

            // Returns the full upper-cased ID, so a search for any part of the ID matches, even
            // though the cell shows only its first 8 characters.
            if (cindy.isVisorNode(nid)) "Visor" else nid.toString.toUpperCase
        }
    }

    private[this] def set(txt: String, tip: String) {
        assert(txt != null)
        assert(tip != null)

        setPlainText(txt)

        // tip is inserted into the HTML as is, so callers may pass markup such as the bold node
        // ID.
        setToolTipText("<html>" + "<b>Event Source</b> &#10159; " + tip + "</html>")
    }
}
