package org.renvano.visor.gui.common

import java.awt.event._

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme

import javax.swing.BorderFactory._
import javax.swing._

/**
 * Visor GUI own button.
 */
object VisorButton extends Serializable {
    /**
     * Factory method for [[ org.renvano.visor.gui.common.VisorButton ]].
     *
     * @param act Button action.
     * @param wGap Gap left and right.
     * @param hGap Gap top and bottom.
     * @param focus `True` if focus enabled.
     * @param showHotKey `True` if hot key should be show on button.
     */
    def apply(act: VisorAction, wGap: Int = 9, hGap: Int = 3, focus: Boolean = true, showHotKey: Boolean = false) =
        new VisorButton(act, wGap, hGap, focus, showHotKey)
}

/**
 * Visor GUI own button.
 *
 * @param showHotKey `True` if hot key should be show on button.
 */
class VisorButton(val showHotKey: Boolean) extends JButton with VisorAbstractButton {
    /**
     * @param act Button action.
     * @param wGap Gap left and right.
     * @param hGap Gap top and bottom.
     * @param focus `True` if focus enabled.
     * @param showHotKey `True` if hot key should be show on button.
     */
    def this(act: VisorAction, wGap: Int = 9, hGap: Int = 3, focus: Boolean = true, showHotKey: Boolean = false) = {
        this(showHotKey)

        assert(act != null)

        setAction(act)

        setFocusable(focus)

        // Only a Boolean true hides the text; null or any other value keeps it.
        if (act.getValue("HideActionText") == true)
            setHideActionText(true)

        // The default gaps of 9 and 3 reuse the theme's shared insets border. Any other pair
        // builds an empty border with hGap at top and bottom and wGap at left and right.
        setBorder(
            createCompoundBorder(
                VisorTheme.BUTTON_BORDER,
                if (wGap == 9 && hGap == 3) VisorTheme.BUTTON_DFLT_INSETS_BORDER
                else createEmptyBorder(hGap, wGap, hGap, wGap)
            )
        )

        val value = act.getValue("MnemonicKey")

        if (value != null)
            setMnemonic(Character.toUpperCase(value.asInstanceOf[Int]))

        setIcon(act.getValue(Action.SMALL_ICON).asInstanceOf[Icon])

        // Enter clicks the button only while it has focus.
        registerKeyboardAction(actionListener(doClick()), getKeyStroke(KeyEvent.VK_ENTER), JComponent.WHEN_FOCUSED)

        val accl = act.getValue(Action.ACCELERATOR_KEY).asInstanceOf[KeyStroke]

        // The accelerator works while any component in the window has focus.
        if (accl != null) bind(accl, act, this, JComponent.WHEN_IN_FOCUSED_WINDOW)
    }
}
