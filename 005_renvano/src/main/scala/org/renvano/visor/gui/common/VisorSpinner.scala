/*
 * Spinner whose editor text field gets theme colours and the standard text popup menu. Three
 * colour states (normal, disabled, invalid) are applied by setting the text field's background and
 * foreground. setEnabled switches between normal and disabled automatically, while invalidColors
 * must be called by the caller. The companion apply builds an integer spinner with range checks,
 * tooltip and column width.
 */
package org.renvano.visor.gui.common

import java.awt.Color
import javax.swing._

import org.renvano.visor.gui.VisorGuiUtils
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Spinner with themed text field colors and standard text popup menu.
 *
 * @param model Spinner model.
 */
class VisorSpinner(model: SpinnerModel) extends JSpinner(model) {
    // The cast below assumes the spinner's editor is a JSpinner.DefaultEditor, which the default
    // editor for a number model is.
    assert(model != null)

    /** Editor's text field. */
    val getTextField: JFormattedTextField = getEditor.asInstanceOf[JSpinner.DefaultEditor].getTextField

    // This sets the text colour used while the field is disabled. The field background is handled
    // separately by disabledColors.
    getTextField.setDisabledTextColor(VisorTheme.SPINNER_DISABLED_FOREGROUND_COLOR)

    // Gives the editor field the shared cut, copy and paste style popup built for text components.
    VisorGuiUtils.addPopup(getTextField, VisorGuiUtils.standardTextComponentActions(getTextField))

    /**
     * Sets text field colors.
     *
     * @param bg Background color.
     * @param fg Foreground color.
     */
    private def setTextFieldColors(bg: Color, fg: Color) {
        val tf = getTextField

        tf.setBackground(bg)
        tf.setForeground(fg)
    }

    /**
     * Sets normal colors.
     */
    def normalColors() {
        setTextFieldColors(VisorTheme.SPINNER_BACKGROUND_COLOR, VisorTheme.SPINNER_FOREGROUND_COLOR)
    }

    /**
     * Sets disabled colors.
     */
    def disabledColors() {
        setTextFieldColors(VisorTheme.SPINNER_DISABLED_BACKGROUND_COLOR, VisorTheme.SPINNER_DISABLED_FOREGROUND_COLOR)
    }

    /**
     * Sets invalid value colors.
     */
    def invalidColors() {
        // Nothing here calls this automatically; a caller that detects a bad value applies it, and
        // the next setEnabled call replaces it.
        setTextFieldColors(VisorTheme.SPINNER_INVALID_BACKGROUND_COLOR, VisorTheme.SPINNER_INVALID_FOREGROUND_COLOR)
    }

    /**
     * Current value as integer.
     *
     * @return Current value.
     */
    def asInt: Int = getValue.asInstanceOf[Int]

    /**
     * Every enable or disable resets the colours, so any earlier invalid colouring is cleared.
     */
    override def setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        if (enabled)
            normalColors()
        else
            disabledColors()
    }
}

/**
 * Companion object.
 */
object VisorSpinner {
    /**
     * Creates integer spinner.
     *
     * @param value Initial value.
     * @param min Min value.
     * @param max Max value.
     * @param step Step.
     * @param cols Text field columns.
     * @param tip Tooltip.
     * @return New spinner.
     */
    def apply(value: Int, min: Int, max: Int, step: Int, cols: Int, tip: String = "") = {
        // The range must be non-empty: min equal to max is rejected, and value must lie within the
        // bounds including both ends.
        assert(min < max)
        assert(value >= min && value <= max)
        assert(step >= 1)
        assert(cols >= 0)
        assert(tip != null)

        // SpinnerNumberModel built from Ints holds Integer values, which is what asInt's cast
        // relies on. Example: VisorSpinner(5, 1, 10, 1, 3) starts at 5, steps by 1 between 1 and
        // 10, and the field is 3 columns wide.
        val sp = new VisorSpinner(new SpinnerNumberModel(value, min, max, step))

        sp.setToolTipText(tip)
        sp.getTextField.setColumns(cols)

        sp
    }
}
