/*
 * Styled label for a tab or table header, with a bold 11-point font, an opaque theme background
 * and a highlight border. It also keeps a separate nameLabel built from the same name, whose
 * tooltip follows this label's tooltip.
 */
package org.renvano.visor.gui.common

import org.renvano.visor.gui.common.VisorStyledLabel._
import org.renvano.visor.gui.plaf.VisorTheme._

/**
 * Header styled label.
 */
class VisorHeaderLabel(name: String, tipTemplate: Option[String]) extends VisorStyledLabel(tipTemplate) {
    assert(name != null)

    val nameLabel = VisorStyledLabel(name)

    // In deriveFont(int, float), style 1 is Font.BOLD and 11f is the point size.
    setFont(getFont.deriveFont(1, 11f))
    setOpaque(true)
    setBorder(VisorHeaderLabel.DEFAULT_BORDER)
    setForeground(PLAF_LABEL_FG_COLOR)
    setBackground(TAB_HEADER_LABEL_BACKGROUND_COLOR)

    /**
     * Adds a tooltip to this label by template.
     *
     * @param t Template to add tooltip.
     * @param escape If `true` then escape the text with HTML.
     */
    override def setToolTipByTemplate(t: String, escape: Boolean = true): VisorStyledLabel = {
        super.setToolTipByTemplate(t, escape)
        // The tooltip that the parent built from the template is copied to nameLabel, so both
        // labels show the same tip.
        nameLabel.setToolTipText(getToolTipText)

        this
    }
}

/**
 * Header styled label companion object.
 */
object VisorHeaderLabel {
    /** Default border to use. */
    private val DEFAULT_BORDER = createHighlightBorder(TAB_HEADER_LABEL_BORDER_COLOR,
        TAB_HEADER_LABEL_BACKGROUND_COLOR)

    /**
     * Factory method to create header label.
     *
     * @param name Name of this label.
     * @param tipTemplate Optional template for tooltip.
     */
    def apply(name: String, tipTemplate: String) = new VisorHeaderLabel(name, Option(tipTemplate))
}
