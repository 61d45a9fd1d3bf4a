/*
 * Paints `VisorMenuItem`s with Swing's internal layout helper, but shows an accelerator only when
 * the item asks for a hot key. It calls `BasicMenuItemUI`'s non-public painting steps through
 * reflection. Other menu items use the stock painting.
 */
package org.renvano.visor.gui.plaf

import java.awt._
import javax.swing._
import javax.swing.plaf._
import javax.swing.plaf.basic._

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.common.VisorMenuItem

import org.springframework.util.ReflectionUtils

import sun.swing.MenuItemLayoutHelper

/**
 * Menu item UI.
 */
object VisorMenuItemUI {
    def createUI(component: JComponent): ComponentUI = new VisorMenuItemUI
}

class VisorMenuItemUI extends BasicMenuItemUI with VisorBasicButtonUI[JMenuItem] {
    /** Gap between hint and a label. */
    protected final val hotKeyGap = VisorTheme.MENU_ITEM_HOT_KEY_GAP

    /**
     * Both colors come from fields that `BasicMenuItemUI` fills from UI defaults.
     */
    override def getHotKeyTextColor: Color = acceleratorForeground

    override def getDisabledTextColor: Color = disabledForeground

    /**
     * Text is painted by the stock Basic routine, with no hint drawn.
     */
    override def paintText(g: Graphics, c: JMenuItem, r: Rectangle, text: String) {
        super.paintText(g, c, r, text)
    }

    // Workaround to get access to non-public methods.
    ReflectionUtils.getAllDeclaredMethods(classOf[BasicMenuItemUI]).foreach(_.setAccessible(true))

    /**
     * @param methodName Method name to search.
     * @param numArgs Expected number of argument (lookup optimization).
     * @return Class method with given name and number of arguments.
     */
    private def findMethod(methodName: String, numArgs: Int = -1): java.lang.reflect.Method = {
        // It searches this runtime class and its superclasses, takes the first match and makes it
        // callable; `head` throws when nothing matches.
        val res = ReflectionUtils.getAllDeclaredMethods(this.getClass).
            filter(m ⇒ m.getName == methodName && numArgs < 0 || m.getParameterTypes.length == numArgs).head

        res.setAccessible(true)

        res
    }

    /**
     * It shrinks a rectangle that starts at the origin by the insets. For a 100x20 area and insets
     * of 3 on each side, it becomes x=3, y=3, 94x14. Null insets leave it unchanged.
     */
    private def applyInsets(rect: Rectangle, insets: Insets) {
        if (insets != null) {
            rect.x += insets.left
            rect.y += insets.top
            rect.width -= (insets.right + rect.x)
            rect.height -= (insets.bottom + rect.y)
        }
    }

    override def paintMenuItem(g: Graphics, c: JComponent, chkIcon: Icon, arrowIcon: Icon,
        bg: Color, fg: Color, dfltTxtIconGap: Int) {
        c match {
            case mi: VisorMenuItem ⇒
                // The color from before painting is handed to the check and icon steps.
                val color = g.getColor

                val g2 = g.create()

                try {
                    g2.setFont(mi.getFont)

                    val viewRect: Rectangle = new Rectangle(0, 0, mi.getWidth, mi.getHeight)

                    applyInsets(viewRect, mi.getInsets)

                    // The accelerator text is built with `VisorGuiUtils.acceleratorText` only when
                    // `showHotKey` is set. Otherwise it is empty, so no accelerator is laid out or
                    // drawn.
                    val lh = new MenuItemLayoutHelper(mi, checkIcon, arrowIcon, viewRect, defaultTextIconGap, "+",
                        mi.getComponentOrientation.isLeftToRight, mi.getFont, acceleratorFont, MenuItemLayoutHelper.useCheckAndArrow(menuItem),
                        getPropertyPrefix) {
                        override def getAccText: String =
                            if (mi.showHotKey)
                                Option(mi.getAccelerator).map(stroke =>
                                    VisorGuiUtils.acceleratorText(stroke)).getOrElse("")
                            else
                                ""
                    }

                    val lr = lh.layoutMenuItem()

                    // Workaround to adjust accelerator rect to the right.
                    lr.getAccRect.x = lr.getAccRect.x + 10

                    // The steps run in Basic's order: background, check icon, icon, text,
                    // accelerator, arrow. Later ones draw over earlier ones.
                    findMethod("paintBackground").invoke(this, g2, mi, bg)

                    findMethod("paintCheckIcon").invoke(this, g2, lh, lr, color, fg)

                    findMethod("paintIcon").invoke(this, g2, lh, lr, color)

                    // Text goes through the overridable `paintText`, not reflection.
                    paintText(g2, lh.getMenuItem, lr.getTextRect, lh.getText)

                    findMethod("paintAccText").invoke(this, g2, lh, lr)

                    findMethod("paintArrowIcon").invoke(this, g2, lh, lr, fg)
                }
                finally {
                    g2.dispose()
                }
            case _ ⇒ super.paintMenuItem(g, c, chkIcon, arrowIcon, bg, fg, dfltTxtIconGap)
        }
    }
}
