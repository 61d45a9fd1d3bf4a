/*
 * Builds buttons from a VisorAction. apply copies the action's hide-text flag, mnemonic and icon
 * onto a new VisorButton and wraps it in a one-pixel line border around empty padding. It also
 * makes ENTER click the button while it has focus, and binds the action's accelerator across the
 * window. The showHotKey flag is only passed to the button's constructor.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils._
import javax.swing._
import java.awt.event.{ActionEvent, ActionListener, KeyEvent}
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * ==Overview==
 * Default Visor GUI button.
 *
 * ==Usage==
 * In order to construct properly initialized button one should use the companion object's method:
 * {{{
 *     VisorButton(act)
 * }}}
 */
class VisorButton(val showHotKey: Boolean) extends JButton with VisorAbstractButton {
    // No-op.
}

/**
 * ==Overview==
 * Companion object for Visor GUI button allows to create Visor GUI button using companion object's `apply` method.
 */
object VisorButton {
    final val BUTTON_BORDER = BorderFactory.createLineBorder(VisorTheme.BUTTON_BORDER_COLOR, 1)
    final val EMPTY_BUTTON_BORDER = BorderFactory.createEmptyBorder(3, 9, 3, 9)
    final val DEFAULT_BUTTON_BORDER = BorderFactory.createLineBorder(VisorTheme.DEFAULT_BUTTON_BORDER_COLOR, 1)

    /** Default horizontal gap. */
    private final val DFLT_GAPX = 9

    /** Default vertical gap. */
    private final val DFLT_GAPY = 3
    
    /**
     * Sets button action and tooltip.
     * Action's short description will be set as button's tooltip.
     *
     * @param act Button action.
     * @param wGap Optional gap in horizontal direction.
     * @param hGap Optional gap in vertical direction.
     * @param focus Optional focusable.
     * @param showHotKey Optional flag on whether shortcut should be shown.
     */
    def apply(act: VisorAction, wGap: Int = DFLT_GAPX, hGap: Int = DFLT_GAPY, focus: Boolean = true,
        showHotKey: Boolean = false) = {
        assert(act != null)
        
        val b = new VisorButton(showHotKey)
        
        b.setAction(act)
        b.setFocusable(focus)
    
        // Because this uses ==, only a Boolean true hides the text; a missing key or any other
        // value leaves the default.
        if (act.getValue("HideActionText") == true) b.setHideActionText(true)

        // Default gaps reuse the shared 3/9 padding border. Any other pair, such as wGap 4 and
        // hGap 2, gets a new empty border with 2 above and below and 4 on the left and right.
        b.setBorder(BorderFactory.createCompoundBorder(
            BUTTON_BORDER,
            if (wGap == DFLT_GAPX && hGap == DFLT_GAPY)
                EMPTY_BUTTON_BORDER
            else
                BorderFactory.createEmptyBorder(hGap, wGap, hGap, wGap)
        ))

        val value = act.getValue("MnemonicKey")
        
        if (value != null)
            // The stored key is cast to Int and upper-cased, so a mnemonic given as 'a' (97)
            // becomes 'A' (65).
            b.setMnemonic(Character.toUpperCase(value.asInstanceOf[Int]))

        b.setIcon(act.getValue("SmallIcon").asInstanceOf[Icon])

        // Click the button on ENTER key when it has focus.
        b.registerKeyboardAction(new ActionListener() {
            def actionPerformed(e: ActionEvent) {
                b.doClick()
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), JComponent.WHEN_FOCUSED)
    
        // Bind accelerator, if any, to visible button's click.
        val accl = act.getValue("AcceleratorKey").asInstanceOf[KeyStroke]
        
        // bind is given WHEN_IN_FOCUSED_WINDOW, so the accelerator can reach this button even when
        // the focus is elsewhere in its window.
        if (accl != null) bind(accl, act, b, JComponent.WHEN_IN_FOCUSED_WINDOW)

        b
    }
}
