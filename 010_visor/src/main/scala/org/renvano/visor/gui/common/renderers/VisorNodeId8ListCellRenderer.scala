package org.renvano.visor.gui.common.renderers

import java.util.UUID
import javax.swing._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme.{COMBO_BOX_SEL_FG_COLOR, COMBO_BOX_SEL_BG_COLOR, PLAF_COMBO_BOX_FG_COLOR, PLAF_COMBO_BOX_BG_COLOR}

/**
 * Renderer for node ID 8 in list views.
 */
class VisorNodeId8ListCellRenderer[E](alignment: Int = SwingConstants.CENTER)
    extends ListCellRenderer[E] {
    /**
     * Implementation should configure and return component used to draw list items.
     *
     * @param list The `JList` we're painting.
     * @param value The value returned by `list.getModel().getElementAt(index)`.
     * @param idx The cells index.
     * @param sel True if the specified cell was selected.
     * @param focus True if the specified cell has the focus.
     * @return Component whose `paint()` method will render the specified value.
     * @see JList
     * @see ListSelectionModel
     * @see ListModel
     */
    @impl def getListCellRendererComponent(list: JList[_ <: E], value: E, idx: Int, sel: Boolean,
        focus: Boolean): JComponent = {
        // The label is shared by every cell, so each branch below must set its text and tooltip
        // again.
        {
            value match {
                case nid: UUID =>
                    // The ID is upper-cased once, so the short text and the tooltip use the same
                    // case.
                    val nidStr = nid.toString.toUpperCase

                    VisorNodeId8ListCellRenderer.RENDER.setHorizontalAlignment(alignment)
                    // UUID.toString always puts a dash after 8 hex digits, so this is the first
                    // group, e.g. "1a2b3c4d-..." becomes "1A2B3C4D".
                    VisorNodeId8ListCellRenderer.RENDER.setText(nidStr.take(8))
                    VisorNodeId8ListCellRenderer.RENDER.setToolTipText("<html>Node ID &#10159; <b>" + nidStr + "</b></html>")

                case _ =>
                    VisorNodeId8ListCellRenderer.RENDER.setText("     n/a     ")
                    VisorNodeId8ListCellRenderer.RENDER.setToolTipText("<html>Node ID &#10159; <b>n/a</b></html>")
            }

            // Colors are set on every call because the previous cell's selection colors would
            // otherwise remain on the shared label.
            if (sel) {
                VisorNodeId8ListCellRenderer.RENDER.setBackground(COMBO_BOX_SEL_BG_COLOR)
                VisorNodeId8ListCellRenderer.RENDER.setForeground(COMBO_BOX_SEL_FG_COLOR)
            }
            else {
                VisorNodeId8ListCellRenderer.RENDER.setBackground(PLAF_COMBO_BOX_BG_COLOR)
                VisorNodeId8ListCellRenderer.RENDER.setForeground(PLAF_COMBO_BOX_FG_COLOR)
            }
        }

        VisorNodeId8ListCellRenderer.RENDER
    }
}

/**
 * Helper renderer for node ID in combo box views.
 */
object VisorNodeId8ListCellRenderer {
    /** Singleton renderer. */
    private final val RENDER = new JLabel()

    RENDER.setBorder(null)
    // JLabel is not opaque by default, and without this the per-cell background colors would not
    // be painted.
    RENDER.setOpaque(true)
}
