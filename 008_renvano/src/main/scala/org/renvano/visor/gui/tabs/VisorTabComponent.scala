/*
 * Builds a tab header for a VisorTabbed: a styled label with a 16-pixel icon, plus a close button
 * only when close is true. The label shows the panel's name and follows its enabled state, since
 * setName and setEnabled forward to it.
 */
package org.renvano.visor.gui.tabs

import java.awt.FlowLayout
import javax.swing.{Icon, BorderFactory, JPanel}
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Visor component used as tab header.
 *
 * Use an object of this component as a label for tab header for [[org.renvano.visor.gui.tabs.VisorTabbed]]
 * instances.
 *
 * @param tab Tabbed pane this component belongs to.
 * @param text Name of tab.
 * @param icon Icon file name.
 * @param close `true` if this tab can be closed by user.
 */
class VisorTabComponent(
    val tab: VisorTabbed,
    val text: String,
    val icon: String,
    val close: Boolean = true
    )
    extends JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
    assert(tab != null)
    assert(text != null)
    assert(icon != null)

    setOpaque(false)

    val lb = VisorStyledLabel(text, VisorImages.icon16(icon))

    lb.setBorder(VisorTheme.EMPTY_BORDER_0_0_0_5)

    // setName is overridden to write to lb, so this call must stay after lb is assigned.
    setName(text)

    add(lb)

    if (close)
        add(new CloseButton(tab, this))

    setBorder(BorderFactory.createEmptyBorder(3, 0, 1, 0))

    /**
     * The empty final body means look-and-feel refreshes never reinstall this panel's UI delegate.
     */
    override final def updateUI() {}

    override def setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        lb.setEnabled(enabled)
    }

    override def setName(name: String) {
        super.setName(name)

        lb.setText(name)
    }

    def setIcon(icon: Icon): Unit = lb.setIcon(icon)
}
