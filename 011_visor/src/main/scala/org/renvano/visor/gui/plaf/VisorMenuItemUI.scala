/*
 * Paints Visor menu items with the steps of Swing's BasicMenuItemUI, but shows accelerator text
 * only when the item's showHotKey flag is on and shifts it 10px right. The companion looks up the
 * base class's declared painting methods once by reflection. paintMenuItem lays the item out with
 * MenuItemLayoutHelper and then invokes those methods in order, while other components take the
 * inherited path. The button trait's disabled and hot key colors come from the base class's
 * disabled and accelerator foregrounds.
 */
package org.renvano.visor.gui.plaf

import org.renvano.visor.gui.common.VisorMenuItem
import javax.swing.{JMenuItem, JComponent, Icon}
import javax.swing.plaf.ComponentUI
import javax.swing.plaf.basic.BasicMenuItemUI
import java.awt.{Rectangle, Color, Graphics}
import sun.swing.MenuItemLayoutHelper
import org.renvano.visor.gui.VisorGuiUtils._
import java.lang.reflect._
import java.awt

/**
 * Basic menu item UI.
 */
object VisorMenuItemUI {
    /** Looks up declared method of basic menu item UI and makes it accessible. */
    private[this] def method(name: String, paramTypes: Class[_]*): Method = {
        // getDeclaredMethod throws NoSuchMethodException if the signature is absent, which fails
        // initialization of this object, and setAccessible lets invoke bypass access checks.
        val m = classOf[BasicMenuItemUI].getDeclaredMethod(name, paramTypes: _*)

        m.setAccessible(true)

        m
    }

    /** */
    protected val paintCheckIcon: Method = method("paintCheckIcon", classOf[Graphics],
        classOf[MenuItemLayoutHelper], classOf[MenuItemLayoutHelper.LayoutResult], classOf[Color], classOf[Color])

    /** */
    protected val paintIcon: Method = method("paintIcon", classOf[Graphics],
        classOf[MenuItemLayoutHelper], classOf[MenuItemLayoutHelper.LayoutResult], classOf[Color])

    /** */
    protected val paintAccText: Method = method("paintAccText", classOf[Graphics],
        classOf[MenuItemLayoutHelper], classOf[MenuItemLayoutHelper.LayoutResult])

    /** */
    protected val paintArrowIcon: Method = method("paintArrowIcon", classOf[Graphics],
        classOf[MenuItemLayoutHelper], classOf[MenuItemLayoutHelper.LayoutResult], classOf[Color])

    /**
     * Create UI.
     *
     * @param component Component.
     * @return UI.
     */
    def createUI(component: JComponent): ComponentUI = {
        new VisorMenuItemUI()
    }
}

/**
 * Menu item UI.
 */
class VisorMenuItemUI extends BasicMenuItemUI with VisorBasicButtonUI[JMenuItem] {
    /** Gap between button text and hot key. */
    val hotKeyGap = 4

    /** Color of disabled text. */
    val getDisabledTextColor = disabledForeground

    /** Gets hot key text color. */
    protected def getHotKeyTextColor = acceleratorForeground

    /** @inheritdoc */
    override protected def paintText(g: Graphics, c: JMenuItem, r: Rectangle,
        text: String) = {
        // Delegates to BasicMenuItemUI's text painting, and the override also fulfils the trait's
        // abstract paintText for JMenuItem.
        super.paintText(g, c, r, text)
    }

    /** @inheritdoc */
    override def paintMenuItem(g: Graphics, c: JComponent, chkIcon: Icon, arrowIcon: Icon,
        bg: Color, fg: Color, dfltTxtIconGap: Int) {

        c match {
            case item: VisorMenuItem =>
                // The caller's current color goes to the check and icon painters, while all
                // drawing goes to a copy that is disposed in finally.
                val color = g.getColor
                val g2 = g.create

                try {
                    g2.setFont(item.getFont)

                    val viewRect = new Rectangle(0, 0, item.getWidth, item.getHeight)

                    applyInsets(viewRect, item.getInsets)

                    // Lays out with the UI's own checkIcon and defaultTextIconGap fields, with "+"
                    // joining the accelerator's modifier keys.
                    val lh = new MenuItemLayoutHelper(item, checkIcon,
                        arrowIcon, viewRect, defaultTextIconGap, "+",
                        item.getComponentOrientation().isLeftToRight,
                        item.getFont, acceleratorFont,
                        MenuItemLayoutHelper.useCheckAndArrow(menuItem),
                        getPropertyPrefix) {
                        // An empty string leaves no accelerator text to paint.
                        override def getAccText: String =
                            if (item.showHotKey && item.getAccelerator() != null)
                                acceleratorText(item.getAccelerator())
                            else
                                ""
                    }

                    val lr = lh.layoutMenuItem()

                    // Moves the accelerator 10px right of where the layout placed it.
                    lr.getAccRect.x += 10

                    // Order matters: the background goes first, then each layer is drawn over it.
                    paintBackground(g2, item, bg)

                    // Reflective calls wrap any exception thrown inside in
                    // InvocationTargetException.
                    VisorMenuItemUI.paintCheckIcon.invoke(this, g2, lh, lr, color, fg)
                    VisorMenuItemUI.paintIcon.invoke(this, g2, lh, lr, color)
                    paintText(g2, lh.getMenuItem, lr.getTextRect, lh.getText)
                    VisorMenuItemUI.paintAccText.invoke(this, g2, lh, lr)
                    VisorMenuItemUI.paintArrowIcon.invoke(this, g2, lh, lr, fg)
                }
                finally {
                    g2.dispose()
                }
            case _ =>
                super.paintMenuItem(g, c, chkIcon, arrowIcon, bg, fg, dfltTxtIconGap)
        }
    }

    /**
     * Apply defined insets to rect.
     * @param rect Source rect to apply insets.
     * @param insets Insets to apply.
     */
    private def applyInsets(rect: Rectangle, insets: awt.Insets) {
        if (insets != null) {
            rect.x += insets.left
            rect.y += insets.top
            // viewRect starts at 0,0, so rect.x now equals insets.left and the width shrinks by
            // left plus right, e.g. 100 wide with insets 2 and 3 becomes 95.
            rect.width -= (insets.right + rect.x)
            rect.height -= (insets.bottom + rect.y)
        }
    }
}
