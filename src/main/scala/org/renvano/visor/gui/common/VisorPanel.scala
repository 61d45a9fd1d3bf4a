/*
 * Base JPanel with a lookup for the enclosing window, a minimum-height helper that keeps the
 * minimum width at 0, and an empty focus hook that subclasses override to focus their default
 * component.
 */
package org.renvano.visor.gui.common

import javax.swing.{JPanel, SwingUtilities}
import java.awt.{Window, Dimension}

/**
 * Base class for Visor UI panels.
 */
class VisorPanel extends JPanel {
    /**
     * Shortcut method to get frame for this panel.
     *
     * @return Frame for this panel.
     */
    def win: Window = {
        SwingUtilities.windowForComponent(this)
    }

    /**
     * Sets minimum height for this panel.
     *
     * @param h New minimum height.
     */
    def setMinimumHeight(h: Int) {
        setMinimumSize(new Dimension(0, h))
    }

    /**
     * Focuses default component on this panel.
     */
    def focusDefaultActiveComponent() {
        // No-op.
    }
}
