/*
 * Builds a transparent tab header panel holding an icon label and, unless close is false, a
 * CloseButton wired to the owning tab. Enabling or disabling the panel is passed on to the label
 * too.
 */
package org.renvano.visor.gui.tabs

import org.renvano.visor.gui.images.VisorImages
import java.awt.FlowLayout
import javax.swing.{JLabel, JPanel, BorderFactory}

/**
 * Panel with visor tab title and close button.
 */
class VisorTabComponent(val tab: VisorTabbed,
    val text: String, val icon: String,
    val close: Boolean = true) extends JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
    assert(tab != null)
    assert(text != null)
    assert(icon != null)

    setOpaque(false)
    setName(text)

    /**
     * The 5-pixel empty border on the right spaces the text from the close button.
     */
    val lb = new JLabel(text, VisorImages.icon16(icon), JLabel.LEFT)

    lb.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 5))

    add(lb)

    if (close)
        add(new CloseButton(tab, this))

    // Adjust labels paddings.
    setBorder(BorderFactory.createEmptyBorder(3, 0, 1, 0))

    // We don't want to update UI for this component.
    override final def updateUI() {}

    override def setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        lb.setEnabled(enabled)
    }
}
