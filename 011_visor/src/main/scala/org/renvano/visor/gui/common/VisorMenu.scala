package org.renvano.visor.gui.common

import java.awt._
import javax.swing._

import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._

import scala.xml.Elem

/**
 * ==Overview==
 * Wrapping component.
 */
class VisorMenu(
    txt: String,
    icon: Option[Icon] = None,
    enabled: Boolean = true) extends JMenu with VisorSystemMenuItem {
    assert(txt != null)

    // Set before anything is added, because add(Component) copies this flag to every system menu
    // item child.
    this.sysMenu = true

    setText(caption(txt))

    {
        val mnemonic = VisorGuiUtils.mnemonic(txt)

        // A negative result means the text has no mnemonic, so none is set.
        if (mnemonic >= 0) setMnemonic(mnemonic)
    }

    icon.foreach(setIcon)
    
    setEnabled(enabled)

    /**
     * Factory method to create menu item based on action.
     *
     * @param a Action to add.
     * @return Newly created menu item.
     */
    override def add(a: Action): JMenuItem = {
        val mi = new VisorMenuItem(a)

        // The ascription forces the add(Component) override. Without it, JMenu.add(JMenuItem) is
        // chosen and the item never gets the sysMenu flag.
        add(mi: Component)

        mi
    }

    /**
     * Override add method to mark system menu item.
     *
     * @param comp Component to add.
     * @return Added component.
     */
    override def add(comp: Component): Component = {
        comp match {
            // Children take on this menu's flag, not their own.
            case s: VisorSystemMenuItem => s.sysMenu = sysMenu

            case _ => // No-op.
        }
        
        super.add(comp)

        comp
    }
    
    /**
     * Enables this menu if it is not empty, disables otherwise.
     */
    def enabledNonEmpty() {
        // The count includes separators, so a menu holding only separators stays enabled.
        setEnabled(getMenuComponentCount > 0)
    }
    /**
     * Get tooltip text processed by `tooltip`.
     */
    override def getToolTipText(): String = {
        tooltip(super.getToolTipText)
    }
    
    /**
     * Enables or disables menu item and update tooltip.
     *
     * @param enabled Whether menu item should be enabled.
     * @param tip New tooltip text.
     */
    def setEnabledAndTip(enabled: Boolean, tip: Elem) {
        // Must run on the Swing event thread.
        assert(EventQueue.isDispatchThread)
        
        setEnabled(enabled)
        // The accelerator is read at call time, so set it before calling this.
        setToolTipText(VisorGuiUtils.acceleratorInTooltip(tip, getAccelerator))
    }
    
    /**
     * Enables or disables menu item and update tooltip.
     *
     * @param enabled Whether menu item should be enabled.
     * @param tipEnabled New tooltip text if menu item is enabled.
     * @param tipDisabled New tooltip text if menu item is disabled.
     */
    def setEnabledAndTip(enabled: Boolean, tipEnabled: Elem, tipDisabled: Elem) {
        setEnabledAndTip(enabled, if (enabled) tipEnabled else tipDisabled)
    }
}

/**
 * Companion object.
 */
object VisorMenu extends Serializable {
    /**
     * Factory method to create menu without icon.
     *
     * @param txt Menu text.
     * @return New menu.
     */
    def apply(txt: String): VisorMenu = new VisorMenu(txt)
    
    /**
     * Factory method to create menu with icons.
     *
     * @param txt Menu text.
     * @param icon Menu icon.
     * @param enabled Whether menu is enabled.
     */
    def apply(txt: String, icon: String, enabled: Boolean = true) =
        new VisorMenu(txt, Some(VisorImages.icon16(icon)), enabled)
}
