/*
 * Builds JideButton instances through companion factories. Each factory creates a bare button,
 * then calls one of two private init overloads to apply an icon, text or an Action, together with
 * a button style. The icon-only and text-only factories pass null for the part they lack, and init
 * skips null parts, so the button keeps its default for those parts. The Action factory lets the
 * Action drive the button and copies the Action's mnemonic and small icon onto it. Every factory
 * asserts its arguments are non-null before building.
 */
package org.renvano.visor.gui.common

import javax.swing.{Icon, Action}
import com.jidesoft.swing.JideButton
import org.jetbrains.annotations.Nullable

/**
 * Jide button adapter.
 */
class VisorJideButton extends JideButton {
    /**
     * @param ico Icon.
     * @param txt Text (can be <code>null</code>).
     * @param sty Style.
     */
    private def init(@Nullable ico: Icon, @Nullable txt: String, sty: Int) {
        if (ico != null)
            setIcon(ico)

        // Set text.
        if (txt != null)
            setText(txt)

        // Set style.
        setButtonStyle(sty)
    }

    /**
     * @param act Action.
     * @param sty Style.
     */
    private def init(act: Action, sty: Int) {
        assert(act != null)

        setAction(act)

        // A missing mnemonic key leaves the button's mnemonic untouched; any value that is present
        // is unboxed as an Int key code.
        act.getValue(Action.MNEMONIC_KEY) match {
            case null => // No-op.
            case m => setMnemonic(m.asInstanceOf[Int])
        }

        setIcon(act.getValue(Action.SMALL_ICON).asInstanceOf[Icon])

        setButtonStyle(sty)
    }
}

/**
 * Companion object.
 */
object VisorJideButton {
    /**
     * @param act Action.
     * @param sty Style.
     * @return Jide button adapter.
     */
    def apply(act: Action, sty: Int): VisorJideButton = {
        assert(act != null)

        val b = new VisorJideButton

        b.init(act, sty)

        b
    }

    /**
     * @param txt Text.
     * @param sty Style.
     * @return Jide button adapter.
     */
    def apply(txt: String, sty: Int): VisorJideButton = {
        assert(txt != null)

        val b = new VisorJideButton

        b.init(null, txt, sty)

        b
    }

    /**
     * @param ico Icon.
     * @param sty Style.
     * @return Jide button adapter.
     */
    def apply(ico: Icon, sty: Int): VisorJideButton = {
        assert(ico != null)

        val b = new VisorJideButton

        b.init(ico, null, sty)

        b
    }

    /**
     * @param ico Icon.
     * @param txt Text.
     * @param sty Style.
     * @return Jide button adapter.
     */
    def apply(ico: Icon, txt: String, sty: Int): VisorJideButton = {
        assert(txt != null)
        assert(ico != null)

        val b = new VisorJideButton()

        b.init(ico, txt, sty)

        b
    }
}
