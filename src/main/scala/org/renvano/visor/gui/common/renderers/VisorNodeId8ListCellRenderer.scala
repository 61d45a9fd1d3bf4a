/*
 * Shows a UUID list entry as the first eight characters of its upper-cased string, with the full
 * ID in an HTML tooltip and combo-box theme colours for selected and unselected rows. Every call
 * reconfigures and returns the one JLabel held by the companion object, so all lists using this
 * renderer share its state. A non-UUID or null value shows a padded "n/a".
 */
package org.renvano.visor.gui.common.renderers

import java.util.UUID
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Renderer to show node 8 ID in visor.
 */
class VisorNodeId8ListCellRenderer[E](alignment: Int = SwingConstants.CENTER) extends ListCellRenderer[E] {
    @impl def getListCellRendererComponent(list: JList[_ <: E], value: E, idx: Int, sel: Boolean,
        focus: Boolean): JComponent = {
        {
            val nidStr = value match {
                case nid: UUID ⇒ nid.toString.toUpperCase
                case _ ⇒ null
            }

            if (nidStr != null) {
                // Alignment is only applied on this branch, so the "n/a" branch keeps whatever
                // alignment the last UUID render set.
                VisorNodeId8ListCellRenderer.RENDER.setHorizontalAlignment(alignment)
                VisorNodeId8ListCellRenderer.RENDER.setText(nidStr.take(8))
                VisorNodeId8ListCellRenderer.RENDER.setToolTipText("<html>Node ID &#10159; <b>" + nidStr + "</b></html>")
            }
            else {
                VisorNodeId8ListCellRenderer.RENDER.setText("     n/a     ")
                VisorNodeId8ListCellRenderer.RENDER.setToolTipText("<html>Node ID &#10159; <b>n/a</b></html>")
            }

            // Setting background and foreground for rendering component.
            if (sel) {
                VisorNodeId8ListCellRenderer.RENDER.setBackground(VisorTheme.COMBO_BOX_SEL_BG_COLOR)
                VisorNodeId8ListCellRenderer.RENDER.setForeground(VisorTheme.COMBO_BOX_SEL_FG_COLOR)
            }
            else {
                VisorNodeId8ListCellRenderer.RENDER.setBackground(VisorTheme.PLAF_COMBO_BOX_BG_COLOR)
                VisorNodeId8ListCellRenderer.RENDER.setForeground(VisorTheme.PLAF_COMBO_BOX_FG_COLOR)
            }
        }

        VisorNodeId8ListCellRenderer.RENDER
    }
}

object VisorNodeId8ListCellRenderer {
    /** Renderer default instance. */
    private final val RENDER = new JLabel()

    // Opaque is required for the background colours set during rendering to be painted at all,
    // since a JLabel is transparent by default.
    RENDER.setBorder(null)
    RENDER.setOpaque(true)
}
