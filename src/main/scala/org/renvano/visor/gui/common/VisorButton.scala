/*
 * Button built from an action. It copies the action's hide-text flag, mnemonic and small icon, and
 * wraps the default or a custom empty padding border inside the shared button border. Enter clicks
 * the button while it has focus, and an action accelerator works anywhere in the focused window.
 * The companion apply forwards to the same constructor with the same defaults.
 */
package org.renvano.visor.gui.common

import java.awt.event.KeyEvent._
import javax.swing.{BorderFactory, JButton, JComponent}

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * GUI `button` component.
 *
 * @param showHotKey Whether or not to show hotkey in button.
 */
class VisorButton(val showHotKey: Boolean) extends JButton with VisorAbstractButton {
    /**
     * Creates button for given action.
     *
     * @param act Action for this button.
     * @param wGap Individual horizontal gap between button border and its content.
     * @param hGap Individual vertical gap between button border and its content.
     * @param focus Control whether button is focusable or not.
     * @param showHotKey Whether or not to show hotkey in button.
     */
    def this(act: VisorAction, wGap: Int = BUTTON_DFLT_GAPX, hGap: Int = BUTTON_DFLT_GAPY, focus: Boolean = true, showHotKey: Boolean = false) {
        // Scala requires the primary constructor to be called first, so the action is applied only
        // after this call.
        this(showHotKey)

        assert(act != null)

        setAction(act)

        setFocusable(focus)

        // Compares against true, so a missing or non-boolean value leaves the text visible.
        if (act.getValue("HideActionText") == true)
            setHideActionText(true)

        val bdr =
            // The default gaps 9 and 3 reuse the shared default-insets border. Any other pair
            // builds a new empty border with those gaps on each side.
            if (wGap == BUTTON_DFLT_GAPX && hGap == BUTTON_DFLT_GAPY)
                BUTTON_DFLT_INSETS_BORDER
            else
                BorderFactory.createEmptyBorder(hGap, wGap, hGap, wGap)

        setBorder(BorderFactory.createCompoundBorder(BUTTON_BORDER, bdr))

        val value = act.getValue("MnemonicKey")

        if (value != null)
            // The stored key is cast to Int and upper-cased as a code point, for example 97
            // becomes 65.
            setMnemonic(Character.toUpperCase(value.asInstanceOf[Int]));

        setIcon(act.getValue("SmallIcon").asInstanceOf[javax.swing.Icon])

        // Bind Enter to click while the button has focus.
        registerKeyboardAction(org.renvano.visor.gui.VisorGuiUtils.actionListener(doClick()), getKeyStroke(VK_ENTER, 0), JComponent.WHEN_FOCUSED)

        val accl = act.getValue("AcceleratorKey").asInstanceOf[javax.swing.KeyStroke]

        if (accl != null)
            // WHEN_IN_FOCUSED_WINDOW lets the accelerator fire even when another component in the
            // window has focus, unlike the Enter binding above.
            bind(accl, act, this, JComponent.WHEN_IN_FOCUSED_WINDOW)
    }
}

/**
 * Companion object that does value initialization.
 */
object VisorButton extends Serializable {
    /**
     * Factory method to make a new `button` for given action.
     *
     * @param act Action for this button.
     * @param wGap Individual horizontal gap between button border and its content.
     * @param hGap Individual vertical gap between button border and its content.
     * @param focus Control whether button is focusable or not.
     * @param showHotKey Whether or not to show hotkey in button.
     */
    def apply(
        act: VisorAction,
        wGap: Int = BUTTON_DFLT_GAPX,
        hGap: Int = BUTTON_DFLT_GAPY,
        focus: Boolean = true,
        showHotKey: Boolean = false
    ): VisorButton = {
        new VisorButton(act, wGap, hGap, focus, showHotKey)
    }
}
