/*
 * Password field that owns its own styled label and keeps both showing the same tooltip.
 */
package org.renvano.visor.gui.common

import javax.swing.JPasswordField

/**
 * Standard password field with label.
 */
class VisorPasswordField(
    name: String,
    tip: String,
    cols: Int
) extends JPasswordField(cols) {
    assert(name != null)
    assert(tip != null)
    assert(cols >= 0)

    /** Password field label. */
    val nameLabel = VisorStyledLabel(name, tip)

    // Add tooltip.
    setToolTipText(tip);

    /**
     * Add tooltip to label as well.
     *
     * @param t Tooltip text.
     */
    override def setToolTipText(t: String) {
        // Copies every tooltip change onto the label, so the two never differ.
        super.setToolTipText(t);

        nameLabel.setToolTipText(t);
    }
}
