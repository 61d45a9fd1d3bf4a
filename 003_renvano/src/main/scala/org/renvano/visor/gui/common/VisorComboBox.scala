/*
 * Builds combo boxes with tooltips from a Scala sequence. The factory copies the items into a
 * Vector-backed DefaultComboBoxModel and can preselect one, and values reads every element back
 * from the model in index order.
 */
package org.renvano.visor.gui.common

import javax.swing._

object VisorComboBox {
    /**
     *
     * @param tip Tooltip for combo box control.
     * @param model Combobox list model.
     * @param selectedItem Initially selected item.
     */
    def apply[T](tip: String, model: Seq[T], selectedItem: Option[T] = None) = {
        // The Vector is presized to the sequence length; items keep their order, and an empty
        // sequence gives an empty model.
        val items = new java.util.Vector[T](model.size)

        model.foreach(items.add)

        new VisorComboBox[T](tip, new DefaultComboBoxModel[T](items), selectedItem)
    }
 }

/**
 * Standard combobox with tooltip.
 */
class VisorComboBox[T](tip: String, model: ComboBoxModel[T], selectedItem: Option[T] = None) extends JComboBox[T](model) {
    assert(tip != null)
    assert(model != null)

    // Add selection.
    selectedItem.foreach(model.setSelectedItem(_))

    setToolTipText(tip)

    /**
     * Gets selected value.
     */
    def value(): T = getModel.getElementAt(getSelectedIndex)

    /**
     * Gets combo box list values.
     */
    def values(): Seq[T] = {
        val mdl = getModel

        val sz = mdl.getSize

        val items = new collection.mutable.ArrayBuffer[T](sz)

        for (i <- 0 until sz)
            items += mdl.getElementAt(i)

        items.toSeq
    }
}
