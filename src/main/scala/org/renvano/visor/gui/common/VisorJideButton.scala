package org.renvano.visor.gui.common

import com.jidesoft.swing.JideButton
import javax.swing.{Icon, Action}
import java.lang.Integer
import org.jetbrains.annotations.Nullable

/**
 * JIDE button extension with extra initializers.
 */
class VisorJideButton extends JideButton {
    /**
     * Initialize button.
     *
     * @param ico Button icon.
     * @param txt Button text.
     * @param sty Button decoration style.
     */
    private def init(@Nullable ico: Icon, @Nullable txt: String, sty: Int) {
        // A null icon or text leaves the button's current value unchanged rather than clearing it.
        if (ico != null)
            setIcon(ico)

        if (txt != null)
            setText(txt)

        // The decoration style is always applied, even when neither icon nor text is given.
        setButtonStyle(sty)
    }

    /**
     * Initialize button.
     *
     * @param act Button action.
     * @param sty Button decoration style.
     */
    private def init(act: Action, sty: Int) {
        assert(act != null)

        setAction(act)

        // The mnemonic is optional in the action. It is only applied when present, and it is
        // stored as a boxed Integer.
        val value = act.getValue(Action.MNEMONIC_KEY)

        if (value != null)
            setMnemonic(value.asInstanceOf[Integer])

        // A missing SMALL_ICON yields null here, which clears any icon on the button.
        setIcon(act.getValue(Action.SMALL_ICON).asInstanceOf[Icon])
        setButtonStyle(sty)
    }
}

/**
 * Companion object.
 */
object VisorJideButton {
    /**
     * Creates button with given action and button decoration style.
     *
     * @param act Button action.
     * @param sty Button decoration style.
     * @return New button.
     */
    def apply(act: Action, sty: Int): VisorJideButton = {
        assert(act != null)

        val b = new VisorJideButton

        b.init(act, sty)

        b
    }

    /**
     * Creates button with given text and button decoration style.
     *
     * @param txt Button text.
     * @param sty Button decoration style.
     * @return New button.
     */
    def apply(txt: String, sty: Int): VisorJideButton = {
        assert(txt != null)

        val b = new VisorJideButton

        b.init(null, txt, sty)

        b
    }

    /**
     * Creates button with given icon and button decoration style.
     *
     * @param ico Button icon.
     * @param sty Button decoration style.
     * @return New button.
     */
    def apply(ico: Icon, sty: Int): VisorJideButton = {
        assert(ico != null)

        val b = new VisorJideButton

        b.init(ico, null, sty)

        b
    }

    /**
     * Creates button with given text, icon and button decoration style.
     *
     * @param ico Button icon.
     * @param txt Button text.
     * @param sty Button decoration style.
     * @return New button.
     */
    def apply(ico: Icon, txt: String, sty: Int): VisorJideButton = {
        // The combined factory requires both values. The private init would accept either one as
        // null.
        assert(txt != null)
        assert(ico != null)

        val b = new VisorJideButton

        b.init(ico, txt, sty)

        b
    }
}
