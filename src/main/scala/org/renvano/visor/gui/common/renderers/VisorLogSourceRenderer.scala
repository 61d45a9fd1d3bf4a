/*
 * Renders the event-source column through one label shared by every instance. An event with no
 * source, or one whose node is reported as a Visor node, is shown as "Visor". Any other event
 * shows the first eight characters of its upper-cased node ID, and the tooltip carries the full
 * ID. toString applies the same rules but returns the full ID, so filtering matches the whole ID
 * even though the cell shows only part of it.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing.{JTable, SwingConstants}

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.table.VisorRenderer
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.model.VisorEvent
import org.renvano.visor.gui.model.VisorGuiModel

/**
 * Log source renderer.
 */
class VisorLogSourceRenderer extends VisorRenderer with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(tbl: JTable, data: AnyRef, isSel: Boolean, hasFocus: Boolean, row: Int, col: Int): Component = {
        // The row background is set before the null check, so null cells still get the odd/even
        // shading.
        setOddEvenRowBackground(VisorLogSourceRenderer.RENDER, row, isSel)

        if (data != null) {
            // Non-null data is cast to VisorEvent.
            val evt = data.asInstanceOf[VisorEvent]

            if (evt.source == null)
                set(VisorLogSourceRenderer.RENDER, "Visor", "Visor")
            else {
                val nid = evt.nodeId

                // Events whose node is reported as a Visor node are labelled "Visor" instead of
                // showing a node ID.
                if (VisorGuiModel.cindy.isVisorNode(nid))
                    set(VisorLogSourceRenderer.RENDER, "Visor", "Visor")
                else {
                    val nidStr = nid.toString.toUpperCase

                    // For example, an ID starting "ABCDEF12-" displays as "ABCDEF12".
                    set(VisorLogSourceRenderer.RENDER, nidStr.take(8), "Node ID <b>" + nidStr +"</b>")
                }
            }
        }

        VisorLogSourceRenderer.RENDER
    }

    /**
     * Text representation of the value used for filtering.
     *
     * @param data Value.
     * @return String to filter.
     */
    override def toString(data: AnyRef): String = {
        // The rules match rendering, except that the full upper-cased ID is returned, not its
        // first eight characters.
        val evt = data.asInstanceOf[VisorEvent]

        if (evt.source == null) "Visor" else {
            val nid = evt.nodeId

            if (VisorGuiModel.cindy.isVisorNode(nid)) "Visor" else nid.toString.toUpperCase
        }
    }

    /**
     * Set label UI.
     *
     * @param c Label to set UI for.
     * @param txt Text to set.
     * @param tip Tool tip to set.
     */
    private[this] def set(c: VisorStyledLabel, txt: String, tip: String) {
        assert(txt != null)
        assert(tip != null)

        c.setPlainText(txt)
        // The tip text goes into the HTML tooltip after the "Event Source" heading.
        c.setToolTipText("<html><b>Event Source</b> &#10159; " + tip + "</html>")
    }
}

object VisorLogSourceRenderer {
    final private val RENDER = new VisorStyledLabel

    RENDER.setHorizontalAlignment(SwingConstants.CENTER)
}
