/*
 * Adds an optional, null-tolerant lookup of the accelerator text of a Swing button's action,
 * enabled or disabled by the implementing class's showHotKey flag.
 */
package org.renvano.visor.gui.common

import javax.swing.{KeyStroke, AbstractButton}
import org.renvano.visor.gui.VisorGuiUtils
import VisorGuiUtils._

/**
 * Convenience adapter to be used instead of `javax.swing.AbstractButton`.
 * Note that this adapter should <b>NOT</b> be used directly.
 * This class provides an easy and convenient way to prevent `NPE` and provide shortcuts.
 */
trait VisorAbstractButton extends AbstractButton {
    /** Whether the accelerator text of the button's action should be shown. */
    val showHotKey: Boolean

    /**
     * Accelerator text of the button's action, if shown and defined.
     *
     * @return Accelerator text or `None`.
     */
    def hotKey: Option[String] = {
        if (!showHotKey)
            return None

        val act = getAction

        // A button with no action, or an action with no ACCELERATOR_KEY value, yields None instead
        // of failing.
        if (act != null) {
            val accl = act.getValue(javax.swing.Action.ACCELERATOR_KEY).asInstanceOf[KeyStroke]

            // Formatting the key stroke is left to the shared acceleratorText helper.
            if (accl != null) Some(acceleratorText(accl)) else None
        }
        else
            None
    }
}
