/*
 * Builds an opaque, bordered value label that comes with a separate name label. The companion
 * factories turn nullable tooltip and text arguments into Options before calling the constructor.
 * The constructor sets the alignment, the theme background and the shared compound border, then
 * applies the optional value and tooltip. Every tooltip set on the value label is copied onto the
 * name label, so both parts always show the same tooltip. One factory also fixes the label's
 * width, with the height set to 24.
 */
package org.renvano.visor.gui.common

import javax.swing.BorderFactory._

import org.renvano.visor.gui.common.VisorValueLabel._
import org.renvano.visor.gui.common.borders.VisorShadowBorder
import org.renvano.visor.gui.plaf.VisorTheme
import javax.swing.SwingConstants._

/**
 * Constants.
 */
object VisorValueLabel {
    /** Value label border. */
    private val VALUE_LABEL_BORDER = createCompoundBorder(new VisorShadowBorder, createEmptyBorder(1, 3, 1, 3))

    /**
     * Creates value label with given parameters.
     *
     * @param name Name.
     * @param tipTemplate Optional tooltip template.
     * @param align Horizontal alignment.
     * @param text Optional text.
     */
    def apply(name: String, tipTemplate: String, align: Int, text: String) = {
        // Option(...) maps a null argument to None, so passing null for the tooltip or text means
        // the constructor skips setting it instead of passing null on.
        new VisorValueLabel(name, Option(tipTemplate), align, Option(text))
    }

    /**
     * Creates value label with given parameters.
     *
     * @param name Name.
     * @param tipTemplate Optional tooltip template.
     * @param align Horizontal alignment.
     */
    def apply(name: String, tipTemplate: String, align: Int) = {
        // The value is left as None here, so the label starts without a string until the caller
        // sets one.
        new VisorValueLabel(name, Option(tipTemplate), align)
    }

    /**
     * Creates value label with given parameters.
     *
     * @param name Name.
     * @param tipTemplate Optional tooltip template.
     */
    def apply(name: String, tipTemplate: String) = {
        new VisorValueLabel(name, Option(tipTemplate))
    }

    /**
     * Creates value label of fixed width with given parameters.
     *
     * @param name Name.
     * @param tipTemplate Optional tooltip template.
     * @param align Horizontal alignment.
     * @param w Width of the label.
     */
    def apply(name: String, tipTemplate: String, align: Int, w: Int) = {
        val lb = new VisorValueLabel(name, Option(tipTemplate), align)

        // Only the width varies between callers of this factory; the height is always 24, for
        // example w = 120 gives a 120 by 24 label.
        lb.setFixedSize(w, 24)

        lb
    }
}

/**
 * This panel implement informer label.
 *
 * @param name Label name (left part).
 * @param tipTemplate Optional tooltip template. Two parameters can be provided for name and value.
 * @param align Horizontal alignment.
 * @param value Optional label value (right part).
 */
class VisorValueLabel(name: String, tipTemplate: Option[String] = None, align: Int = RIGHT,
    value: Option[String] = None) extends VisorStyledLabel(tipTemplate) {
    assert(name != null)

    /** Name sub-label component. */
    val nameLabel = VisorStyledLabel(name)

    // These steps run after the super constructor, so they override whatever alignment, opacity,
    // background and border VisorStyledLabel set up.
    setHorizontalAlignment(align)
    setOpaque(true)
    setBackground(VisorTheme.VALUE_LABEL_BACKGROUND_COLOR)
    setBorder(VALUE_LABEL_BORDER)

    // Value and tooltip are applied only after nameLabel has been assigned, so the setToolTipText
    // call below reaches both labels.
    value.foreach(setString(_))
    tipTemplate.foreach(setToolTipText(_))

    /**
     * @param t Tooltip text.
     */
    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        // May be called from the super constructor before the name label exists.
        if (nameLabel != null)
            nameLabel.setToolTipText(t)
    }
}
