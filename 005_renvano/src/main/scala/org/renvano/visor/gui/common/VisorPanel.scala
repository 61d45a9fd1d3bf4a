/*
 * Base panel whose win method finds the enclosing window, returning null while the panel is not
 * inside one.
 */
package org.renvano.visor.gui.common

import java.awt.Window
import javax.swing.{JPanel, SwingUtilities}

/**
 * Other Visor panels extend this class.
 */
class VisorPanel extends JPanel {
    /**
     * Gets window this component belongs to.
     *
     * @return Window this component belongs to.
     */
    def win: Window =
        SwingUtilities.windowForComponent(VisorPanel.this)
}
