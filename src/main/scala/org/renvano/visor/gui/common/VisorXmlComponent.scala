package org.renvano.visor.gui.common

import org.renvano.visor.gui.VisorGuiUtils
import scala.xml.Elem
import javax.swing.JComponent

/**
  * Base tooltip for components.
  */
trait VisorXmlComponent extends JComponent {
    /**
      * Sets tooltip from `Elem`.
      *
      * @param tip Tooltip element.
      */
    def setToolTipHtml(tip: Elem) {
        // The tooltip text is the element turned into a string by VisorGuiUtils.
        setToolTipText(VisorGuiUtils.xmlElementToString(tip))
    }
}
