/*
 * A check box whose tooltip is set once at construction; the asserts reject a null text or tip.
 */
package org.renvano.visor.gui.common

import javax.swing.JCheckBox

/**
 * ==Overview==
 * Default Visor GUI check box.
 */
class VisorCheckBox(text: String, tip: String, selected: Boolean) extends JCheckBox(text, selected) {
    assert(text != null)
    assert(tip != null)

    setToolTipText(tip)
}
