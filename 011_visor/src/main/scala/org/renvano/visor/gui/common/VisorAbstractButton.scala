package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils
import javax.swing.{KeyStroke, AbstractButton}

/**
 * Abstract `AbstractButton` adapter.
 */
trait VisorAbstractButton extends AbstractButton with VisorXmlComponent {
    /** Whether hot key label should be shown. */
    val showHotKey: Boolean

    /**
     * Gets hot key label or `None` if no hot key specified.
     *
     * @return Hot key label or `None`.
     */
    def hotKey: Option[String] = {
        if (showHotKey) {
            val act = getAction

            if (act != null) {
                // "AcceleratorKey" is the Swing accelerator key property; when it is unset, the
                // cast gives null and no label is produced.
                val accl = act.getValue("AcceleratorKey").asInstanceOf[KeyStroke]

                if (accl != null)
                    return Some(VisorGuiUtils.acceleratorText(accl))
            }
        }

        None
    }
}
