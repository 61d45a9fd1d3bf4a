package org.renvano.visor.gui.common

import javax.swing._

import org.apache.ignite.internal.util.scala.impl

/**
 * ==Overview==
 * Visor tailored value combo box adapter.
 */

/**
 * Visor tailored value combo box adapter.
 *
 * @param name Value text.
 * @param tip Tooltip text.
 * @param mdl Combo box model.
 * @param selectedItem Optional selected item.
 */
class VisorValueComboBox[T](
    name: String,
    tip: scala.xml.Elem,
    mdl: ComboBoxModel[T],
    selectedItem: Option[T] = None
) extends VisorComboBox[T](tip, mdl, selectedItem) with VisorNamedComponent {
    assert(name != null)

    /** Label for this component. */
    @impl val nameLabel = VisorStyledLabel(name)

    // Runs after nameLabel is assigned, so the tooltip also reaches the label.
    setToolTipHtml(tip)

    /** Also sets the tooltip on the name label. */
    override def setToolTipText(t: String) {
        super.setToolTipText(t)

        // If the superclass constructor calls this override, nameLabel is still null then; the
        // check avoids a NullPointerException.
        if (nameLabel != null)
            nameLabel.setToolTipText(t)
    }
}

/**
 * Singleton factory for [[VisorValueComboBox]].
 */
object VisorValueComboBox {
    /**
     * Creates new value combo box.
     * 
     * @param name Value text.
     * @param tip Tooltip text.
     * @param mdl Combo box model.
     * @param selectedItem Optional selected item.
     */
    def apply[T](
        name: String,
        tip: scala.xml.Elem,
        mdl: Seq[T],
        selectedItem: Option[T] = None
    ) = {
        // The sequence is wrapped in a VisorComboBoxModel for the combo box.
        new VisorValueComboBox[T](name, tip, new VisorComboBoxModel[T](mdl), selectedItem)
    }
    
}
