/*
 * Keeps one animated ImageIcon per table cell, each tied to its own VisorAnimationObserver built
 * from the table, row and column. Subclasses call animatedIcon while a cell should animate and
 * regularIcon once it should show a static icon again. regularIcon detaches and drops that cell's
 * cached icon. When the table is hidden, every cached icon is detached and the cache is emptied.
 */
package org.renvano.visor.gui.common.renderers

import org.renvano.visor.gui.common.VisorAnimationObserver
import java.awt.event.{ComponentEvent, ComponentAdapter}
import javax.swing.{JTable, ImageIcon, Icon}
import java.awt.Image

/**
 * Animated label.
 */
abstract class VisorBaseAnimatedCellRenderer(
    animatedImg: Image,
    tipTemplate: Option[String] = None
    ) extends VisorBaseCellRenderer(tipTemplate) {
    /** Map of row/col pairs to icons. */
    private[this] var icons = Map.empty[(Int, Int), ImageIcon]

    /** Whether the component listener was already added to the table. */
    private[this] var tblLsnrFlag = false

    /**
     * Gets animated icon.
     *
     * @param tbl Table.
     * @param row Row in the table.
     * @param col Columns in the table.
     */
    protected def animatedIcon(tbl: JTable, row: Int, col: Int): Icon = {
        // A cached icon is reused, so rendering the same cell again never creates a new icon or
        // observer.
        val ico = icons.get(row, col) match {
            case Some(ico) => ico
            case None =>
                val ico = new ImageIcon(animatedImg)

                // The observer gets this cell's coordinates, so each cell's animation is bound to
                // its own row and column.
                ico.setImageObserver(new VisorAnimationObserver(tbl, row, col))

                icons += (row, col) -> ico

                // Add listener to clear this map.
                if (!tblLsnrFlag) {
                    // tblLsnrFlag limits this to one listener per renderer, attached to the table
                    // passed in when the first new icon is made.
                    tbl.addComponentListener(new ComponentAdapter {
                        override def componentHidden(e: ComponentEvent) {
                            for (ico <- icons.values)
                                // Observers are detached before the map is dropped, so the
                                // discarded icons stop reporting frames to the table.
                                ico.setImageObserver(null)

                            icons = Map.empty
                        }
                    })

                    tblLsnrFlag = true
                }

                ico
        }

        ico
    }

    /**
     * Gets regular (non-animated) icon.
     *
     * @param row Row in the table.
     * @param col Columns in the table.
     * @param ico Icon.
     * @return Icon.
     */
    protected def regularIcon(row: Int, col: Int, ico: Icon): Icon = {
        icons.get(row, col) match {
            case Some(aniIco) =>
                aniIco.setImageObserver(null)

                // Removing the entry means a later animatedIcon call for this cell builds a fresh
                // icon and observer.
                icons -= ((row, col))

            case None =>
        }

        // The given icon is returned unchanged; the only effect is cleaning up any animated icon
        // cached for this cell.
        ico
    }
}
