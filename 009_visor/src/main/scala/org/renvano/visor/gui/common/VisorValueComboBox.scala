/*
 * A JComboBox paired with a VisorStyledLabel that shows its name. An overridden setter keeps both
 * tooltips the same, and the companion object builds the model from an array.
 */
package org.renvano.visor.gui.common

import javax.swing._

/**
 * Label Combo box.
 */
class VisorValueComboBox[T](name: String, tip: String, model: ComboBoxModel[T], selectedItem: Option[T] = None)
    extends JComboBox[T](model) {
    assert(name != null)
    assert(tip != null)
    assert(model != null)

    // A given item overrides the model's current selection.
    selectedItem.foreach(o => model.setSelectedItem(o))

    /** Name label. */
    val nameLabel = VisorStyledLabel(name)

    // This call must come after nameLabel is set, because the overridden setter also updates that
    // label.
    setToolTipText(tip)

    /**
     * @param t Tool tip text.
     */
    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        // Keeps the name label's tooltip the same as the combo box's.
        nameLabel.setToolTipText(t)
    }

    /**
     * @return Value of this field.
     */
    def value(): T = getModel.getElementAt(getSelectedIndex)
}

/**
 * Companion object.
 */
object VisorValueComboBox {
    /**
     * Creates new value combo box with given items.
     */
    def apply[T](name: String, tip: String, model: Array[T], selectedItem: Option[T]): VisorValueComboBox[T] = {
        // The Vector is created with the array's length as its capacity.
        val items = new java.util.Vector[T](model.length)

        model.foreach(items.add(_))

        // A non-empty DefaultComboBoxModel selects its first item unless selectedItem replaces it.
        new VisorValueComboBox(name, tip, new DefaultComboBoxModel(items), selectedItem)
    }
}
