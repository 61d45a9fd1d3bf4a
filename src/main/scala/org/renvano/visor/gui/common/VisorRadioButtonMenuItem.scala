/*
 * Radio-style menu item that puts the look-and-feel's radio check icon on its action and applies
 * the initial selection.
 */
package org.renvano.visor.gui.common

import javax.swing.Action
import javax.swing.UIManager

class VisorRadioButtonMenuItem(action: Action, selected: Boolean = false, showHotKey: Boolean = true) extends VisorMenuItem(action, showHotKey) {
    // The icon is stored on the shared action, so other components built from this action show it
    // too.
    action.putValue(Action.SMALL_ICON, UIManager.getIcon("RadioButtonMenuItem.checkIcon"))

    setSelected(selected)
}
