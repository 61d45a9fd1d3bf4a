/*
 * Renders list cells as text, optionally with an icon, through one opaque label shared by every
 * renderer instance. Each call reconfigures that label and returns it. Long text is cut down to
 * its tail behind an ellipsis, and the tooltip is built from the full text.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing._
import javax.swing.border._

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Predefined text list cell renderer with ability to limit size.
 */
class VisorTextListCellRenderer[E](
    maxLen: Int = -1,
    tipMk: (String) => String = (s: String) => s.toString) extends ListCellRenderer[E] {
    @impl def getListCellRendererComponent(list: JList[_ <: E], value: E, idx: Int, sel: Boolean, focus: Boolean): JComponent = {
        // For a null value the shared label is cleared to a blank cell.
        if (value != null) {
            val (txt, img) =
                value match {
                    // A (text, icon) pair supplies both parts, while a value that is not a tuple
                    // is shown through toString with no icon.
                    case t: (String, ImageIcon) => t
                    case _ => (value.toString, null)
                }

            // A maxLen of -1 turns truncation off; with maxLen 5, "abcdefgh" shows as "...defgh".
            if (maxLen != -1 && txt.length > maxLen) {
                VisorTextListCellRenderer.RENDER.setText("..." + txt.substring(txt.length - maxLen))
            }
            else {
                VisorTextListCellRenderer.RENDER.setText(txt)
            }

            VisorTextListCellRenderer.RENDER.setToolTipText(tipMk(txt))
            VisorTextListCellRenderer.RENDER.setIcon(img)
            // The left padding applies only to text-only cells, because the icon takes the leading
            // space.
            VisorTextListCellRenderer.RENDER.setBorder(if (img == null) VisorTextListCellRenderer.BORDER else null)
        }
        else {
            VisorTextListCellRenderer.RENDER.setText("")
            VisorTextListCellRenderer.RENDER.setToolTipText(null)
            VisorTextListCellRenderer.RENDER.setIcon(null)
        }

        // The colors are set on every call, null values included, so the shared label never keeps
        // another cell's selection look.
        if (sel) {
            VisorTextListCellRenderer.RENDER.setBackground(VisorTheme.COMBO_BOX_SEL_BG_COLOR)
            VisorTextListCellRenderer.RENDER.setForeground(VisorTheme.COMBO_BOX_SEL_FG_COLOR)
        }
        else {
            VisorTextListCellRenderer.RENDER.setBackground(VisorTheme.PLAF_COMBO_BOX_BG_COLOR)
            VisorTextListCellRenderer.RENDER.setForeground(VisorTheme.PLAF_COMBO_BOX_FG_COLOR)
        }

        VisorTextListCellRenderer.RENDER
    }
}

/**
 * Companion object.
 */
object VisorTextListCellRenderer {
    /** Left padding used when no icon is shown. */
    private final val BORDER = new EmptyBorder(0, 5, 0, 0)

    /** Shared label reused for every cell. */
    private final val RENDER = new JLabel

    // JLabel is transparent by default, and setting it opaque makes the backgrounds set above
    // actually paint.
    RENDER.setOpaque(true)
    RENDER.setIconTextGap(0)
}
