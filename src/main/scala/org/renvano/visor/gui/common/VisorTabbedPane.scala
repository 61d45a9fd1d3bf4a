package org.renvano.visor.gui.common

import java.awt.Component
import javax.swing.{Icon, JTabbedPane}

import org.renvano.visor.gui.VisorGuiUtils

import scala.xml.Elem

/**
 * Tabbed pane.
 */
class VisorTabbedPane(tabPlacement: Int = javax.swing.SwingConstants.TOP) extends JTabbedPane(tabPlacement) {
    /**
     * Sets tooltip text from a xml element.
     *
     * @param tip Tooltip.
     */
    def setToolTipHtml(tip: Elem) {
        setToolTipText(VisorGuiUtils.xmlElementToString(tip))
    }

    /**
     * Sets tooltip from a xml element at specified tab.
     *
     * @param idx Tab index.
     * @param tip Tooltip.
     */
    def setToolTipHtmlAt(idx: Int, tip: Elem) {
        // idx must be an existing tab index, or Swing throws IndexOutOfBoundsException.
        setToolTipTextAt(idx, VisorGuiUtils.xmlElementToString(tip))
    }

    /**
     * Adds a `component` represented by a `title` and/or `icon`, either of
     * which can be `null`.
     *
     * @param title Title.
     * @param icon Icon.
     * @param component Component.
     * @param tip Tooltip.
     */
    def addTab(title: String, icon: Icon, component: Component, tip: Elem) {
        // The XML tooltip is turned into a string before passing it to the standard JTabbedPane
        // addTab.
        super.addTab(title, icon, component, VisorGuiUtils.xmlElementToString(tip))
    }
}
