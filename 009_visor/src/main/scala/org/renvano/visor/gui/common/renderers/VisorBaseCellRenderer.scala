/*
 * A styled label that serves as a cell renderer, with optional tooltip template and horizontal
 * alignment applied at construction, centred by default.
 */
package org.renvano.visor.gui.common.renderers

import javax.swing._

import org.renvano.visor.gui.common.VisorStyledLabel

/**
 * Base class for label based cell renderers.
 */
abstract class VisorBaseCellRenderer(tipTemplate: Option[String] = None, align: Int = SwingConstants.CENTER)
    extends VisorStyledLabel(tipTemplate) with VisorRenderer {
    setHorizontalAlignment(align)
}
