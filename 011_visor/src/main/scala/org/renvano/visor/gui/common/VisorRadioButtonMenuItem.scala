package org.renvano.visor.gui.common

import javax.swing.{Action, UIManager}

/**
 * Menu item that shows a radio button check icon.
 */
class VisorRadioButtonMenuItem(
    act: Action,
    selected: Boolean = false,
    showHotKey: Boolean = true
) extends VisorMenuItem(act, showHotKey) {
    // The icon is stored on the action, so other components sharing act also show it.
    act.putValue("SmallIcon", UIManager.getIcon("RadioButtonMenuItem.checkIcon"))

    setSelected(selected)
}
