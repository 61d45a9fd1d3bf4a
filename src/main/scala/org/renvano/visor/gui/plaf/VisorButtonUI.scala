/*
 * Customises how Metal look-and-feel buttons are sized and painted so a VisorButton can show hot
 * key text beside its label. Sizing forces a height of 22 pixels. When a VisorButton has a hot
 * key, the preferred width grows by the hot key's width in a smaller font plus hotKeyGap.
 * paintIcon and paintFocus then shift left by the same amount so they line up with that wider
 * layout. Text painting goes through paintTextInternal, which receives the Metal text painting
 * call.
 */
package org.renvano.visor.gui.plaf

import javax.swing.plaf.ComponentUI
import javax.swing.plaf.metal.MetalButtonUI
import java.awt._
import javax.swing._
import sun.swing.SwingUtilities2._
import org.renvano.visor.gui.common.VisorButton

/**
 * GG Visor specific button UI.
 */
final class VisorButtonUI extends MetalButtonUI with VisorBasicButtonUI[JComponent] {
    /**
     * getDisabledTextColor returns this, so disabled buttons share the spinner's disabled
     * foreground colour.
     */
    private val disabledFgColor = VisorTheme.SPINNER_DISABLED_FOREGROUND_COLOR

    /**
     * Pixel gap added to the hot key text width in getPreferredSize, paintIcon and paintFocus; all
     * three must use the same total so sizing and painting agree.
     */
    val hotKeyGap = VisorTheme.BUTTON_HOT_KEY_GAP

    override def paintText(g: Graphics, c: JComponent, textRect: Rectangle, text: String) {
        paintTextInternal(g, c, textRect, text, super.paintText(g, c, textRect, text))
    }

    override def getDisabledTextColor: Color = disabledFgColor

    /**
     * Return minimum size of button.
     *
     * @param c Button.
     * @return Minimum size.
     */
    override def getMinimumSize(c: JComponent): Dimension = {
        val d = super.getMinimumSize(c)

        // Fixed at 22 whatever the font or border, so every button has the same height;
        // getPreferredSize does the same.
        d.height = VisorTheme.BUTTON_HEIGHT

        d
    }

    /**
     * Return preferred size of button.
     *
     * @param c Button.
     * @return Preferred size.
     */
    override def getPreferredSize(c: JComponent): Dimension = {
        val d = super.getPreferredSize(c)

        d.height = VisorTheme.BUTTON_HEIGHT

        // Example: a hot key 30 pixels wide in the smaller font adds 30 + 5 = 35 to the width;
        // other buttons keep the Metal width.
        c match {
            case button: VisorButton =>
                button.hotKey match {
                    case Some(hotKey) =>
                        val fn = smallerFont(c)
                        val fm = getFontMetrics(c, fn)

                        d.width += fm.stringWidth(hotKey) + hotKeyGap
                    case None =>
                }
            case _ =>
        }

        d
    }

    /**
     * Paint button icon.
     *
     * @param g Graphics.
     * @param c Button.
     * @param r Button bounds.
     */
    override def paintIcon(g: Graphics, c: JComponent, r: Rectangle) {
        c match {
            case button: VisorButton =>
                button.hotKey match {
                    case None =>
                        super.paintIcon(g, c, r)
                    case Some(hotKey) =>
                        val fn = smallerFont(c)
                        val fm = g.getFontMetrics(fn)
                        // Half the extra width from getPreferredSize, using integer division: 35 /
                        // 2 = 17 pixels of leftward shift.
                        val w = (fm.stringWidth(hotKey) + hotKeyGap) / 2

                        super.paintIcon(g, c, new Rectangle(r.x - w, r.y, r.width, r.height))
                }
            case _ => super.paintIcon(g, c, r)
        }
    }

    /**
     * Paint button focus.
     *
     * @param g Graphics.
     * @param b Button.
     * @param vr View rectangle.
     * @param tr Text rectangle.
     * @param ir Icon rectangle.
     */
    override def paintFocus(g: Graphics, b: AbstractButton, vr: Rectangle, tr: Rectangle, ir: Rectangle) {
        b match {
            case button: VisorButton =>
                // The passed rectangles are changed in place, widening icon and text focus areas
                // by one pixel on each side before any hot key adjustment.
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
                        val tw = fm.stringWidth(hotKey) + hotKeyGap
                        val dx = tw / 2

                        // Both rectangles move left by half the extra width, and the text
                        // rectangle grows by all of it, so the focus outline also covers the hot
                        // key text.
                        ir.x -= dx
                        tr.x -= dx
                        tr.width += tw

                        super.paintFocus(g, b, vr, tr, ir)
                }
            case _ => super.paintFocus(g, b, vr, tr, ir)
        }
    }

    def getHotKeyTextColor: Color = VisorTheme.BUTTON_HOT_KEY_COLOR
}

object VisorButtonUI {
    /**
     * Builds a new instance on every call, so no UI state is shared between buttons.
     */
    def createUI(component: JComponent): ComponentUI = {
        new VisorButtonUI
    }
}
