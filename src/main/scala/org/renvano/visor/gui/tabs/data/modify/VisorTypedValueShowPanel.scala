package org.renvano.visor.gui.tabs.data.modify

import org.renvano.visor.gui.common.VisorTextField
import org.renvano.visor.gui.common.VisorPanel
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.miglayout.VisorMigLayoutHelper
import org.renvano.visor.gui.plaf.VisorTheme

/**
 * Panel displaying object type and it's string representation.
 */
class VisorTypedValueShowPanel extends VisorPanel {
    private val typeTf = VisorTextField(20)
    private val valueTf = VisorTextField(40)

    typeTf.setEditable(false)
    valueTf.setEditable(false)

    // Only the value column grows. A 15-pixel gap separates the type pair from the value pair.
    VisorMigLayoutHelper(this, "ins 0", "[][]15[][fill,grow]")
        .titledBorder("Result")
        .add(VisorStyledLabel("Type:"))
        .add(typeTf)
        .add(VisorStyledLabel("Value:"))
        .add(valueTf)

    /**
     * Sets value to show.
     *
     * @param valueType Type of value.
     * @param value String representation of value.
     */
    def setValue(valueType: String, value: String) {
        typeTf.setText(valueType)
        valueTf.setText(value)
        // Scroll back to the start after setting the text, so a long value shows its beginning
        // rather than its end.
        valueTf.setCaretPosition(0)
    }

    /**
      * Update title with given text.
      *
      * @param title New title.
      */
    def setTitle(title: String) {
        // This replaces the whole border, including the initial "Result" title set at
        // construction.
        setBorder(VisorTheme.titledBorder(title))
    }
}
