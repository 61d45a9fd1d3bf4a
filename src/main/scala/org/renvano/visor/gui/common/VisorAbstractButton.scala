/*
 * Builds an optional hot-key label for a button from its action's accelerator, yielding None when
 * display is off, no action is attached, or no accelerator is set.
 */
package org.renvano.visor.gui.common

import javax.swing.{KeyStroke, AbstractButton}
import org.renvano.visor.gui.VisorGuiUtils._

/**
 * Abstract button with optional accelerator.
 */
trait VisorAbstractButton extends AbstractButton {
    val showHotKey: Boolean

    def hotKey: Option[String] =
        if (!showHotKey) {
            None
        }
        else {
            val act = getAction

            if (act == null)
                None
            else {
                // "AcceleratorKey" is the string value of Swing's Action.ACCELERATOR_KEY.
                val accl = act.getValue("AcceleratorKey").asInstanceOf[KeyStroke]

                if (accl == null)
                    None
                else
                    Some(acceleratorText(accl))
            }
        }
}
