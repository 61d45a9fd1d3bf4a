/*
 * A Metal button delegate that fixes button height at 22 pixels and makes room for a hot key label
 * on VisorButton instances. When a hot key is present, the preferred width grows by the key's text
 * width in the smaller font plus a gap. The icon and focus rectangles are then shifted left by
 * half that amount, so the content stays centred beside the hot key text. Text painting goes
 * through paintTextInternal, with Metal's own text painting passed in as the fallback. The
 * companion object's createUI is the factory that Swing's UI defaults can name.
 */
package org.renvano.visor.gui.plaf

import java.awt._
import javax.swing._
import javax.swing.plaf._
import javax.swing.plaf.metal._

import org.renvano.visor.gui.common.VisorButton
import sun.swing.SwingUtilities2

/**
 * Visor button integrated with Visor UI style.
 */
final class VisorButtonUI extends MetalButtonUI with VisorBasicButtonUI[JComponent] {
    /**
     * Disabled button text reuses the theme's spinner disabled foreground colour.
     */
    override protected val getDisabledTextColor: Color = VisorTheme.SPINNER_DISABLED_FOREGROUND_COLOR
    /**
     * Extra pixels added to the hot key text width, both when sizing the button and when
     * offsetting the icon and focus ring.
     */
    val hotKeyGap = 5

    override def getMinimumSize(c: JComponent): Dimension = {
        val d = super.getMinimumSize(c)

        // Height is forced to 22 whatever the font, and getPreferredSize does the same, so minimum
        // and preferred heights agree.
        d.height = 22

        d
    }

    override protected def paintText(g: Graphics, c: JComponent, textRect: Rectangle, text: String) {
        paintTextInternal(g, c, textRect, text)(super.paintText(g, c, textRect, text))
    }

    override def getPreferredSize(c: JComponent): Dimension = {
        val d = super.getPreferredSize(c)

        d.height = 22

        c match {
            case b: VisorButton =>
                b.hotKey match {
                    case Some(hotKey) =>
                        // Measured with the same smaller font used to draw the hot key; for
                        // example, a text width of 20 adds 25 pixels.
                        val fn = smallerFont(c)
                        val fm = SwingUtilities2.getFontMetrics(c, fn)

                        // Reserve room for the hot key text.
                        d.width += fm.stringWidth(hotKey) + hotKeyGap
                    case None =>
                }
            case _ =>
        }

        d
    }

    override protected def paintIcon(g: Graphics, c: JComponent, r: Rectangle) {
        c match {
            case b: VisorButton =>
                b.hotKey match {
                    case None =>
                        super.paintIcon(g, c, r)
                    case Some(hotKey) =>
                        val fn = smallerFont(c)
                        val fm = g.getFontMetrics(fn)

                        // Half the hot key space, using integer division: a width of 20 gives (20
                        // + 5) / 2 = 12, so the icon is drawn 12 pixels left of its laid-out spot.
                        val w = (fm.stringWidth(hotKey) + hotKeyGap) / 2

                        super.paintIcon(g, c, new Rectangle(r.x - w, r.y, r.width, r.height))
                }
            case _ =>
                super.paintIcon(g, c, r)
        }
    }

    override protected def paintFocus(g: Graphics, b: AbstractButton, vr: Rectangle, tr: Rectangle, ir: Rectangle) {
        b match {
            case button: VisorButton =>
                // The rectangles are changed in place, each widened by one pixel on both sides so
                // the focus ring has a margin.
                ir.x -= 1
                ir.width += 2
                tr.x -= 1
                tr.width += 2

                button.hotKey match {
                    case None =>
                        super.paintFocus(g, b, vr, tr, ir)
                    case Some(hotKey) =>
                        val fn = smallerFont(button)
                        val fm = g.getFontMetrics(fn)

                        // With tw = 25 and dx = 12, the text rectangle moves 12 pixels left and
                        // grows by 25, so the ring covers the hot key text as well.
                        val tw = fm.stringWidth(hotKey) + hotKeyGap
                        val dx = tw / 2

                        ir.x -= dx
                        tr.x -= dx
                        tr.width += tw

                        super.paintFocus(g, b, vr, tr, ir)
                }
            case _ =>
                super.paintFocus(g, b, vr, tr, ir)
        }
    }

    override protected def getHotKeyTextColor: Color = VisorTheme.BUTTON_HOT_KEY_COLOR
}

object VisorButtonUI {
    def createUI(component: JComponent): ComponentUI = new VisorButtonUI
}
