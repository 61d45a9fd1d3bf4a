/*
 * Check box driven by an action. The factory wraps a text, a tooltip, an initial selection and a
 * callback into a new action. setEnabledAndTip keeps the enabled state and the tooltip in step, so
 * a disabled box can say why it is disabled.
 */
package org.renvano.visor.gui.common

import javax.swing.JCheckBox

import org.renvano.visor.gui.VisorGuiUtils._

import scala.xml.Elem

/**
 * GUI `check box` component.
 *
 * @param act Action for this check box.
 */
class VisorCheckBox(act: VisorAction) extends JCheckBox(act) {
    assert(act != null)

    /**
     * Creates check box with no action body.
     *
     * @param text Check box text.
     * @param tip Check box tooltip.
     * @param selected `Selected` flag.
     */
    def this(text: String, tip: String, selected: Boolean) =
        this(VisorAction(text, tooltip = tip, initialSelected = Some(selected), body = _ => ()))

    /**
     * Sets enabled flag and appropriate tool tip.
     *
     * @param enabled `True` to set button enabled.
     * @param tipEnabled Tip to set when button enabled.
     * @param tipDisabled Tip to set when button disabled.
     */
    def setEnabledAndTip(enabled: Boolean, tipEnabled: Elem, tipDisabled: Elem) {
        setEnabled(enabled)
        // Picks the tooltip by the same flag that was just applied, so the two can never disagree.
        setToolTipText(if (enabled) tipEnabled else tipDisabled)
    }
}

/**
 * Companion object that does initialization of the check box.
 */
object VisorCheckBox extends Serializable {
    /**
     * Creates check box with given parameters.
     *
     * @param text Check box text.
     * @param tip Check box tooltip.
     * @param selected `Selected` flag.
     * @param act Action body for this check box, does nothing by default.
     */
    def apply(text: String,
        tip: String = "",
        selected: Boolean,
        act: (java.awt.event.ActionEvent) => Unit = (e) => {}) = {
        assert(text != null)
        assert(tip != null)

        // The selection flag is wrapped in Some, so the action always starts with an explicit
        // selection state. The callback defaults to a no-op.
        new VisorCheckBox(VisorAction(text, tooltip = tip, initialSelected = Some(selected), body = act))
    }
}
