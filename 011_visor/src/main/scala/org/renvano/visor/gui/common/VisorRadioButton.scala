package org.renvano.visor.gui.common

import java.awt.event._
import javax.swing._
import scala.xml._

/**
 * GUI compound component: radio button.
 */
class VisorRadioButton(
    /** Action to use in this radio button. */
    act: VisorAction) extends JRadioButton(act) {
    // The button takes its text, tooltip and selected state from the action.
    assert(act != null)
}

/**
 * Companion object.
 */
object VisorRadioButton {
    /**
     * Creates radio button with given parameters.
     */
    def apply(
        /** Text. */
        text: String,
        /** Optional tool tip. */
        tip: Elem = null,
        /** Selected flag. */
        selected: Boolean,
        /** Action closure. */
        act: ActionEvent => Unit = _ => {}): VisorRadioButton = {
        // Only text is required. The tooltip may be null and the action defaults to a no-op.
        assert(text != null)

        new VisorRadioButton(
            VisorAction(
                text,
                tip,
                selected = Some(selected),
                act = act
            )
        )
    }
}
