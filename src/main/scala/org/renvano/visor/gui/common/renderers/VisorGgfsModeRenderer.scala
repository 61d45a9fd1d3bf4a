/*
 * Renders the GGFS mode column as one centred styled label shared by every cell, with a display
 * name and an HTML tooltip looked up from a fixed table of four modes. A non-null cell value is
 * cast to a mode, and its name and tooltip are copied onto the label before the odd-even row
 * background is applied. Because one label serves all rows, every call overwrites its text and
 * tooltip.
 */
package org.renvano.visor.gui.common.renderers

import java.awt.Component
import javax.swing._

import org.renvano.grid.ggfs.GridGgfsMode
import org.renvano.grid.ggfs.GridGgfsMode._
import org.renvano.grid.util.scala.impl
import org.renvano.visor.gui.common.VisorStyledLabel
import org.renvano.visor.gui.common.renderers.VisorRenderer

/**
 * Visor table renderer for GGFS mode.
 */
class VisorGgfsModeRenderer extends VisorRenderer with VisorOddEvenRendered {
    @impl def getTableCellRendererComponent(
        tbl: JTable,
        data: AnyRef,
        isSel: Boolean,
        hasFocus: Boolean,
        row: Int,
        col: Int): Component = {
        // For null data the label is cleared, so it shows no text or tooltip of
        // whichever cell used it last.
        if (data != null) {
            // The cast throws ClassCastException for values that are not modes, and the Map lookup
            // throws NoSuchElementException for a mode without an entry. For example, DUAL_SYNC
            // yields "DUAL SYNC" and its synchronous write-through tooltip.
            val (displayName, tip) = VisorGgfsModeRenderer.NAMES_AND_TIPS(data.asInstanceOf[GridGgfsMode])

            VisorGgfsModeRenderer.RENDER.setString(displayName)
            VisorGgfsModeRenderer.RENDER.setToolTipText(tip)

            setOddEvenRowBackground(tbl, VisorGgfsModeRenderer.RENDER, row, isSel)
        }
        else {
            VisorGgfsModeRenderer.RENDER.setString("")
            VisorGgfsModeRenderer.RENDER.setToolTipText(null)

            setOddEvenRowBackground(tbl, VisorGgfsModeRenderer.RENDER, row, isSel)
        }

        VisorGgfsModeRenderer.RENDER
    }
}

/**
 * Companion object holding mode names, tooltips and the shared label renderer.
 */
object VisorGgfsModeRenderer {
    /**
     * Each entry pairs the cell text with an HTML tooltip. The dual modes show a space where the
     * constant has an underscore, and the br tag splits each tooltip over two lines.
     */
    private final val NAMES_AND_TIPS = Map(
        PRIMARY ->
            ("PRIMARY",
                "<html>" +
                    "In <b>PRIMARY</b> Mode GGFS Will <b>Not Pass</b> To Secondary Hadoop File System<br>" +
                    "And Will <b>Cache All</b> Files In Memory Only" +
                    "</html>"),
        PROXY ->
            ("PROXY",
                "<html>" +
                    "In <b>PROXY</b> Mode GGFS Will <b>Not Cache</b> Any Files In Memory<br>" +
                    "And Will <b>Only Pass</b> Them Through To Secondary Hadoop File System" +
                    "</html>"),
        DUAL_SYNC ->
            ("DUAL SYNC",
                "<html>" +
                    "In <b>DUAL SYNC</b> Mode GGFS Will <b>Cache Files In Memory</b><br>" +
                    "As Well As <b>Synchronously Write Them Through</b> To Secondary Hadoop File System" +
                    "</html>"),
        DUAL_ASYNC ->
            ("DUAL ASYNC",
                "<html>" +
                    "In <b>DUAL ASYNC</b> mode GGFS Will <b>Cache Files In Memory</b><br>" +
                    "As Well As <b>Asynchronously Write Them Through</b> To Secondary Hadoop File System" +
                    "</html>")
    )

    private final val RENDER = new VisorStyledLabel()

    RENDER.setHorizontalAlignment(SwingConstants.CENTER)
}
