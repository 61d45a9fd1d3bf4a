package org.renvano.visor.gui.common

import java.awt._
import javax.swing._

/**
 * Visor panel.
 */
class VisorPanel extends JPanel with VisorXmlComponent {
    /**
     * Gets panel's parent window.
     */
    def win: Window =
        // Null when the panel is not inside a window.
        SwingUtilities.windowForComponent(this)

    /**
     * @param w Width.
     * @param h Height.
     */
    def setMinimumSize(w: Int, h: Int) {
        setMinimumSize(new Dimension(w, h))
    }

    /**
     * @param h Height.
     */
    def setMinimumHeight(h: Int) {
        // Both sizes are replaced, so any earlier minimum width is reset to 0.
        setMinimumSize(0, h)
    }

    /**
     * @param w Width.
     */
    def setMinimumWidth(w: Int) {
        setMinimumSize(w, 0)
    }

    /**
     * Focus default active component
     * */
    def focusDefaultActiveComponent() {}
}
