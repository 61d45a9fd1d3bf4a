/*
 * Menu item built from a Swing Action, with button and system-menu behaviour mixed in.
 */
package org.renvano.visor.gui.common

import javax.swing._

/**
 * Visor menu item.
 */
class VisorMenuItem(act: Action, val showHotKey: Boolean = true) extends JMenuItem(act)  with VisorAbstractButton
    with VisorSystemMenuItem {
    /** @inheritdoc */
    override def getToolTipText(): String = {
        // Swing's stored tooltip is passed through tooltip before display.
        tooltip(super.getToolTipText)
    }
}
