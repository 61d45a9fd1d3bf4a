package org.renvano.visor.gui.common

import com.jidesoft.icons.IconsFactory._
import java.awt.event.{MouseAdapter, MouseEvent}
import javax.swing.Icon
import org.renvano.visor.gui.images.VisorImages._

import scala.xml.Elem

/**
 * Special check box manifested by icon.
 *
 * @param iconSelected Icon for selected state.
 * @param iconNotSelected Icon for not selected state.
 * @param tipSelected Tooltip for selected state.
 * @param tipNotSelected Tooltip for not selected state.
 * @param selected Whether check box is initially selected or not.
 * @param onClick Click handler
 */
class VisorIconCheckBox (
    iconSelected: Icon,
    iconNotSelected: Icon,
    tipSelected: Elem,
    tipNotSelected: Elem,
    var selected: Boolean,
    onClick:  => Unit) extends VisorStyledLabel with VisorHandCursor with VisorXmlComponent {
    /**
     * Updates state by swapping icon and tooltip.
     */
    private[this] def updateIconAndTip() {
        // This is called at construction and after each click. `selected` is a public var, so
        // assigning it directly does not refresh the icon or tooltip until the next call.
        setIcon(if (selected) iconSelected else iconNotSelected)
        setToolTipHtml(if (selected) tipSelected else tipNotSelected)
    }

    // Add mouse listener to toggle state.
    addMouseListener(new MouseAdapter {
        override def mouseClicked(e: MouseEvent) {
            // The order matters here. State is flipped and the visuals refreshed before the
            // handler runs, so onClick sees the new value of `selected`.
            selected = !selected

            updateIconAndTip()

            // onClick is a by-name parameter, so this evaluates the handler expression again on
            // every click. It is not evaluated once at construction.
            onClick
        }
    })

    // Set initial state.
    updateIconAndTip()
}

/**
 * Companion object.
 */
object VisorIconCheckBox {
    /**
     * Creates new icon check box.
     *
     * @param icon Icon.
     * @param tipSelected Tooltip for selected state.
     * @param tipNotSelected Tooltip for not selected state.
     * @param selected Whether check box is initially selected or not.
     * @param onClick Click handler
     */
    def apply(icon: String, tipSelected: Elem, tipNotSelected: Elem, selected: Boolean, onClick: => Unit) = {
        val iconSelected = icon16(icon)
        // The not-selected state uses a brighter copy of the same image, so a single icon name
        // serves both states.
        val iconNotSelected = createBrighterImage(iconSelected.getImage, 50)

        new VisorIconCheckBox(
            iconSelected,
            iconNotSelected,
            tipSelected,
            tipNotSelected,
            selected,
            onClick
        )
    }

    /**
     * Creates new icon check box.
     *
     * @param iconSelected Icon for selected state.
     * @param iconNotSelected Icon for not selected state.
     * @param tipSelected Tooltip for selected state.
     * @param tipNotSelected Tooltip for not selected state.
     * @param selected Whether check box is initially selected or not.
     * @param onClick Click handler
     */
    def apply(iconSelected: String, iconNotSelected: String, tipSelected: Elem,
        tipNotSelected: Elem, selected: Boolean, onClick: => Unit) =
        // This variant loads two separate 16px icons, one per state, and derives neither from the
        // other.
        new VisorIconCheckBox(
            icon16(iconSelected),
            icon16(iconNotSelected),
            tipSelected,
            tipNotSelected,
            selected,
            onClick
        )
}
