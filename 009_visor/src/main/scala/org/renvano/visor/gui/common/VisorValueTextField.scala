/*
 * Pairs a text field with a separate name label. Both parts always carry the same tooltip, because
 * setting it on the field forwards it to the label.
 */
package org.renvano.visor.gui.common

/**
 * Constants.
 */
object VisorValueTextField {
    /**
     * Creates text field with given parameters.
     *
     * @param name Name.
     * @param tip Tooltip.
     * @param cols Number of columns.
     * @param text Optional value.
     */
    def apply(name: String, tip: String, cols: Int = 0, text: String = "") = {
        // A null text becomes None and the default "" becomes Some(""); in both cases the field
        // starts empty.
        new VisorValueTextField(name, tip, cols, Option(text))
    }
}

/**
 * Text field with name on the left side.
 *
 * @param name Components name.
 * @param tip Tooltip text.
 * @param cols Number of columns.
 * @param text Optional value.
 */
class VisorValueTextField(name: String, tip: String, cols: Int, text: Option[String] = None)
    extends VisorTextField(text.getOrElse(""), cols) {
    assert(name != null)
    assert(tip != null)
    assert(cols >= 0)

    /** Name sub-label component. */
    val nameLabel = VisorStyledLabel(name, tip)

    // Called once nameLabel exists, so the override forwards the tooltip to the label as well.
    setToolTipText(tip)

    /**
     * @param t Tooltip text.
     */
    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        nameLabel.setToolTipText(t)
    }
}
