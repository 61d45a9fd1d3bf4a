/*
 * Menu item that takes its behaviour from an Action, shows the look-and-feel radio check icon and
 * starts in the given selected state.
 */
package org.renvano.visor.gui.common

import javax.swing._

/**
 * ==Usage==
 * {{{
 *      val act = "Action" is "Description" choose { println("!") }
 *
 *      val mi = new VisorRadioButtonMenuItem(act)
 * }}}
 * @param action Action to construct menu item.
 * @param selected Selected state.
 * @param showHotKey Show hotkey in menu item.
 */
class VisorRadioButtonMenuItem(
    action: Action, selected: Boolean = false,
    showHotKey: Boolean = true
) extends VisorMenuItem(action, showHotKey) {
    // Use radio button check icon.
    action.putValue(Action.SMALL_ICON, UIManager.getIcon("RadioButtonMenuItem.checkIcon"))

    // The small icon above was written into the Action itself, so any other component bound to the
    // same Action also picks it up.
    setSelected(selected)
}
