/*
 * Labels that show a title followed by a number or a duration. VisorNumberLabel keeps its title
 * and routes number updates through setNumberTitled, while VisorSelectedNumberLabel sends both
 * update paths to setSelected.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorFormat.hmssSpan

/**
 * Styled label for numeric values. Note that label can have optional tool tip.
 */
class VisorNumberLabel(
    title: String,
    tip: String,
    initialValue: Long = 0) extends VisorStyledLabel(Option(tip)) {
    assert(title != null)

    // Dispatched dynamically during construction, so VisorSelectedNumberLabel's override shows the
    // initial value through setSelected.
    setNumberTitled(title, initialValue)

    override def setNumber(num: Long): VisorStyledLabel = {
        setNumberTitled(title, num)
    }

    /**
     * Sets time value in HH:MM:SS format.
     *
     * @param t Time value in milliseconds.
     */
    def setHMSS(t: Long): VisorStyledLabel = {
        assert(title != null)

        // The millisecond value is formatted for both text and tooltip; the tooltip call's result
        // is returned.
        setStyledText(title + " {" + hmssSpan(t) + ":b}")
        setToolTipByTemplate(hmssSpan(t))
    }
}

/**
 * Companion object.
 */
object VisorNumberLabel {
    def apply(
        title: String,
        tip: String,
        initialValue: Long = 0) = new VisorNumberLabel(title = title, tip = tip, initialValue = initialValue)
}

/**
 * Styled label for numeric values prefixed with `Selected:` title.
 */
class VisorSelectedNumberLabel(
    tip: String,
    initialValue: Long = 0) extends VisorNumberLabel(
    title = "Selected:",
    tip = tip,
    initialValue = initialValue
) {
    override def setNumberTitled(title: String, num: Long) = setSelected(num)

    override def setNumber(num: Long) = setSelected(num)
}

/**
 * Companion object.
 */
object VisorSelectedNumberLabel {
    def apply(
        tip: String,
        initialValue: Long = 0) = new VisorSelectedNumberLabel(tip = tip, initialValue = initialValue)
}
