/*
 * Pairs a spinner with a separate name label that mirrors its tooltip. The factory checks the
 * range, builds a SpinnerNumberModel and then sets the column count on the editor's text field.
 */
package org.renvano.visor.gui.common

import javax.swing._

/**
 * Constants.
 */
object VisorValueSpinner {
    /**
     * Creates spinner with given parameters.
     *
     * @param name Name.
     * @param tip Tooltip text.
     * @param value Current value.
     * @param min Minimal value.
     * @param max Maximum value.
     * @param step Step size.
     * @param cols Number of columns.
     */
    def apply(name: String, tip: String, value: Int, min: Int, max: Int, step: Int, cols: Int): VisorValueSpinner = {
        // For example, value 5 with min 0, max 10 and step 1 passes, while min 10 with max 10
        // fails because the range must not be empty.
        assert(min < max)
        assert(value >= min && value <= max)
        assert(step >= 1)
        assert(cols >= 0)

        val sp = new VisorValueSpinner(name, tip, new SpinnerNumberModel(value, min, max, step))

        sp.getTextField.setColumns(cols)

        sp
    }
}

/**
 * Spinner component with name on the left side.
 *
 * @param name Components name.
 * @param tip Tooltip text.
 * @param model Swing spinner model.
 */
class VisorValueSpinner(
    name: String,
    tip: String,
    model: SpinnerNumberModel
) extends VisorSpinner(model) {
    assert(name != null)
    assert(tip != null)
    assert(model != null)

    /** Name sub-label component. */
    val nameLabel = VisorStyledLabel(name, tip)

    // This runs after nameLabel is assigned, so the override below can forward the tooltip without
    // a null check.
    setToolTipText(tip)

    /**
     * @param t Tooltip text.
     */
    override def setToolTipText(t: String) {
        super.setToolTipText(t)
        
        nameLabel.setToolTipText(t)
    }
}
