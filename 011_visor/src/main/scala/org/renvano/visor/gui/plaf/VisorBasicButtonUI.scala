/*
 * Paints a button label followed by its hot key in a smaller font, shifting both left so the pair
 * stays centred on the plain text's place. Implementors supply the gap, the colors and paintText,
 * which calls paintTextInternal with their usual painting as a by-name fallback. The fallback is
 * used when the component is not a VisorAbstractButton or has no hot key.
 */
package org.renvano.visor.gui.plaf

import java.awt._

import javax.swing.JComponent
import javax.swing.plaf.ButtonUI
import javax.swing.plaf.basic.BasicGraphicsUtils
import org.renvano.visor.gui.common.VisorAbstractButton

/**
 * UI interface for visor buttons.
 */
trait VisorBasicButtonUI[T <: JComponent] extends ButtonUI {
    /** Gap between button text and hot key. */
    protected val hotKeyGap: Int

    /** Color of disabled text. */
    protected val getDisabledTextColor: Color

    /** Gets hot key text color. */
    protected def getHotKeyTextColor: Color

    /**
     * Gets font that is 3 points smaller than font of given component.
     *
     * @param c Component to get font from.
     */
    protected[this] def smallerFont(c: JComponent): Font = {
        // E.g. a 12-point font gives a 9-point font of the same style.
        val fn = c.getFont

        fn.deriveFont(fn.getStyle, fn.getSize - 3)
    }

    protected def paintText(g: Graphics, c: T, textRect: Rectangle, text: String)

    protected final def paintTextInternal(g: Graphics, c: T, r: Rectangle,
        txt: String)(paintDefault: => Unit) {
        c match {
            case btn: VisorAbstractButton => btn.hotKey match {
                case Some(hotKey) =>
                    // Draws on a copy so the hint, color and font changes stay local, and the copy
                    // is disposed in finally.
                    val g2 = g.create().asInstanceOf[Graphics2D]

                    try {
                        VisorTheme.addDefaultRenderingHints(g2)

                        val idx = btn.getDisplayedMnemonicIndex
                        val mdl = btn.getModel

                        val fnBtn = btn.getFont
                        val fmBtn = g2.getFontMetrics(fnBtn)

                        val fnHtk = smallerFont(c)
                        val fmHtk = g2.getFontMetrics(fnHtk)

                        // E.g. a 20px hot key and a gap of 4 give w = 12, so the text starts at
                        // r.x - 12 and the hot key at r.x - 12 + text width + 4.
                        val w = (fmHtk.stringWidth(hotKey) + hotKeyGap) / 2

                        g2.setColor(if (mdl.isEnabled) btn.getForeground else getDisabledTextColor)
                        g2.setFont(fnBtn)

                        // Paint text without hot key.
                        BasicGraphicsUtils.drawStringUnderlineCharAt(g2, txt, idx, r.x - w, r.y + fmBtn.getAscent)

                        // A disabled button keeps the disabled text color for the hot key too.
                        if (mdl.isEnabled)
                            g2.setColor(getHotKeyTextColor)

                        g2.setFont(fnHtk)

                        // Index -1 draws the hot key without an underline.
                        BasicGraphicsUtils.drawString(g2, hotKey, -1, r.x - w + fmBtn.stringWidth(txt) + hotKeyGap,
                            r.y + fmBtn.getAscent)
                    }
                    finally {
                        g2.dispose()
                    }
                case None => paintDefault
            }
            case _ => paintDefault
        }
    }
}
