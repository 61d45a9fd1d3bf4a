package org.renvano.visor.gui.common

import java.awt.Color
import java.awt.event.{FocusEvent, FocusAdapter}
import java.text.DecimalFormat

import org.renvano.visor.gui._

import scala.xml.Elem
import org.renvano.visor.gui.plaf.VisorTheme._
import javax.swing.text.NumberFormatter
import javax.swing.{JComponent, JSpinner, JFormattedTextField, SpinnerNumberModel}

/**
 * GUI `JSpinner` wrapper.
 */
class VisorSpinner (
    mdl: SpinnerNumberModel) extends JSpinner(mdl) with VisorXmlComponent {
    assert(mdl != null)

    private[this] var textFld = getEditor.asInstanceOf[JSpinner.DefaultEditor].getTextField

    /** Get textfield which is part of this spinner. */
    def getTextField = textFld

    getTextField.setDisabledTextColor(SPINNER_DISABLED_FOREGROUND_COLOR)

    // Popup menu with standard text actions.
    VisorGuiUtils.addPopup(getTextField, VisorGuiUtils.standardTextComponentActions(getTextField))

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
     * Sets normal colors of the text field.
     */
    def normalColors() {
        setTextFieldColors(SPINNER_BACKGROUND_COLOR, SPINNER_FOREGROUND_COLOR)   
    }

    /**
     * Sets disabled colors of the text field.
     */
    def disabledColors() {
        setTextFieldColors(SPINNER_DISABLED_BACKGROUND_COLOR, SPINNER_DISABLED_FOREGROUND_COLOR)
    }

    /**
     * Sets invalid colors of the text field.
     */
    def invalidColors() {
        setTextFieldColors(SPINNER_INVALID_BACKGROUND_COLOR, SPINNER_INVALID_FOREGROUND_COLOR)
    }

    /**
     * Gets spinner value as integer.
     *
     * @return Spinner integer value.
     */
    def asInt = getValue.asInstanceOf[Int]

    /**
     * @param enabled Flag to set enabled.
     */
    override def setEnabled(enabled: Boolean) {
        super.setEnabled(enabled)

        // Colors are set explicitly on the text field, so they must be switched on every enabled
        // change.
        if (enabled) normalColors() else disabledColors()
    }

    /**
     * Removes grouping separator.
     */
    def noGrouping() {
        setEditor(new JSpinner.NumberEditor(this, "#"))
    }

    private[this] def longValue(v: Any)= v.asInstanceOf[Number].longValue()

    /**
     * @param text XML/HTML text for tooltip. If empty - only the valid range is shown.
     */
    override def setToolTipText(text: String) {
        // The long form is normalized first, so both the empty and the self-closing range tag
        // expand. Empty text with range 0..100 gives "Valid Range From 0 To 100<br/>".
        super.setToolTipText(
            (if (text.nonEmpty) text else "<range/>")
                .replace("<range></range>", "<range/>")
                .replace("<range/>", "Valid Range From " +
                    VisorFormat.number(longValue(mdl.getMinimum)) +
                    " To " + VisorFormat.number(longValue(mdl.getMaximum)) + "<br/>"))
    }

    /**
     * @param editor Editor component to use.
     */
    override def setEditor(editor: JComponent) {
        getTextField.removeFocusListener(focusLsn)
        getEditor.removeFocusListener(focusLsn)

        super.setEditor(editor)

        // A DefaultEditor's focus events come from its inner text field, so the listener goes
        // there; focusLsn ignores any other source.
        editor match {
            case ed: JSpinner.DefaultEditor =>
                textFld = ed.getTextField
                ed.getTextField.addFocusListener(focusLsn)
            case ed => ed.addFocusListener(focusLsn)
        }
    }

    /**
     * Focus listener that clamps the entered value to the model range
     * or restores the text field value if the input can't be parsed.
     */
    val focusLsn = new FocusAdapter() {
        override def focusLost(e: FocusEvent) {
            e.getSource match {
                case txtFld: JFormattedTextField =>
                    try {
                        // Only digits and the minus sign are kept, so input like "1,234" parses as
                        // 1234 and "-5" as -5.
                        val txt = txtFld.getText.filter(c => c.isDigit || c == '-')

                        // Text with no digits fails to parse or yields null; either way the catch
                        // below restores the field's value.
                        val value = longValue(VisorSpinner.INT_FMT.stringToValue(txt))

                        // Only out-of-range input is overwritten, clamped to the nearest bound;
                        // in-range input is left to the text field.
                        if (longValue(mdl.getMinimum) > value)
                            setValue(mdl.getMinimum)

                        if (longValue(mdl.getMaximum) < value)
                            setValue(mdl.getMaximum)
                    }
                    catch {
                        case ignore: Exception => setValue(getTextField.getValue)
                    }
                case _ =>
            }
        }
    }

    // This must stay after the focusLsn definition, because vals initialize in order and focusLsn
    // would still be null earlier.
    getTextField.addFocusListener(focusLsn)
}

/**
 * Companion object.
 */
object VisorSpinner extends Serializable {
    private final val INT_FMT = new NumberFormatter(new DecimalFormat("#"))

    /**
     * Factory method to create spinner components.
     *
     * @param value Initial component value.
     * @param min Minimal value of the component.
     * @param max Maximum value of the component.
     * @param step Step.
     * @param cols Count of component columns.
     * @param tip Tooltip in HTML/XML format.
     */
    def apply(value: Int, min: Int, max: Int, step: Int, cols: Int, tip: Elem): VisorSpinner = {
        assert(min < max)
        assert(step >= 1)
        assert(cols >= 0)

        // SpinnerNumberModel rejects an initial value outside min..max, so it is clamped first:
        // 120 with range 0..100 becomes 100.
        val v = if (value < min) min else if (value > max) max else value
        
        val sp = new VisorSpinner(new SpinnerNumberModel(v, min, max, step))
        
        sp.setToolTipHtml(tip)
        sp.getTextField.setColumns(cols)
        
        sp
    }
}
