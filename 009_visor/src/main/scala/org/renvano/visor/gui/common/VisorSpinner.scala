/*
 * Wraps JSpinner so its text field gets theme colors for the normal, disabled and invalid states,
 * plus a popup with standard text actions. The companion apply builds an integer spinner from
 * bounds, step, column count and tip, checking them with asserts. Enabling or disabling the
 * spinner swaps the field colors automatically, while invalidColors takes effect only when called
 * directly.
 */
package org.renvano.visor.gui.common

import java.awt._
import javax.swing._
import javax.swing.JSpinner._

import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Numeric input field with up-down buttons.
 */
class VisorSpinner(model: SpinnerModel) extends JSpinner(model: SpinnerModel) {
    assert(model != null)

    /**
     * The cast assumes the editor is a DefaultEditor, as the number editor made for a
     * SpinnerNumberModel is; the field is looked up once here and reused by the color methods.
     */
    val getTextField: JFormattedTextField = getEditor.asInstanceOf[DefaultEditor].getTextField
    getTextField.setDisabledTextColor(VisorTheme.SPINNER_DISABLED_FOREGROUND_COLOR)

    addPopup(getTextField, standardTextComponentActions(getTextField))

    /**
     * @param bg Background color.
     * @param fg Foreground color.
     */
    private def setTextFieldColors(bg: Color, fg: Color) {
        val tf = getTextField

        tf.setBackground(bg)
        tf.setForeground(fg)
    }

    /**
     * Sets spinner's normal colors.
     */
    def normalColors() {
        setTextFieldColors(VisorTheme.SPINNER_BACKGROUND_COLOR, VisorTheme.SPINNER_FOREGROUND_COLOR)
    }

    /**
     * Sets spinner's disabled colors.
     */
    def disabledColors() {
        setTextFieldColors(VisorTheme.SPINNER_DISABLED_BACKGROUND_COLOR, VisorTheme.SPINNER_DISABLED_FOREGROUND_COLOR)
    }

    /**
     * Sets spinner's invalid colors.
     */
    def invalidColors() {
        setTextFieldColors(VisorTheme.SPINNER_INVALID_BACKGROUND_COLOR, VisorTheme.SPINNER_INVALID_FOREGROUND_COLOR)
    }

    /**
     * `Type-safe` way to getting integer value.
     *
     * @return Spinner's integer value.
     */
    def asInt = getValue.asInstanceOf[Int]

    /** @inheritdoc */
    override def setEnabled(v: Boolean) {
        super.setEnabled(v)

        // Re-enabling always restores the normal colors, so any invalid coloring is cleared.
        if (v) normalColors() else disabledColors()
    }
}

/**
 * Companion object with 'constructor'.
 */
object VisorSpinner {
    /**
     * Public constructor with defaults.
     *
     * @param value Current value.
     * @param min Minimum value.
     * @param max Maximum value.
     * @param step Step.
     * @param cols Number of text columns.
     * @param tip Tip text.
     */
    def apply(value: Int, min: Int, max: Int, step: Int, cols: Int, tip: String = ""): VisorSpinner = {
        assert(min < max)
        assert(value >= min && value <= max)
        assert(step >= 1)
        assert(cols >= 0)
        assert(tip != null)

        // For example, apply(5, 1, 10, 1, 3) gives a spinner showing 5 that steps by 1 between 1
        // and 10, with a 3-column field.
        val sp = new VisorSpinner(new SpinnerNumberModel(value, min, max, step))

        sp.setToolTipText(tip)
        sp.getTextField.setColumns(cols)

        sp
    }
}
