/*
 * Combo box with a separate name label whose tooltip is kept in step with the box's tooltip.
 */
package org.renvano.visor.gui.common

import javax.swing.{DefaultComboBoxModel, ComboBoxModel}
import java.util.Vector

/**
 * Companion object.
 */
object VisorValueComboBox {
    /**
     * Alternative constructor based on sequence of values.
     *
     * @param name Text of the label.
     * @param tip Tooltip for the control.
     * @param model Items to be put into underlying combo box.
     * @param selectedItem Selected item.
     * @return New Visor combo box.
     */
    def apply[T](name: String, tip: String, model: Seq[T], selectedItem: Option[T] = None) = {
        // DefaultComboBoxModel takes a java.util.Vector, so the Seq is copied into one in order.
        val items = new Vector[T](model.size)

        model.foreach(items.add(_))

        new VisorValueComboBox[T](name, tip, new DefaultComboBoxModel[T](items), selectedItem)
    }
}

/**
 * GUI "companion" for `Combo`.
 */
class VisorValueComboBox[T](
    name: String,
    tip: String,
    model: ComboBoxModel[T],
    selectedItem: Option[T] = None) extends VisorComboBox[T](tip, model, selectedItem) {
    assert(name != null)
    assert(tip != null)
    assert(model != null)

    /**
     * A styled label with the combo's name, for callers to place next to the box.
     */
    val nameLabel = VisorStyledLabel(name)

    /**
     * Every tooltip change is also applied to nameLabel once it exists.
     */
    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        // Called from the super constructor before the label exists.
        if (nameLabel != null)
            nameLabel.setToolTipText(t)
    }

    // Re-applied after nameLabel is created, so the label gets the tip that the super
    // constructor's earlier call could not pass to it.
    setToolTipText(tip)
}
