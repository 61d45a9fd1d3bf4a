package org.renvano.visor.gui.common

import javax.swing._

import scala.collection.mutable.ArrayBuffer

/**
 * ==Overview==
 * Visor companion object for Swing `JComboBox` component that adds some useful functionality.
 */
object VisorComboBox {
    /**
     * Creates new Visor GUI combo box.
     *
     * @param tip Combo box tooltip.
     * @param mdl Combo box model.
     * @param selectedItem Optional selected item in model.
     */
    def apply[T](tip: String, mdl: Seq[T], selectedItem: Option[T] = None) = {
        // DefaultComboBoxModel takes a Vector, so items are copied into one sized to the sequence.
        val items = new java.util.Vector[T](mdl.size)

        mdl.foreach(items.add)

        new VisorComboBox[T](tip, new DefaultComboBoxModel(items), selectedItem)
    }
}

/**
 * Visor GUI combo box.
 *
 * @param tip Combo box tooltip.
 * @param mdl Combo box model.
 * @param selectedItem Optional selected item in model.
 */
class VisorComboBox[T](
    tip: String,
    mdl: ComboBoxModel[T],
    selectedItem: Option[T] = None) extends JComboBox[T](mdl) {
    assert(tip != null)
    assert(mdl != null)

    // With no item given, the model keeps its own default selection.
    selectedItem.foreach(mdl.setSelectedItem(_))

    setToolTipText(tip)

    /**
     * Gets combo box text field.
     */
    def textField = getEditor.getEditorComponent.asInstanceOf[JTextField]

    /**
     * @return Selected value.
     */
    def value(): T = getModel.getElementAt(getSelectedIndex)

    /**
     * @return All values.
     */
    def values(): Seq[T] = {
        val mdl = getModel

        val sz = mdl.getSize

        val items = new ArrayBuffer[T](sz)

        // Reads every element in model order, whatever is selected.
        for (i <- 0 until sz)
            items += mdl.getElementAt(i)

        items.toSeq
    }
}
