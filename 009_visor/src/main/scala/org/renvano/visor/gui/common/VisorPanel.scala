package org.renvano.visor.gui.common

import java.awt.Window
import javax.swing.{SwingUtilities, JPanel}

/**
 * GUI `JPanel` extension.
 */
class VisorPanel extends JPanel {
    /**
     * Gets window ancestor for this panel.
     */
    def win: Window = SwingUtilities.windowForComponent(this)
}
