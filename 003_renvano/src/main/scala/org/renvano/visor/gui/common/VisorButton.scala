/*
 * Builds configured Swing buttons from a VisorAction by copying the action's focus, text-hiding,
 * mnemonic, icon and accelerator settings onto a new VisorButton and padding its border. Enter
 * presses the focused button, and the accelerator is bound window-wide, so the shortcut works
 * while anything in that window has focus.
 */
package org.renvano.visor.gui.common

import java.awt.event._

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme
import javax.swing._

object VisorButton {
    /**
     * Creates new [[org.renvano.visor.gui.common.VisorButton]] with given parameters.
     *
     * @param act Action to create button for.
     * @param wGap Horizontal gap.
     * @param hGap Vertical gap.
     * @param focus If `true` then button will get focus.
     * @param showHotKey If `true` then overlapping hot key will be shown.
     */
    def apply(act: VisorAction, wGap: Int = 9, hGap: Int = 3, focus: Boolean = true, showHotKey: Boolean = false) = {
        assert(act != null)

        val b = new VisorButton(showHotKey)

        b.setAction(act)
        b.setFocusable(focus)

        // getValue returns an Object, so the value is compared with boxed true; a missing key
        // gives null, and the text stays visible.
        if (act.getValue("HideActionText") == true)
            b.setHideActionText(true)

        // UI stuff.
        b.setBorder(
            BorderFactory.createCompoundBorder(
                VisorTheme.BUTTON_BORDER,

                if (wGap == 9 && hGap == 3)
                    VisorTheme.BUTTON_DFLT_INSETS_BORDER
                else
                    BorderFactory.createEmptyBorder(hGap, wGap, hGap, wGap)
            )
        )

        act.getValue("MnemonicKey") match {
            case null => /* No-op. */
            // The mnemonic is upper-cased first, so a key stored as 'o' (111) is set as 'O' (79);
            // a null value skips this step.
            case key => b.setMnemonic(Character.toUpperCase(key.asInstanceOf[Int]))
        }

        b.setIcon(act.getValue(Action.SMALL_ICON).asInstanceOf[Icon])

        // Enter pressed on the focused button runs doClick, so it acts like a mouse press.
        b.registerKeyboardAction(actionListener(b.doClick()), getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED)

        // Bind action's accelerator key to this button as well.
        val accl = act.getValue(Action.ACCELERATOR_KEY).asInstanceOf[KeyStroke]

        if (accl != null)
            bind(accl, act, b, JComponent.WHEN_IN_FOCUSED_WINDOW)

        b
    }
}

/**
 * Special button suitable for both, default look and feel and GG look and feel. GG look and feel will not used title
 * and hot key will be shown in special hint.
 */
class VisorButton(val showHotKey: Boolean) extends JButton with VisorAbstractButton
