package org.renvano.visor.gui.common

import javax.swing.SpinnerNumberModel

import org.apache.ignite.internal.util.scala.impl

/**
 * ==Overview==
 * Visor tailored value spinner adapter.
 */

/**
 * Visor tailored `JSpinner` adapter.
 *
 * @param name Value text.
 * @param tip Tooltip text.
 * @param mdl GUI model.
 */
class VisorValueSpinner(
    name: String,
    tip: scala.xml.Elem,
    mdl: SpinnerNumberModel) extends VisorSpinner(mdl) with VisorNamedComponent {
    assert(name != null)
    assert(tip != null)
    assert(mdl != null)

    /** Label for this component. */
    @impl val nameLabel = VisorStyledLabel(name, tip)

    // Runs after nameLabel is assigned, so the overridden setter can update the label.
    setToolTipHtml(tip)

    /** Also sets the resulting tooltip on the name label. */
    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        // The label gets the text the spinner actually stored, not the raw argument.
        nameLabel.setToolTipText(getToolTipText())
    }
}

/**
 * Singleton factory for [[VisorValueSpinner]].
 */
object VisorValueSpinner {
    /**
     * Creates new value spinner.
     *
     * @param name Value name.
     * @param tip Tooltip text.
     * @param value Starting value.
     * @param min Minimum value.
     * @param max Maximum value.
     * @param step Step value.
     * @param cols Column number.
     */
    def apply(name: String, tip: scala.xml.Elem, value: Int, min: Int, max: Int, step: Int, cols: Int) = {
        assert(name != null)
        assert(tip != null)
        // min must be strictly below max, so a spinner always allows more than one value.
        assert(min < max)
        assert(step >= 1)
        assert(cols >= 0)

        // SpinnerNumberModel rejects a value outside its range, so it is clamped first; with min 1
        // and max 10, a value of 15 becomes 10.
        val v = if (value < min) min else if (value > max) max else value

        val sp = new VisorValueSpinner(name, tip, new SpinnerNumberModel(v, min, max, step))

        // Set columns number in descendant text field.
        sp.getTextField.setColumns(cols)

        sp
    }
}
