package org.renvano.visor.gui.common

import org.apache.ignite.internal.util.scala.impl

/**
 * ==Overview==
 * Visor tailored value text field adapter.
 */
/**
 * Visor tailored value text field adapter.
 *
 * @param name Value name.
 * @param tip Tooltip text.
 * @param cols Column number.
 * @param maxLen Maximum length of text.
 * @param text Optional default text.
 */
class VisorValueTextField(
    name: String,
    tip: scala.xml.Elem,
    cols: Int,
    maxLen: Int = 0,
    text: Option[String] = None
) extends VisorTextField(text.getOrElse(""), cols, maxLen) with VisorNamedComponent with VisorXmlComponent {
    assert(name != null)
    assert(tip != null)
    assert(cols >= 0)

    /** Label for this component. */
    @impl val nameLabel = VisorStyledLabel(name, tip)

    // Runs after nameLabel is assigned, so the overridden setter can also set the label tooltip.
    setToolTipHtml(tip)

    /** Also sets the tooltip on the name label. */
    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        nameLabel.setToolTipText(t)
    }
}

/**
 * Singleton factory for [[VisorValueTextField]].
 */
object VisorValueTextField {
    /**
     * Creates new value text field.
     *
     * @param name Value name.
     * @param tip Tooltip text.
     * @param cols Column number.
     * @param maxLen Maximum length of text.
     * @param text Optional default text.
     */
    def apply(
        name: String,
        tip: scala.xml.Elem,
        cols: Int = 0,
        maxLen: Int = 0,
        text: String = ""
    ) =
        // Option(text) turns a null text into None, so the field then starts empty.
        new VisorValueTextField(name, tip, cols, maxLen, Option(text))
}
