package org.renvano.visor.gui.tabs

import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.images.VisorImages
import org.renvano.visor.gui.plaf.VisorTheme
import java.awt.FlowLayout
import javax.swing.{BorderFactory, Icon, JPanel}

/**
 * Visor tabbed pane component used for Visor tabs.
 *
 * Construct new tab component with given tabbed pane, text and icon.
 * If close flag is provided close button will added to tab.
 *
 * @param tab Tabbed pane.
 * @param text Text.
 * @param icon Icon.
 * @param close Close option.
 */
class VisorTabComponent(val tab: VisorTabbed, val text: String, val icon: String, val close: Boolean = true)
    extends JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0)) {
    assert(tab != null)
    assert(text != null)
    assert(icon != null)

    // The panel is transparent so the tab's own background shows behind the label and button.
    setOpaque(false)

    val lb = VisorStyledLabel(text, VisorImages.icon16(icon))

    lb.setBorder(VisorTheme.EMPTY_BORDER_0_0_0_5)

    // This must come after lb is created, because the setName override writes the label text.
    setName(text)

    add(lb)

    if (close)
        add(new CloseButton(tab, this))

    setBorder(BorderFactory.createEmptyBorder(3, 0, 1, 0))

    /**
     * Tab component UI could not be updated.
     */
    final override def updateUI() {
        // No-op.
    }

    /**
     * Sets enabled value for this component and its label.
     *
     * @param enabled True to enable component and label.
     */
    override def setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Swing does not pass the enabled state down to children, so the label is set explicitly.
        lb.setEnabled(enabled)
    }

    /**
     * Sets the name of the component.
     *
     * @param name New name of the component.
     */
    override def setName(name: String) {
        super.setName(name)

        // Renaming the component therefore also retitles its visible label.
        lb.setText(name)
    }

    /**
     * Sets new icon for tab.
     *
     * @param icon New icon.
     */
    def setIcon(icon: Icon) {
        lb.setIcon(icon)
    }
}
