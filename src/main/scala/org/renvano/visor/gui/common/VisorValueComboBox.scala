/*
 * Combo box paired with a name label whose tooltip follows the box's tooltip. The companion builds
 * the model from a plain sequence.
 */
package org.renvano.visor.gui.common

import javax.swing.ComboBoxModel
import org.renvano.grid.util.scala.impl

/**
 * Panel containing combobox with its name label.
 *
 * @tparam T Type of combobox elements.
 * @param name Name.
 * @param tip Tip.
 * @param mdl Combobox model.
 * @param selectedItem Optional value to set initially selected item.
 */
class VisorValueComboBox[T](
    name: String,
    tip: String,
    mdl: ComboBoxModel[T],
    selectedItem: Option[T] = None) extends VisorComboBox[T](tip, mdl, selectedItem) with VisorNamedComponent {
    assert(name != null)

    @impl val nameLabel = VisorStyledLabel(name)

    // This runs after nameLabel exists, so both components receive the tip.
    setToolTipText(tip)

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

object VisorValueComboBox {
    def apply[T](name: String, tip: String,
        mdl: Seq[T], selectedItem: Option[T] = None): VisorValueComboBox[T] =
        new VisorValueComboBox[T](name, tip, new VisorComboBoxModel[T](mdl), selectedItem)
}
