/*
 * Password field paired with a styled name label, with the field's tooltip always copied to the
 * label.
 */
package org.renvano.visor.gui.common

import javax.swing.JPasswordField

/**
 * `JPasswordField` extension.
 *
 * @param name Name in form.
 * @param tip Field tip.
 * @param cols Number of columns.
 */
class VisorPasswordField(name: String, tip: String, cols: Int) extends JPasswordField(cols) {
    // Check arguments.
    assert(name != null)
    assert(tip != null)
    assert(cols >= 0)

    /** `JLabel` to display field name. */
    val nameLabel = VisorStyledLabel(name, tip)

    // This call runs after nameLabel is assigned, because the override below writes to it.
    setToolTipText(tip)

    /**
     * {@inheritDoc}
     */
    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        nameLabel.setToolTipText(t)
    }
}
