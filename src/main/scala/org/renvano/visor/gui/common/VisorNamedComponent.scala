/*
 * Contract for AWT components that expose a styled name label.
 */
package org.renvano.visor.gui.common

import java.awt._

trait VisorNamedComponent extends Component {
    /**
     * Should return name label for this component.
     */
    def nameLabel: VisorStyledLabel
}
