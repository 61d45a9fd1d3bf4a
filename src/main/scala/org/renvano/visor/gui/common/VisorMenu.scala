package org.renvano.visor.gui.common

import javax.swing._
import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.VisorGuiUtils._
import java.awt._
import org.renvano.visor.gui.images.VisorImages._
import scala.xml.Elem

/**
 * Visor menu popup.
 */
class VisorMenu(
    txt: String,
    icon: Option[Icon] = None,
    enabled: Boolean = true) extends JMenu with VisorSystemMenuItem {
    assert(txt != null)

    setText(caption(txt))

    {
        val mnemonic = VisorGuiUtils.mnemonic(txt)

        if (mnemonic >= 0)
            setMnemonic(mnemonic)
    }

    icon.foreach(setIcon(_))

    setEnabled(enabled)

    override def add(a: Action): JMenuItem = {
        val mi = new VisorMenuItem(a)

        add(mi: Component)

        mi
    }

    override def add(comp: Component): Component = {
        comp match {
            case e: VisorSystemMenuItem => e.sysMenu = sysMenu
            case _ =>
        }

        super.add(comp)

        comp
    }

    /**
     * Make enabled only if menu is `non empty`, i.e. contains one or several menu items.
     */
    def enabledNonEmpty() {
        setEnabled(getMenuComponentCount > 0)
    }

    /**
     * Marks menu as system.
     */
    def systemMenu: VisorMenu = {
        sysMenu = true

        this
    }

    override def getToolTipText(): String = tooltip(super.getToolTipText)

    /**
     * Sets this object's enabled state and tooltip.
     *
     * @param enabled Flag to set component enabled or disabled.
     * @param tip Tooltip to set.
     */
    def setEnabledAndTip(enabled: Boolean, tip: Elem) {
        assert(EventQueue.isDispatchThread)

        setEnabled(enabled)

        val accl = getAccelerator

        val modifiedTip = tip match {
            case null => null

            case Elem(_, "span", _, _, nested @ _*) if accl == null =>
                <html>{nested}</html>

            case Elem(_, "html", _, _, nested @ _*) if accl != null =>
                <html>{nested}{xml.Text(" [")}{acceleratorText(accl)}{xml.Text("]")}</html>

            case Elem(_, "span", _, _, nested @ _*) if accl != null =>
                <html>{nested}{xml.Text(" [")}{acceleratorText(accl)}{xml.Text("]")}</html>

            case m => m
        }

        setToolTipText(modifiedTip)
    }

    /**
     * Sets this object's enabled state and tooltip.
     *
     * @param enabled Flag to set component enabled or disabled.
     * @param tipEnabled Tooltip to set when component is enabled.
     * @param tipDisabled Tooltip to set when component is disabled.
     */
    def setEnabledAndTip(enabled: Boolean, tipEnabled: Elem, tipDisabled:Elem) {
        setEnabledAndTip(enabled, if (enabled) tipEnabled else tipDisabled)
    }
}

/**
 * Menu popup companion object.
 */
object VisorMenu {
    /**
     * Creates menu with given title.
     *
     * @param txt Title of the menu.
     */
    def apply(txt: String) = new VisorMenu(txt)

    /**
     * Creates menu with given title and icon.
     *
     * @param txt Title of the menu.
     * @param icon Name of the icon.
     * @param enabled Enable state of menu.
     */
    def apply(txt: String, icon: String, enabled: Boolean = true) = new VisorMenu(txt, Some(icon16(icon)), enabled)
}
