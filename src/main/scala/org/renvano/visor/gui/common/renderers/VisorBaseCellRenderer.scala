/*
 * Applies shared defaults to every table cell renderer: horizontal alignment from align (centered
 * unless given), the theme's inset border, and a hidden label.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.plaf.VisorTheme._
import javax.swing.SwingConstants

/**
 * Base class for all table cell renderers used inside Visor GUI.
 */
abstract class VisorBaseCellRenderer(
    tipTemplate: Option[String] = None,
    align: Int = SwingConstants.CENTER
    ) extends VisorStyledLabel(tipTemplate) with VisorRenderer with VisorOddEvenRendered {
    setHorizontalAlignment(align)
    setBorder(TEXT_INSETS_BORDER)
    // Renderers are hidden by default.
    setVisible(false)
}
