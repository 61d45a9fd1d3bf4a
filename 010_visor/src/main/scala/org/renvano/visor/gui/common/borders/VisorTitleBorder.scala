package org.renvano.visor.gui.common.borders

import java.awt._
import javax.swing._
import border._

/**
 * ==Overview==
 * Re-implementation of the titled border to add icons.
 *
 * ==Usage==
 * {{{
 * new VisorTitleBorder(border, title, icon)
 * }}}
 */
class VisorTitleBorder(
    private[this] val border: Border,
    private[this] val title: String,
    private[this] val icon: Icon = null
) extends TitledBorder(border, title) {
    assert(title != null)

    /** Desktop font rendering hints. */
    private val hints = Toolkit.getDefaultToolkit.getDesktopProperty("awt.font.desktophints").
        asInstanceOf[java.util.Map[_, _]]

    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
        // Super draws the line and the plain title first. When there is an icon, that title area
        // is covered with the parent's background and redrawn with the icon in front.
        super.paintBorder(c, g, x, y, width, height)

        if (icon != null) {
            val g2 = g.create.asInstanceOf[Graphics2D]

            try {
                g2.addRenderingHints(hints)

                val f = getFont(c)
                val fm = g2.getFontMetrics(f)

                g2.setFont(f)

                val iw = icon.getIconWidth
                // Horizontal start of the title: 5 + 2 = 7 px.
                val offset = VisorTitleBorder.TEXT_INSET_H + VisorTitleBorder.EDGE_SPACING

                g2.setColor(c.getParent.getBackground)
                // Wide enough to hide the title text super painted, plus room for the icon.
                g2.fillRect(offset, y, iw + fm.stringWidth(title), fm.getHeight)

                icon.paintIcon(c, g2, offset, y)

                g2.setColor(getTitleColor)
                // Text starts right after the icon. The baseline sits at ascent plus leading below
                // the top.
                g2.drawString(title, offset + iw, y + fm.getAscent + fm.getLeading)
            }
            finally {
                g2.dispose()
            }
        }
    }
}

/**
 * Companion object.
 */
object VisorTitleBorder {
    /** A private constant used as a spacer when calculating label placement. */
    private final val TEXT_INSET_H = 5

    /** The adjustment made to the border edge spacing to ensure that the label is visually positioned appropriately. */
    private final val EDGE_SPACING = 2
}
