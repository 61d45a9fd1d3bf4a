package org.renvano.visor.gui.common

import javax.swing._

/**
 * Component with a name label.
 */
trait VisorNamedComponent extends JComponent {
    /** Label with component name. */
    def nameLabel: VisorStyledLabel

    // Synchronize visible property of component and its name label.
    override def setVisible(aFlag: Boolean) {
        super.setVisible(aFlag)

        // Hiding the component also hides its label, so the label never shows on its own.
        nameLabel.setVisible(aFlag)
    }
}
