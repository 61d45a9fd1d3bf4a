/*
 * Paints VisorMenuItem components itself and passes any other menu item to the Basic look and
 * feel. For Visor items it lays out the item with a MenuItemLayoutHelper whose accelerator text
 * follows the item's hotkey setting. It then draws the background, check icon, icon, text,
 * accelerator and arrow in that order, calling BasicMenuItemUI's private painting methods through
 * reflection.
 */
package org.renvano.visor.gui.plaf

import java.awt._
import javax.swing._
import javax.swing.plaf._
import javax.swing.plaf.basic._
import sun.swing._
import org.renvano.visor.gui.common.VisorMenuItem
import org.renvano.visor.gui.VisorGuiUtils

import org.springframework.util.ReflectionUtils._
import java.lang.reflect.Method

/**
 * Menu item UI with custom accelerator text painting for Visor menu items.
 */
class VisorMenuItemUI extends BasicMenuItemUI with VisorBasicButtonUI[JMenuItem] {
    val hotKeyGap = 4

    def getDisabledTextColor = disabledForeground

    protected def getHotKeyTextColor: Color = acceleratorForeground

    // Runs once per instance at construction and opens every method BasicMenuItemUI declares to
    // reflective calls.
    getAllDeclaredMethods(classOf[BasicMenuItemUI]).foreach(_.setAccessible(true))

    override protected def paintText(g: Graphics, c: JMenuItem, r: Rectangle, text: String) {
        super.paintText(g, c, r, text)
    }

    override def paintMenuItem(g: Graphics, c: JComponent, chkIcon: Icon, arrowIcon: Icon,
        bg: Color, fg: Color, dfltTxtIconGap: Int) {
        val item = c match {
            case vi: VisorMenuItem => vi
            case _ =>
                super.paintMenuItem(g, c, chkIcon, arrowIcon, bg, fg, dfltTxtIconGap)

                return
        }

        // The graphics colour is read before the copy is made, and this original colour is what
        // the check icon and icon painters receive.
        val com = g.getColor

        // Painting happens on a copy so the font change does not leak to the caller's Graphics,
        // and the finally block always disposes of the copy.
        val gg = g.create()

        try {
            gg.setFont(item.getFont)

            val viewRect = new Rectangle(0, 0, item.getWidth, item.getHeight)

            applyInsets(viewRect, item.getInsets)

            val lh = new MenuItemLayoutHelper(item, checkIcon, arrowIcon, viewRect, defaultTextIconGap,
                "+", item.getComponentOrientation.isLeftToRight, item.getFont, acceleratorFont,
                MenuItemLayoutHelper.useCheckAndArrow(menuItem), getPropertyPrefix) {
                override def getAccText: String =
                    if (item.showHotKey)
                        // Gives empty text when the hotkey is hidden or no accelerator is set.
                        Option(item.getAccelerator).map(VisorGuiUtils.acceleratorText(_)).getOrElse("")
                    else
                        ""
            }

            val lr = lh.layoutMenuItem()

            // Moves the accelerator text 10 pixels right of its laid-out place.
            lr.getAccRect.x += 10

            // Since methods paintBackground, paintCheckIcon, paintIcon, paintAccText, paintArrowIcon
            // is declared as private we had to workaround this with reflection.

            findMethod("paintBackground").invoke(this, gg, item, bg)
            findMethod("paintCheckIcon").invoke(this, gg, lh, lr, com, fg)
            findMethod("paintIcon").invoke(this, gg, lh, lr, com)

            paintText(gg, lh.getMenuItem, lr.getTextRect, lh.getText)

            findMethod("paintAccText").invoke(this, gg, lh, lr)
            findMethod("paintArrowIcon").invoke(this, gg, lh, lr, fg)
        }
        finally {
            gg.dispose()
        }
    }

    /**
     * Picks the first declared method, in this class or a superclass, with the given name. A
     * negative numArgs matches any arity, and head throws if nothing matches.
     */
    private def findMethod(mtdName: String, numArgs: Int = -1): Method = {
        val res = getAllDeclaredMethods(getClass).filter(m ⇒ m.getName == mtdName &&
            (numArgs < 0 || m.getParameterTypes.length == numArgs)).head

        res.setAccessible(true)

        res
    }

    /**
     * Shrinks the rect by the insets; for example, width 100 with left 2 and right 3 gives x=2 and
     * width 95.
     */
    private def applyInsets(rect: Rectangle, insets: Insets) {
        if (insets != null) {
            rect.x += insets.left
            rect.y += insets.top
            rect.width -= insets.right + rect.x
            rect.height -= insets.bottom + rect.y
        }
    }
}

object VisorMenuItemUI {
    /**
     * Creates menu item UI.
     *
     * @param component Component.
     * @return UI
     */
    def createUI(component: JComponent): ComponentUI = new VisorMenuItemUI
}
