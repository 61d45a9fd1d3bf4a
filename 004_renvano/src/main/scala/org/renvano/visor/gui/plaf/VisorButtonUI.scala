/*
 * Gives VisorButton a Metal button look with room for an optional hot key string. The hot key is
 * measured in a smaller font, and the button grows by that width plus hotKeyGap. The icon and
 * focus painting then move left by half that amount, so the icon stays centred in the wider
 * button. Text painting goes to paintTextInternal, with Metal's own text painter passed in as a
 * callback. Minimum and preferred heights are both pinned to 22 pixels.
 */
package org.renvano.visor.gui.plaf

import java.awt._
import javax.swing._
import javax.swing.plaf.ComponentUI
import javax.swing.plaf.metal.MetalButtonUI
import sun.swing.SwingUtilities2
import org.renvano.visor.gui.common.VisorButton

object VisorButtonUI {
    /**
     * Returns a new instance on each call, so no UI state is shared between buttons.
     */
    def createUI(component: JComponent): ComponentUI = new VisorButtonUI
}

/**
 * Button UI that reserves room for an optional hot key label.
 */
final class VisorButtonUI extends MetalButtonUI with VisorBasicButtonUI[JComponent] {
    override protected val getDisabledTextColor = VisorTheme.SPINNER_DISABLED_FOREGROUND_COLOR

    /**
     * Pixels between the main content and the hot key text, added to the hot key width in the
     * sizing, icon and focus arithmetic alike.
     */
    val hotKeyGap = 5

    override def getMinimumSize(c: JComponent): Dimension = {
        val d = super.getMinimumSize(c)

        d.height = 22

        d
    }

    override protected def paintText(g: Graphics, c: JComponent, textRect: Rectangle, text: String) {
        paintTextInternal(g, c, textRect, text, () => super.paintText(g, c, textRect, text))
    }

    /**
     * Example: a hot key that is 20 pixels wide in the smaller font adds 25 pixels to the width.
     * Buttons without a hot key keep Metal's width.
     */
    override def getPreferredSize(c: JComponent): Dimension = {
        val d = super.getPreferredSize(c)

        d.height = 22

        c match {
            case btn: VisorButton =>
                btn.hotKey match {
                    case Some(hotKey) =>
                        val fn = smallerFont(c)

                        val fm = SwingUtilities2.getFontMetrics(c, fn)

                        // Widen the button to fit the hot key text.
                        d.width += fm.stringWidth(hotKey) + hotKeyGap

                    case None =>
                }

            case _ =>
        }

        d
    }

    override protected def paintIcon(g: Graphics, c: JComponent, r: Rectangle) {
        c match {
            case btn: VisorButton =>
                btn.hotKey match {
                    case None =>
                        super.paintIcon(g, c, r)

                    case Some(hotKey) =>
                        val fn = smallerFont(c)

                        val fm = g.getFontMetrics(fn)

                        // Shift the icon left by half of the hot key width.
                        val w = (fm.stringWidth(hotKey) + hotKeyGap) / 2

                        super.paintIcon(g, c, new Rectangle(r.x - w, r.y, r.width, r.height))
                }

            case _ => super.paintIcon(g, c, r)
        }
    }

    /**
     * Each VisorButton's rectangles first widen by one pixel on each side. With a 20-pixel hot
     * key, tw is 25 and dx is 12, so ir.x moves left 13 in all and tr widens by 27.
     */
    override protected def paintFocus(g: Graphics, b: AbstractButton, vr: Rectangle, tr: Rectangle, ir: Rectangle) {
        b match {
            case btn: VisorButton =>
                ir.x -= 1
                ir.width += 2
                tr.x -= 1
                tr.width += 2

                btn.hotKey match {
                    case None => super.paintFocus(g, b, vr, tr, ir)

                    case Some(hotKey) =>
                        val fn = smallerFont(btn)

                        val fm = g.getFontMetrics(fn)

                        val tw = fm.stringWidth(hotKey) + hotKeyGap

                        val dx = tw / 2

                        // Extend the focus area over the hot key text.
                        ir.x -= dx
                        tr.x -= dx
                        tr.width += tw

                        super.paintFocus(g, b, vr, tr, ir)
                }

            case _ => super.paintFocus(g, b, vr, tr, ir)
        }
    }

    protected def getHotKeyTextColor: Color = {
        VisorTheme.BUTTON_HOT_KEY_COLOR
    }
}
