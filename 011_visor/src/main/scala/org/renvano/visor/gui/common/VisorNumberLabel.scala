package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorFormat

import scala.xml.Elem

/**
 * Styled label with title.
 *
 * @param title Title.
 * @param tip Tooltip template to display.
 */
class VisorNumberLabel(
    title: String,
    tip: Elem,
    initialValue: Long = 0) extends VisorStyledLabel(Option(tip)) {
    assert(title != null)

    // This runs during construction, so subclass overrides of setNumberTitled must not use
    // subclass fields.
    setNumberTitled(title, initialValue)

    override def setNumber(num: Long) : VisorStyledLabel = {
        setNumberTitled(title, num)
    }

    /**
     * Set time value.
     *
     * @param t Time value.
     */
    def setHMSS(t: Long) = {
        assert(title != null)

        setStyledText(title + " {" + VisorFormat.hmssSpan(t) + ":b}")
        setToolTipByTemplate(VisorFormat.hmssSpan(t))
    }
}

/**
 * Factory for titled number labels.
 */
object VisorNumberLabel extends Serializable {
    /**
     * Creates titled number label.
     *
     * @param title Title text.
     * @param tipTemplate Tooltip template to display.
     */
    def apply(title: String, tipTemplate: Elem = null, initialValue: Long = 0) =
        // A null template becomes None through Option(tip), so the label has no tooltip template.
        new VisorNumberLabel(title, tipTemplate, initialValue)
}

/**
 * Styled label with "Selected: " title.
 *
 * @param tip Tooltip template to display.
 */
class VisorSelectedNumberLabel(tip: Elem, initialValue: Long = 0L)
    extends VisorNumberLabel("Selected:", tip, initialValue) {
    /**
     * The title argument is ignored, and both paths go to setSelected.
     */
    override def setNumberTitled(title: String, num: Long) : VisorStyledLabel = {
        setSelected(num)
    }

    override def setNumber(num: Long) : VisorStyledLabel = {
        setSelected(num)
    }
}

/**
 * Factory for "Selected: " labels.
 */
object VisorSelectedNumberLabel extends Serializable {
    /**
     * Creates titled number label.
     *
     * @param tip Tooltip template to display.
     */
    def apply(tip: Elem, initialValue: Long = 0) =
        new VisorSelectedNumberLabel(tip, initialValue)
}
