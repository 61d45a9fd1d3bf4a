/*
 * Renders UUID items in list controls as the first eight characters of the upper-cased ID, with
 * the full ID in the tooltip; any other value shows a padded n/a. One JLabel in the companion
 * object serves every instance and every list. Each call must therefore reset the text, tooltip
 * and colours on it.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme

import javax.swing._

/**
 * Node ID8 renderer for list-based controls.
 *
 * @param alignment Desired horizontal alignment.
 */
class VisorNodeId8ListCellRenderer[E](alignment: Int = SwingConstants.CENTER) extends ListCellRenderer[E] {
    /**
     * Returns the shared label showing node ID8.
     */
    @impl def getListCellRendererComponent(list: JList[_ <: E], value: E, idx: Int, sel: Boolean, focus: Boolean): JComponent = {
        // A null value falls through to the n/a case, so the shared label is reset on every call.
        {
            value match {
                case nid: java.util.UUID =>
                    val nidStr = nid.toString.toUpperCase

                    // Alignment is set only for UUIDs, so an n/a cell inherits the alignment of
                    // the last UUID rendered.
                    VisorNodeId8ListCellRenderer.RENDER.setHorizontalAlignment(alignment)
                    VisorNodeId8ListCellRenderer.RENDER.setText(nidStr.take(8))
                    VisorNodeId8ListCellRenderer.RENDER.setToolTipText("<html>Node ID &#10159; <b>" + nidStr + "</b></html>")

                case _ =>
                    VisorNodeId8ListCellRenderer.RENDER.setText("     n/a     ")
                    VisorNodeId8ListCellRenderer.RENDER.setToolTipText("<html>Node ID &#10159; <b>n/a</b></html>")
            }

            // The colours are reset on every call because the label is shared.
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
    /** Re-use this renderer for all lists. */
    private final val RENDER = new JLabel()

    RENDER.setBorder(null)
    // The label must be opaque, or setBackground would not paint the selection colour.
    RENDER.setOpaque(true)
}
