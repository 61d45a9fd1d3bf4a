package org.renvano.visor.gui.common

import javax.swing._

/**
 * ==Overview==
 * Wrapping component.
 */
class VisorMenuItem(act: Action, val showHotKey: Boolean = true)
    extends JMenuItem(act) with VisorAbstractButton with VisorSystemMenuItem {
    /**
     * Get tooltip text processed by `tooltip`.
     */
    override def getToolTipText(): String = {
        // The raw text is processed on every read, so setToolTipText stores unprocessed text.
        tooltip(super.getToolTipText)
    }
}
