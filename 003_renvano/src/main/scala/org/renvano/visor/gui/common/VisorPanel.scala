package org.renvano.visor.gui.common

import java.awt.Window
import javax.swing._

/**
 * Convenient adapter for panels.
 */
class VisorPanel extends JPanel {
    /**
     * Gets parent window for this panel. Note that this method should be called
     * only when all parent containers have been fully constructed. Calling it
     * from the constructor may produce `null` value.
     */
    def win: Window = SwingUtilities.windowForComponent(this)
}
