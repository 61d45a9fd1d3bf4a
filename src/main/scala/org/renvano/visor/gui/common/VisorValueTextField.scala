/*
 * Builds a text field paired with a styled name label, so that the label and the field always show
 * the same tooltip. The constructor checks its arguments and creates the label from name and tip.
 * It then sends the tooltip through an override that updates both parts. The companion's apply
 * wraps its plain text in Option, so a null text gives None and an empty field.
 */
package org.renvano.visor.gui.common

/**
 * ==Overview==
 * Extended Visor specific text field that has name [[VisorStyledLabel]].
 *
 * ==Usage==
 * <ex>
 *     val nidsFld = VisorValueTextField(
 *         name = "Node ID8(s)",
 *         tip = "Comma separated list of node ID8s",
 *         cols = 20,
 *         text = "12345678"
 *     )
 * </ex>
 *
 * @param name Label name.
 * @param tip Tooltip text for this text field.
 * @param cols Number of text columns.
 * @param maxLen Optional maximum length for this text field.
 * @param text Optional initial text for this text field.
 */
class VisorValueTextField(
    name: String,
    tip: String,
    cols: Int,
    maxLen: Int = 0,
    text: Option[String] = None) extends VisorTextField(text.getOrElse(""), cols, maxLen) {
    // Both name and tip must be non-null, because they feed the label and the tooltip.
    assert(name != null)
    assert(tip != null)
    assert(cols >= 0)

    /** Text field logical name. */
    val nameLabel = VisorStyledLabel(name, tip)

    /**
     * @param t Tooltip text for this value field and its name label.
     */
    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        nameLabel.setToolTipText(t)
    }

    // This call must come after nameLabel is initialized, because the overridden setter
    // dereferences it.
    setToolTipText(tip)
}

/** Companion object that is simplifying creation of Visor value fields. */
object VisorValueTextField {
    /**
     * @param name Label name.
     * @param tip Tooltip text for this text field.
     * @param cols Number of text columns.
     * @param maxLen Optional maximum length for this text field.
     * @param text Optional initial text for this text field.
     */
    def apply(
        name: String,
        tip: String,
        cols: Int = 0,
        maxLen: Int = 0,
        text: String = ""
    ) = new VisorValueTextField(name, tip, cols, maxLen, Option(text))
}
