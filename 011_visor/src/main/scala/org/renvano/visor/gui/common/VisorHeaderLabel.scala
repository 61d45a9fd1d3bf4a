package org.renvano.visor.gui.common

import java.awt.Font
import javax.swing.border.CompoundBorder
import scala.xml.Elem

import org.apache.ignite.internal.util.scala.impl
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Header label for panel.
 */
object VisorHeaderLabel {
    /** Default border. */
    private final val DEFAULT_BORDER: CompoundBorder = VisorStyledLabel.createHighlightBorder(
        VisorTheme.TAB_HEADER_LABEL_BORDER_COLOR, VisorTheme.TAB_HEADER_LABEL_BACKGROUND_COLOR)

    /**
     * Option turns a null template into None.
     */
    def apply(
        name: String,
        tipTemplate: Elem,
        maxLength: Int = 0,
        shortenFirst: Boolean = false
    ) = new VisorHeaderLabel(name, Option(tipTemplate), maxLength, shortenFirst)
}

/**
 * Header label with a name and tooltip always placed in a header of panel.
 *
 * @param name Text to show in label.
 * @param tipTemplate Optional tooltip template.
 * @param maxLength Maximum text length. If text length greater that it will be shorten and ... will be appended to end.
 * @param shortenFirst If `true` first will be shorten, last otherwise.
 */
class VisorHeaderLabel(
    name: String,
    tipTemplate: Option[Elem],
    maxLength: Int = 0,
    shortenFirst: Boolean = false
) extends VisorStyledLabel(tipTemplate, maxLength, shortenFirst) with VisorNamedComponent {
    assert(name ne null)

    // Label with component name.
    @impl val nameLabel = VisorStyledLabel(name)
    
    this.setFont(getFont.deriveFont(Font.BOLD, 11))
    // Labels are not opaque by default, and the background colour below would not be painted
    // without this.
    this.setOpaque(true)
    this.setBorder(VisorHeaderLabel.DEFAULT_BORDER)
    this.setForeground(VisorTheme.PLAF_LABEL_FG_COLOR)
    this.setBackground(VisorTheme.TAB_HEADER_LABEL_BACKGROUND_COLOR)
    
    /**
     * Sets the string to be displayed as the tip.
     *
     * @param t Tool tip text to set.
     */
    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        // An override called before this class's fields are set, such as from a superclass
        // constructor, still sees nameLabel as null.
        if (nameLabel ne null)
            nameLabel.setToolTipText(t)
    }
    
    /**
     * Sets the string to be displayed as the tip by template.
     *
     * @param t Text to show in tooltip panel.
     * @param escape If `true` `HTML` will be escaped.
     * @return Label for initialization convenience.
     */
    override def setToolTipByTemplate(t: String, escape: Boolean = true): VisorStyledLabel = {
        super.setToolTipByTemplate(t, escape)

        // Copies the tooltip the superclass produced from the template, so both labels show the
        // same tip.
        nameLabel.setToolTipText(getToolTipText)

        this
    }
}
