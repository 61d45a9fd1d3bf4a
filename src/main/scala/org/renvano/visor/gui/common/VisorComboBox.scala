/*
 * A typed combo box over a model that keeps an immutable Seq of items plus the current selection.
 * The factory and the Seq overload of setModel both wrap the items in VisorComboBoxModel. value,
 * valueAt and values read items back through whatever model is installed. The model notifies
 * listeners only when the selection really changes.
 */
package org.renvano.visor.gui.common

import javax.swing._
import scala.collection.mutable.ArrayBuffer
import org.renvano.grid.util.scala.impl

/**
 * Combo box.
 *
 * @param tip Combo box tip.
 * @param mdl Combo box model.
 * @param selectedItem Selected item.
 */
class VisorComboBox[T](
    tip: String,
    mdl: ComboBoxModel[T],
    selectedItem: Option[T] = None) extends JComboBox[T](mdl) {
    assert(tip != null)
    assert(mdl != null)

    // The model has already selected its first item, so this only overrides that default when a
    // selection is given.
    selectedItem.foreach(mdl.setSelectedItem(_))

    setToolTipText(tip)

    /**
     * @return Text field of this combo box's editor.
     */
    def textField = getEditor.getEditorComponent.asInstanceOf[JTextField]

    /**
     * Gets value.
     */
    def value(): T = {
        val ix = getSelectedIndex

        if (ix < 0) null.asInstanceOf[T] else valueAt(ix)
    }

    /**
     * Gets value at given position.
     *
     * @param ix Index.
     */
    def valueAt(ix: Int) = getModel.getElementAt(ix)

    /**
     * Gets list of all values.
     */
    def values(): Seq[T] = {
        val mdl = getModel

        val sz = mdl.getSize

        val items = new ArrayBuffer[T](sz)

        // Copies every element out of the current model, so the result does not follow later model
        // changes.
        for (i <- 0 until sz)
            items += mdl.getElementAt(i)

        items.toSeq
    }

    /**
     * Applies new model to component.
     *
     * @param mdl Model to apply.
     */
    def setModel(mdl: Seq[T]) {
        // The new model starts with its first item selected (null when empty), so any earlier
        // selection is lost.
        setModel(new VisorComboBoxModel[T](mdl))
    }
}

/**
 * Companion object that provides factory method.
 */
object VisorComboBox {
    def apply[T](tip: String, mdl: Seq[T], selectedItem: Option[T] = None) =
        new VisorComboBox[T](tip, new VisorComboBoxModel[T](mdl), selectedItem)
}

/**
 * Implementation for model for combo box.
 */
class VisorComboBoxModel[T](items : Seq[T]) extends AbstractListModel[T] with ComboBoxModel[T] {
    /** Current selected item. */
    private var selected: T = if (items.isEmpty) null.asInstanceOf[T] else items(0)

    /**
     * Before any selection is set, this returns the first item, or null for an empty list.
     */
    @impl def getSelectedItem(): AnyRef = selected.asInstanceOf[AnyRef]

    @impl def setSelectedItem(a: Any) {
        // Notifies only on a real change: with "a" selected, setting "a" again does nothing, and
        // setting null when nothing is selected does nothing.
        if ((selected != null && selected != a) || (selected == null && a != null)) {
            selected = a.asInstanceOf[T]

            // The index range -1 to -1 is how Swing's DefaultComboBoxModel signals a change of
            // selection rather than of items.
            fireContentsChanged(this, -1, -1)
        }
    }

    @impl def getElementAt(n: Int) = items(n)

    @impl def getSize(): Int = items.size
}
