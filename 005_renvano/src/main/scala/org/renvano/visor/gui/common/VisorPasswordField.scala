/*
 * Password field paired with a styled name label, whose tooltip the setToolTipText override keeps
 * equal to the field's.
 */
package org.renvano.visor.gui.common

import javax.swing.JPasswordField

/**
 * Password field with label.
 *
 * @param name Short name.
 * @param tip Detail information.
 * @param cols Number of columns.
 */
class VisorPasswordField(name: String, tip: String, cols: Int) extends JPasswordField(cols: Int) {
    assert(name != null)
    assert(tip != null)
    assert(cols >= 0)

    /** Text field name. */
    val nameLabel = VisorStyledLabel(name, tip)

    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        nameLabel.setToolTipText(t)
    }

    // Runs after nameLabel exists, so the override can update the label.
    setToolTipText(tip)
}
