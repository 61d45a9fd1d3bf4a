/*
 * Builds a bold, opaque table-header label in the theme's header colors with a highlight border,
 * together with a separate name label made from the given name. Whenever the tooltip is set from a
 * template, the resulting tooltip text is copied to the name label so that both show the same tip.
 */
package org.renvano.visor.gui.common

import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Specified [[VisorStyledLabel]] used in table headers.
 *
 * @param name Default name.
 * @param tipTemplate Optional template for tool tip.
 * @param maxLength Maximum allowed length of content.
 */
class VisorHeaderLabel(name: String, tipTemplate: Option[String], maxLength: Int = 0)
    extends VisorStyledLabel(tipTemplate, maxLength) with VisorNamedComponent {
    assert(name != null)

    /** Label to render component name. */
    @impl val nameLabel: VisorStyledLabel = VisorStyledLabel(name)

    {
        // The label is made opaque because Swing paints a label's background color only when it is
        // opaque.
        setFont(getFont.deriveFont(java.awt.Font.BOLD, 11))
        setOpaque(true)
        setBorder(VisorHeaderLabel.DEFAULT_BORDER)
        setForeground(VisorTheme.PLAF_LABEL_FG_COLOR)
        setBackground(VisorTheme.TAB_HEADER_LABEL_BACKGROUND_COLOR)
    }

    /** @inheritdoc */
    override def setToolTipByTemplate(t: String, escape: Boolean = true): VisorStyledLabel = {
        super.setToolTipByTemplate(t, escape)

        // The tooltip is read back after the superclass has applied the template, so the name
        // label gets the final computed text rather than the raw template.
        nameLabel.setToolTipText(getToolTipText)

        this
    }
}

/**
 * Companion object.
 */
object VisorHeaderLabel {
    /** Default border. */
    private final val DEFAULT_BORDER =
        // A single border instance, built once from the theme's header border and background
        // colors, is shared by every header label.
        VisorStyledLabel.createHighlightBorder(
            VisorTheme.TAB_HEADER_LABEL_BORDER_COLOR, VisorTheme.TAB_HEADER_LABEL_BACKGROUND_COLOR)

    /**
     * Create default [[VisorHeaderLabel]] with given `name`, tips template and maximum length.
     *
     * @param name Default name.
     * @param tipTemplate Optional template for tool tip.
     * @param maxLength Maximum allowed length of content.
     */
    def apply(name: String, tipTemplate: String, maxLength: Int = 0) = new VisorHeaderLabel(name, Option(tipTemplate), maxLength)
}
