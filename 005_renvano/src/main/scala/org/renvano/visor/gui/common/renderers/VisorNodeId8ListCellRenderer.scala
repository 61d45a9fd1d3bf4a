/*
 * Renders list or combo-box entries that are UUIDs as their first eight upper-case characters,
 * with the full ID in an HTML tooltip, while any other non-null value shows a padded "n/a". Every
 * instance configures and returns one opaque JLabel held by the companion object. Each call sets
 * that label's text, tooltip, alignment and selection colors before handing it back as the stamp
 * that paints the cell.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.visor.gui.plaf.VisorTheme._

import java.util.UUID
import javax.swing._
import org.renvano.grid.util.scala.impl

/**
 * ==Overview==
 * Renderer to show node id8 presentation in combo box.
 *
 * ==Usage==
 * {{{
 * cbxCacheNodeIds = new JComboBox()
 * cbxCacheNodeIds.setMinimumSize(CACHE_LST_CB_MIN_SIZE)
 * cbxCacheNodeIds.setPreferredSize(CACHE_LST_CB_PREFERRED_SIZE)
 * cbxCacheNodeIds.setRenderer(new VisorNodeId8ListCellRenderer)
 * cbxCacheNodeIds.addActionListener(new ActionListener() {
 *   def actionPerformed(p1: ActionEvent) {
 *      ...
 *   }
 * })
 *
 * cbxCacheNodeIds.setModel(new DefaultComboBoxModel(Array[AnyRef]("Node1", "Node2", "Node3", "Node4")))
 * }}}
 */
class VisorNodeId8ListCellRenderer[E](alignment: Int = SwingConstants.CENTER) extends ListCellRenderer[E] {
    import VisorNodeId8ListCellRenderer._

    /**
     * @param list The `JList` we're painting.
     * @param value The value returned by `list.getModel().getElementAt(index)`.
     * @param idx The cells index.
     * @param sel `True` if the specified cell was selected.
     * @param focus `True` if the specified cell has the focus.
     * @return Component which are used as a *rubber stamp* to paint cell.
     */
    @impl def getListCellRendererComponent(
        list: JList[_ <: E],
        value: E,
        idx: Int,
        sel: Boolean,
        focus: Boolean
    ): JComponent = {
        // A null value falls through to the n/a case, so the shared label is reset on every call.
        {
            value match {
                case nid: UUID =>
                    val nidStr = nid.toString.toUpperCase

                    RENDER.setHorizontalAlignment(alignment)

                    // For 3f2504e0-4f89-11d3-9a0c-0305e82c3301 the cell shows 3F2504E0, the first
                    // group before the dash.
                    RENDER.setText(nidStr.take(8))
                    RENDER.setToolTipText("<html>Node ID &#10159; <b>" + nidStr + "</b></html>")

                // Alignment is not set on this branch, so non-UUID entries keep the alignment last
                // applied to the shared label.
                case _ =>
                    RENDER.setText("     n/a     ")
                    RENDER.setToolTipText("<html>Node ID &#10159; <b>n/a</b></html>")
            }

            if (sel) {
                RENDER.setBackground(COMBO_BOX_SEL_BG_COLOR)
                RENDER.setForeground(COMBO_BOX_SEL_FG_COLOR)
            }
            else {
                RENDER.setBackground(PLAF_COMBO_BOX_BG_COLOR)
                RENDER.setForeground(PLAF_COMBO_BOX_FG_COLOR)
            }
        }

        RENDER
    }
}

/**
 * Companion object.
 */
object VisorNodeId8ListCellRenderer {
    /**
     * Setup default renderer properties.
     */
    private final val RENDER = new JLabel()

    // Opacity is what makes Swing paint the per-cell background colors set above; a non-opaque
    // label would ignore them.
    RENDER.setBorder(null)
    RENDER.setOpaque(true)
}
