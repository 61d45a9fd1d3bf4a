/*
 * Gives Swing buttons an optional hot-key label. When showHotKey is set and the button's action
 * has a KeyStroke accelerator, hotKey returns that stroke as text from
 * VisorGuiUtils.acceleratorText; otherwise it returns None.
 */
package org.renvano.visor.gui.common

import javax.swing._
import org.renvano.visor.gui.VisorGuiUtils

trait VisorAbstractButton extends AbstractButton {
    /** Should hot key be shown. */
    val showHotKey: Boolean

    /**
     * Gets hot key text, if any.
     *
     * @return Hot key text or `None` if no hot key.
     */
    def hotKey: Option[String] =
        if (showHotKey) {
            val act = getAction

            if (act != null) {
                val accl = act.getValue(Action.ACCELERATOR_KEY).asInstanceOf[KeyStroke]

                if (accl != null)
                    Some(VisorGuiUtils.acceleratorText(accl))
                else
                    None
            }
            else
                None
        }
        else
            None
}
