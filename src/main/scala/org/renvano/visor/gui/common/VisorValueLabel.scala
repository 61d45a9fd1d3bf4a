/*
 * Styled value label paired with a name label, drawn opaque with the theme's value background and
 * border. The optional value and tooltip are applied at construction, and later tooltip changes
 * are copied onto the name label. The companion's apply methods wrap nullable strings in Option.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.gui.plaf.VisorTheme
import javax.swing.SwingConstants._
import org.renvano.grid.util.scala.impl

/**
 * Panel containing label with its name.
 *
 * @param name Name.
 * @param tipTemplate Tip template with %s for value.
 * @param align Label alignment.
 * @param value Label initial value.
 */
class VisorValueLabel(
    val name: String,
    tipTemplate: Option[String] = None,
    align: Int = RIGHT,
    value: Option[String] = None) extends VisorStyledLabel(tipTemplate) with VisorNamedComponent {
    assert(name != null)

    @impl val nameLabel = VisorStyledLabel(name)

    setHorizontalAlignment(align)
    setOpaque(true)
    setBackground(VisorTheme.VALUE_LABEL_BACKGROUND_COLOR)
    setBorder(VisorTheme.VALUE_LABEL_BORDER)

    // Add value if provided.
    value foreach setString

    // Add tip if provided.
    tipTemplate foreach setToolTipText

    /**
     * @param t Text to set.
     */
    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        // The null check covers calls made before nameLabel is assigned during construction.
        if (nameLabel != null)
            nameLabel.setToolTipText(t)
    }
}

object VisorValueLabel {
    /**
     * Option(...) turns null arguments into None, so a null text or tip is skipped rather than
     * set.
     */
    def apply(name: String, tipTemplate: String, align: Int, text: String) =
        new VisorValueLabel(name, Option(tipTemplate), align, Option(text))

    def apply(name: String, tipTemplate: String, align: Int) =
        new VisorValueLabel(name, Option(tipTemplate), align)

    def apply(name: String, tipTemplate: String) =
        new VisorValueLabel(name, Option(tipTemplate))

    /**
     * Same as the three-argument form, but also fixes the label's size to w by 22.
     */
    def apply(name: String, tipTemplate: String, align: Int, w: Int) = {
        val lb = new VisorValueLabel(name, Option(tipTemplate), align)

        lb.setFixedSize(w, VisorTheme.VALUE_LABEL_HEIGHT)

        lb
    }
}
