/*
 * Draws a button label followed by a smaller hot key hint for buttons that carry one, and leaves
 * painting to the caller's default otherwise. Implementors supply the gap and the two colors, and
 * route their own `paintText` through `paintTextInternal`, passing the stock painting as a by-name
 * fallback. That fallback is evaluated only when the component is not a `VisorAbstractButton` or
 * has no hot key.
 */
package org.renvano.visor.gui.plaf

import java.awt._
import javax.swing._
import javax.swing.plaf.basic._

import VisorTheme._
import org.renvano.visor.gui.common.VisorAbstractButton

/**
 * Adds support for hot key hints on buttons.
 */
trait VisorBasicButtonUI[T <: JComponent] {
    /** Gap between hint and a button. */
    protected def hotKeyGap: Int

    /**
     * @param c Component to get font for.
     * @return Font with smaller size.
     */
    protected def smallerFont(c: JComponent): Font = {
        val fn = c.getFont

        // The hint font keeps the button font's style and is three points smaller, so a 12-point
        // label gets a 9-point hint.
        fn.deriveFont(fn.getStyle, fn.getSize - 3)
    }

    def paintText(g: Graphics, c: T, r: Rectangle, txt: String)

    /**
     * Paints text with hot key hint for buttons that have a hot key,
     * otherwise falls back to default painting.
     */
    protected final def paintTextInternal(g: Graphics, c: JComponent, r: Rectangle, txt: String, paintDefault: ⇒ Unit) {
        c match {
            case btn: VisorAbstractButton ⇒
                btn.hotKey match {
                    case None ⇒ paintDefault
                    case Some(hotKey) ⇒
                        // Hints, color and font are changed on a copy so the caller's graphics
                        // stay untouched, and the `finally` always disposes of the copy.
                        val g2 = g.create().asInstanceOf[Graphics2D]

                        try {
                            g2.addRenderingHints(Toolkit.getDefaultToolkit.getDesktopProperty("awt.font.desktophints").asInstanceOf[java.util.Map[_, _]])

                            val idx = btn.getDisplayedMnemonicIndex
                            val mdl = btn.getModel

                            val fnBtn = btn.getFont
                            val fmBtn = g2.getFontMetrics(fnBtn)
                            val fnHtk = smallerFont(c)
                            val fmHtk = g2.getFontMetrics(fnHtk)

                            // The label is shifted left by half the hint's width plus the gap,
                            // which recenters the label and hint together; a 20-pixel hint with a
                            // 4-pixel gap moves the text 12 pixels left.
                            val w = (fmHtk.stringWidth(hotKey) + hotKeyGap) / 2

                            g2.setColor(if (mdl.isEnabled) btn.getForeground else getDisabledTextColor)
                            g2.setFont(fnBtn)

                            BasicGraphicsUtils.drawStringUnderlineCharAt(g2, txt, idx, r.x - w, r.y + fmBtn.getAscent)

                            // A disabled button keeps the disabled color here, so its hint is
                            // greyed like its label.
                            if (mdl.isEnabled) g2.setColor(getHotKeyTextColor)

                            g2.setFont(fnHtk)

                            // The hint starts one gap after the label's end and shares its
                            // baseline; index -1 draws it with no underlined character.
                            BasicGraphicsUtils.drawString(g2, hotKey, -1, r.x - w + fmBtn.stringWidth(txt) + hotKeyGap, r.y + fmBtn.getAscent)
                        }
                        finally {
                            g2.dispose()
                        }
                }
            case _ ⇒ paintDefault
        }
    }

    /**
     * Gets color for disabled text.
     *
     * @return Color for disabled text.
     */
    protected def getDisabledTextColor: Color

    /**
     * Gets color for hotkey.
     *
     * @return Color for hotkey.
     */
    protected def getHotKeyTextColor: Color
}
