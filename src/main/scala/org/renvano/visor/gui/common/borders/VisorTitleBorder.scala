/*
 * Extends a titled border so that, when an icon is given, the icon is drawn in front of the title
 * text. The superclass paints the border and plain title first. With an icon, that title area is
 * covered with the parent's background and redrawn as icon followed by text, using the desktop
 * font rendering hints. Without an icon it paints exactly as the superclass does.
 */
package org.renvano.visor.gui.common.borders

import javax.swing.border.{Border, TitledBorder}
import javax.swing.Icon
import java.awt.{Toolkit, Graphics2D, Graphics, Component}

/**
 * Implements title border.
 *
 * @param border Border.
 * @param title Title text.
 * @param icon Title icon.
 */
class VisorTitleBorder(border: Border, title: String, icon: Icon = null) extends TitledBorder(border, title) {
    import VisorTitleBorder._

    assert(title != null)

    /** Desktop font rendering hints. */
    private val hints = Toolkit.getDefaultToolkit.getDesktopProperty("awt.font.desktophints").asInstanceOf[java.util.Map[_, _]]

    override def paintBorder(c: Component, g: Graphics, x: Int, y: Int, width: Int, height: Int) {
        super.paintBorder(c, g, x, y, width, height)

        if (icon != null) {
            val g2 = g.create.asInstanceOf[Graphics2D]

            try {
                g2.addRenderingHints(hints)

                val f = getFont(c)

                val fm = g2.getFontMetrics(f)

                g2.setFont(f)

                val iw = icon.getIconWidth
                // The offset is 2 + 5 = 7 pixels and is used for the background patch, the icon
                // and the text start.
                val offset = EDGE_SPACING + TEXT_INSET_H

                // Fill title background.
                g2.setColor(c.getParent.getBackground)

                // The patch is as wide as the icon plus the title text and one line high, hiding
                // the title the superclass drew; a 16-pixel icon with 40-pixel text gives 56
                // pixels.
                g2.fillRect(offset, y, iw + fm.stringWidth(title), fm.getHeight)

                // Draw icon.
                icon.paintIcon(c, g2, offset, y)

                // Draw text.
                g2.setColor(getTitleColor)

                // Text begins directly after the icon with no gap, on a baseline of ascent plus
                // leading.
                g2.drawString(title, offset + iw, y + fm.getAscent + fm.getLeading)
            }
            finally {
                // Disposing the copy keeps the added hints and colors off the caller's Graphics.
                g2.dispose()
            }
        }
    }
}

/**
 * Title border constants.
 */
object VisorTitleBorder {
    /** */
    private final val TEXT_INSET_H = 5

    /** */
    private final val EDGE_SPACING = 2
}
