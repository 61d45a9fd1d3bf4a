/*
 * Builds a number spinner whose text field gets theme colors for normal, disabled and invalid
 * states, a standard text popup, and a tooltip that fills in the model's range. A focus listener
 * clamps out-of-range typed values to the model bounds when the field loses focus, and it is moved
 * along when the editor is replaced. The companion apply clamps the initial value into range
 * before the model is created.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorFormat
import org.renvano.visor.gui.VisorGuiUtils._
import org.renvano.visor.gui.plaf.VisorTheme

import javax.swing.JSpinner._
import java.awt.event._
import java.awt.Color
import javax.swing._
import javax.swing.text._

/**
 * Input spinner with predefined layout and standard actions.
 */
class VisorSpinner(private[this] val model: SpinnerNumberModel) extends JSpinner(model) {
    assert(model != null)

    private[this] var textFld = getEditor.asInstanceOf[DefaultEditor].getTextField

    /** Text field of the spinner's default editor. */
    def getTextField = textFld

    getTextField.setDisabledTextColor(VisorTheme.SPINNER_DISABLED_FOREGROUND_COLOR)

    addPopup(getTextField, standardTextComponentActions(getTextField))

    private def setTextFieldColors(bg: Color, fg: Color) {
        val tf = getTextField

        tf.setBackground(bg)
        tf.setForeground(fg)
    }

    def normalColors() {
        setTextFieldColors(VisorTheme.SPINNER_BACKGROUND_COLOR, VisorTheme.SPINNER_FOREGROUND_COLOR)
    }

    def disabledColors() {
        setTextFieldColors(VisorTheme.SPINNER_DISABLED_BACKGROUND_COLOR, VisorTheme.SPINNER_DISABLED_FOREGROUND_COLOR)
    }

    def invalidColors() {
        setTextFieldColors(VisorTheme.SPINNER_INVALID_BACKGROUND_COLOR, VisorTheme.SPINNER_INVALID_FOREGROUND_COLOR)
    }

    /**
     * Convenient method for integers.
     *
     * @return Spinner value as int.
     */
    def asInt = getValue.asInstanceOf[Int]

    override def setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Every enable toggle resets the colors, so an invalidColors state is cleared by enabling
        // the spinner again.
        if (enabled) normalColors() else disabledColors()
    }

    private[this] def longValue(v: Any) = v.asInstanceOf[Number].longValue()

    /**
     * An empty tip becomes just the range, and both range tags are replaced with the bounds, e.g.
     * tip "Port: <range/>" with bounds 1 and 100 becomes "Port: Valid Range From 1 To 100" in
     * VisorFormat's number style; null text would throw.
     */
    override def setToolTipText(text: String) =
        super.setToolTipText(
            (if (!text.isEmpty) text else "<range/>")
                .replace("<range></range>", "<range/>")
                .replace("<range/>", "Valid Range From " + VisorFormat.number(longValue(model.getMinimum)) +
                " To " + VisorFormat.number(longValue(model.getMaximum))))

    // Clamps typed value to the model range when the field loses focus.
    val focusLsn = new FocusAdapter {
        override def focusLost(e: FocusEvent) {
            val src = e.getSource

            if (src.isInstanceOf[JFormattedTextField]) {
                val tf = src.asInstanceOf[JFormattedTextField]

                try {
                    // Only digits and the minus sign are kept, so "-5" is read as -5 and "1,000"
                    // as 1000, while an empty result fails to parse.
                    val txt = tf.getText.filter(c => Character.isDigit(c) || c == '-')
                    val value = longValue(VisorSpinner.INT_FMT.stringToValue(txt))

                    // Out-of-range values snap to the nearest bound, e.g. 250 in 1..100 becomes
                    // 100, while in-range text is left to the field's own commit.
                    if (longValue(model.getMinimum) > value)
                        setValue(model.getMinimum)

                    if (longValue(model.getMaximum) < value)
                        setValue(model.getMaximum)
                }
                catch {
                    // Unparseable text reverts the field to its last committed value.
                    case ignored: Exception => setValue(getTextField.getValue)
                }
            }
        }
    }

    // Must follow focusLsn's definition: vals initialize in order, and an earlier call would
    // register nothing.
    getTextField.addFocusListener(focusLsn)

    override def setEditor(editor: JComponent) {
        getTextField.removeFocusListener(focusLsn)
        getEditor.removeFocusListener(focusLsn)

        super.setEditor(editor)

        editor match {
            // Other editors get the listener on the editor itself, and focusLost ignores any
            // source that is not a JFormattedTextField.
            case default: DefaultEditor =>
                textFld = default.getTextField
                default.getTextField.addFocusListener(focusLsn)
            case _ => editor.addFocusListener(focusLsn)
        }
    }
}

/**
 * Companion object.
 */
object VisorSpinner extends Serializable {
    /** Formatter for integer values. */
    private final val INT_FMT = new NumberFormatter(new java.text.DecimalFormat("#"))

    /**
     * Creates spinner.
     *
     * @param value Default value.
     * @param min Min value.
     * @param max Max value.
     * @param step Step value.
     * @param cols Number of columns for edit.
     * @param tip Tool tip.
     */
    def apply(value: Int, min: Int, max: Int, step: Int, cols: Int, tip: String = "") = {
        assert(min < max)
        assert(step >= 1)
        assert(cols >= 0)
        assert(tip != null)

        // Clamps out-of-range defaults, e.g. value 150 with range 0..100 starts at 100, because
        // SpinnerNumberModel rejects a value outside its bounds.
        val v = if (value < min) min else if (value > max) max else value

        val sp = new VisorSpinner(new SpinnerNumberModel(v, min, max, step))

        sp.setToolTipText(tip)
        sp.getTextField.setColumns(cols)

        sp
    }
}
