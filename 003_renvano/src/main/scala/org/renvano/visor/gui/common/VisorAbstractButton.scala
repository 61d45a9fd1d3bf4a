/*
 * Reports the accelerator of the button's attached action as display text for a label or tooltip,
 * only when the implementor sets showHotKey.
 */
package org.renvano.visor.gui.common

import javax.swing.{AbstractButton, KeyStroke}

import org.renvano.visor.gui.VisorGuiUtils

/**
 * Abstract button.
 */
trait VisorAbstractButton extends AbstractButton {
    /** Whether or not to show hotkey. */
    val showHotKey: Boolean

    /**
     * Certain buttons might optionally show the string representation
     * of their hotkeys. This method returns such string representation
     * that can be used in the 'tooltip' or button's label.
     *
     * @return String representation of the hotkey, if any, - `None` otherwise.
     */
    def hotKey: Option[String] = {
        if (showHotKey) {
            val act = this.getAction

            if (act != null) {
                // The key matches Action.ACCELERATOR_KEY, and a missing entry casts to null
                // instead of throwing.
                val accl = act.getValue("AcceleratorKey").asInstanceOf[KeyStroke]

                if (accl != null)
                    return Some(VisorGuiUtils.acceleratorText(accl))
            }
        }

        // Returned when the flag is off, no action is attached, or the action has no accelerator.
        None
    }
}
